/*
 * Builds the *Action objects that screens receive as callbacks. Each factory only passes its
 * arguments to one constructor, unchanged and in the same order. The four developer-tap factories
 * build the same LogoTapAction, so screens given the same holders share one tap count and one
 * prompt flag. Actions whose matching functions end with refreshThreatTools take WhitelistStore,
 * LocalHashStore and EventLogStore so those lists can be reloaded.
 */
package com.drarizo.sara.ui.app

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.drarizo.sara.security.SecurityOrchestrator
import com.drarizo.sara.security.core.EventLogStore
import com.drarizo.sara.security.core.LocalHashStore
import com.drarizo.sara.security.core.ReportExporter
import com.drarizo.sara.security.core.ThreatIntelStore
import com.drarizo.sara.security.core.UrlRiskAnalyzer
import com.drarizo.sara.security.core.WhitelistStore
import com.drarizo.sara.security.model.UiSettings
import kotlinx.coroutines.CoroutineScope

/*
 * Factories for the callbacks SaraAppContent hands to its screens. Each takes its arguments in the
 * order of the *Action constructor it builds, so SaraAppContent can remember the result.
 */

internal fun panelDeveloperTapHandler(
    developerTapCount: MutableIntState,
    developerPromptVisible: MutableState<Boolean>,
    state: MutableState<AppUiState>,
) = LogoTapAction(developerTapCount, developerPromptVisible, state)

/**
 * Identical to panelDeveloperTapHandler. With the same holders, taps on either screen count toward
 * one total.
 */
internal fun phishingDeveloperTapHandler(
    developerTapCount: MutableIntState,
    developerPromptVisible: MutableState<Boolean>,
    state: MutableState<AppUiState>,
) = LogoTapAction(developerTapCount, developerPromptVisible, state)

/**
 * Same construction again, so a change to the tap rules belongs in onLogoTap, not in these
 * factories.
 */
internal fun threatsDeveloperTapHandler(
    developerTapCount: MutableIntState,
    developerPromptVisible: MutableState<Boolean>,
    state: MutableState<AppUiState>,
) = LogoTapAction(developerTapCount, developerPromptVisible, state)

/**
 * The last of the four identical tap factories. It differs only in name.
 */
internal fun settingsDeveloperTapHandler(
    developerTapCount: MutableIntState,
    developerPromptVisible: MutableState<Boolean>,
    state: MutableState<AppUiState>,
) = LogoTapAction(developerTapCount, developerPromptVisible, state)

/**
 * The action keeps the scope, so the scan coroutine lives only as long as that scope.
 */
internal fun scanHandler(
    scope: CoroutineScope,
    state: MutableState<AppUiState>,
    orchestrator: SecurityOrchestrator,
    whitelistStore: WhitelistStore,
    localHashStore: LocalHashStore,
    eventLogStore: EventLogStore,
) = RunScanAction(scope, state, orchestrator, whitelistStore, localHashStore, eventLogStore)

/**
 * It carries the three stores so the finished request can reload the Threats lists.
 */
internal fun requestRootAccessHandler(
    scope: CoroutineScope,
    orchestrator: SecurityOrchestrator,
    context: Context,
    state: MutableState<AppUiState>,
    whitelistStore: WhitelistStore,
    localHashStore: LocalHashStore,
    eventLogStore: EventLogStore,
) = RequestRootAccessAction(scope, orchestrator, context, state, whitelistStore, localHashStore, eventLogStore)

/**
 * The context is needed on the no-root path, which saves a hold and opens the system uninstaller.
 */
internal fun uninstallHandler(
    scope: CoroutineScope,
    context: Context,
    state: MutableState<AppUiState>,
    orchestrator: SecurityOrchestrator,
    whitelistStore: WhitelistStore,
    localHashStore: LocalHashStore,
    eventLogStore: EventLogStore,
) = UninstallPackageAction(scope, context, state, orchestrator, whitelistStore, localHashStore, eventLogStore)

/**
 * There is no package name here, so it must come with each call of the action.
 */
internal fun whitelistAddHandler(
    whitelistStore: WhitelistStore,
    eventLogStore: EventLogStore,
    state: MutableState<AppUiState>,
    scope: CoroutineScope,
    orchestrator: SecurityOrchestrator,
    localHashStore: LocalHashStore,
) = AddWhitelistAction(whitelistStore, eventLogStore, state, scope, orchestrator, localHashStore)

/**
 * Same arguments as whitelistAddHandler. Only the constructor differs.
 */
internal fun whitelistRemoveHandler(
    whitelistStore: WhitelistStore,
    eventLogStore: EventLogStore,
    state: MutableState<AppUiState>,
    scope: CoroutineScope,
    orchestrator: SecurityOrchestrator,
    localHashStore: LocalHashStore,
) = RemoveWhitelistAction(whitelistStore, eventLogStore, state, scope, orchestrator, localHashStore)

/**
 * The RiskyFile arrives with each call, as RiskyFileCard's onQuarantine hands it over.
 */
internal fun quarantineHandler(
    scope: CoroutineScope,
    orchestrator: SecurityOrchestrator,
    eventLogStore: EventLogStore,
    state: MutableState<AppUiState>,
    whitelistStore: WhitelistStore,
    localHashStore: LocalHashStore,
) = QuarantineAction(scope, orchestrator, eventLogStore, state, whitelistStore, localHashStore)

/**
 * storedPath arrives with each call, as QuarantinedFileCard's buttons pass it.
 */
internal fun restoreQuarantineHandler(
    scope: CoroutineScope,
    orchestrator: SecurityOrchestrator,
    eventLogStore: EventLogStore,
    state: MutableState<AppUiState>,
    whitelistStore: WhitelistStore,
    localHashStore: LocalHashStore,
) = RestoreQuarantineAction(scope, orchestrator, eventLogStore, state, whitelistStore, localHashStore)

/**
 * Same arguments as restoreQuarantineHandler. The stored path again comes with each call.
 */
internal fun deleteFromQuarantineHandler(
    scope: CoroutineScope,
    orchestrator: SecurityOrchestrator,
    eventLogStore: EventLogStore,
    state: MutableState<AppUiState>,
    whitelistStore: WhitelistStore,
    localHashStore: LocalHashStore,
) = DeleteFromQuarantineAction(scope, orchestrator, eventLogStore, state, whitelistStore, localHashStore)

/**
 * No scope is needed, because URL analysis runs synchronously on the caller's thread.
 */
internal fun analyzeUrlHandler(
    urlRiskAnalyzer: UrlRiskAnalyzer,
    state: MutableState<AppUiState>,
) = ScanUrlAction(urlRiskAnalyzer, state)

/**
 * The hash is read from hashInput in the state, so nothing is passed per call.
 */
internal fun addLocalHashHandler(
    localHashStore: LocalHashStore,
    eventLogStore: EventLogStore,
    state: MutableState<AppUiState>,
) = AddLocalHashAction(localHashStore, eventLogStore, state)

/**
 * Unlike addLocalHashHandler, this takes the whitelist store, because removal ends with a full
 * refreshThreatTools.
 */
internal fun removeLocalHashHandler(
    localHashStore: LocalHashStore,
    eventLogStore: EventLogStore,
    whitelistStore: WhitelistStore,
    state: MutableState<AppUiState>,
) = RemoveLocalHashAction(localHashStore, eventLogStore, whitelistStore, state)

internal fun exportReportHandler(
    scope: CoroutineScope,
    eventLogStore: EventLogStore,
    reportExporter: ReportExporter,
    whitelistStore: WhitelistStore,
    localHashStore: LocalHashStore,
    state: MutableState<AppUiState>,
) = ExportReportAction(scope, eventLogStore, reportExporter, whitelistStore, localHashStore, state)

/**
 * settings is fixed when the action is built, so a changed feed switch needs a newly built action
 * before a sync sees it.
 */
internal fun threatIntelUpdateHandler(
    scope: CoroutineScope,
    settings: UiSettings,
    state: MutableState<AppUiState>,
    threatIntelStore: ThreatIntelStore,
    orchestrator: SecurityOrchestrator,
    whitelistStore: WhitelistStore,
    localHashStore: LocalHashStore,
    eventLogStore: EventLogStore,
) = SyncThreatFeedAction(scope, settings, state, threatIntelStore, orchestrator, whitelistStore, localHashStore, eventLogStore)

/**
 * Shares its launcher type with callPermissionRequestHandler. Only the permission requested by the
 * action differs.
 */
internal fun smsPermissionRequestHandler(
    devicePermissionsLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) = RequestSmsPermissionAction(devicePermissionsLauncher)

internal fun callPermissionRequestHandler(
    devicePermissionsLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) = RequestCallPermissionAction(devicePermissionsLauncher)

/**
 * These two need only a context to open a system settings screen.
 */
internal fun notificationListenerOpenHandler(context: Context) = OpenNotificationListenerSettingsAction(context)

internal fun developerSettingsOpenHandler(context: Context) = OpenDeveloperSettingsAction(context)
