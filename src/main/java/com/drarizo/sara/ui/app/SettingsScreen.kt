/*
 * Renders the app's settings screen as Compose UI that keeps no settings of its own: values come
 * in through UiSettings and an optional DeviceActivitySummary, and every change goes back out
 * through the callbacks passed to SettingsScreen. SettingsScreen reads some live system state: the
 * battery optimization exemption, the SMS and phone permissions, and whether the notification
 * listener and accessibility service are on. It also keeps a saved section index and then draws a
 * header, a section selector, one of four section bodies, the shield password card and the legal
 * links. The section bodies are built from SimpleSettingsCard and ActionRow, where each row is a
 * full-width button labelled with a title and the current value. Only the display name and the
 * password fields keep local text state; the threat feed address field shows whatever the caller
 * stores back into settings.
 */
package com.drarizo.sara.ui.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Environment
import android.os.PowerManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import com.drarizo.sara.security.core.DeviceActivityStore
import com.drarizo.sara.security.model.DeviceActivitySummary
import com.drarizo.sara.security.model.ThemeProfile
import com.drarizo.sara.security.model.UiSettings

/**
 * Entry point of the screen. It has no return value and holds no settings: it turns the settings
 * and summary into rows, and each click or text edit calls the matching callback. The caller must
 * apply the change and pass new settings back for the labels to update.
 */
@Composable
fun SettingsScreen(
    modifier: Modifier,
    settings: UiSettings,
    summary: DeviceActivitySummary?,
    onLogoTap: () -> Unit,
    onDisplayNameChange: (String) -> Unit,
    onThemeToggle: () -> Unit,
    onThemeProfileChange: (ThemeProfile) -> Unit,
    onScanFrequencyChange: (Int) -> Unit,
    onNotificationsToggle: () -> Unit,
    onBackgroundProtectionToggle: () -> Unit,
    onInstallGuardToggle: () -> Unit,
    onAggressiveCleanupToggle: () -> Unit,
    onInterventionActionsToggle: () -> Unit,
    onRedirectShieldToggle: () -> Unit,
    onCommunicationMonitorToggle: () -> Unit,
    onSmsMonitorToggle: () -> Unit,
    onCallMonitorToggle: () -> Unit,
    onEmailMonitorToggle: () -> Unit,
    onBrowserMonitorToggle: () -> Unit,
    onThreatFeedToggle: () -> Unit,
    onThreatFeedUrlChange: (String) -> Unit,
    onThreatSync: () -> Unit,
    onFileAccessOpen: () -> Unit,
    onBatteryOptimizationOpen: () -> Unit,
    onLogoChange: (String) -> Unit,
    onInputShieldToggle: () -> Unit,
    onAccessibilityOpen: () -> Unit,
    onDeviceAdminOpen: () -> Unit,
    onSmsPermissionRequest: () -> Unit,
    onCallPermissionRequest: () -> Unit,
    onNotificationListenerOpen: () -> Unit,
    onDeveloperSettingsOpen: () -> Unit,
    onCreateShieldPassword: (String, String) -> Unit,
    onChangeShieldPassword: (String, String, String) -> Unit,
    onNoticeOpen: () -> Unit,
    onPrivacyPolicyOpen: () -> Unit,
) {
    val context = LocalContext.current
    // The PowerManager lookup is remembered, so it runs once per composition of this screen rather
    // than on every recomposition.
    val powerManager = remember { context.getSystemService(PowerManager::class.java) }
    // Keyed on the lifecycle state as well, so coming back from the battery settings page (a
    // resume) reads it again. Reading that state also recomposes the unremembered checks below.
    // A null PowerManager yields false.
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    val batteryIgnored = remember(powerManager, context.packageName, lifecycleState) {
        powerManager?.isIgnoringBatteryOptimizations(context.packageName) == true
    }
    // These checks are not remembered, so they are re-read on every recomposition, as when a
    // system dialog closes and the screen resumes.
    val smsPermissionGranted =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED
    val callPermissionGranted =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
    // Both service states are passed to the Device and System sections, so the two rows that open
    // the same system page always show the same status.
    val notificationListenerEnabled = DeviceActivityStore.isNotificationListenerEnabled(context)
    val accessibilityEnabled = DeviceActivityStore.isAccessibilityServiceEnabled(context)
    // This is the position in SettingsSection.entries of the section now shown. It starts at 0,
    // the first entry, and rememberSaveable keeps it across activity recreation. It must stay
    // within the size of entries, because the lookup at the when below indexes the list directly.
    var expandedSection by rememberSaveable { mutableStateOf(0) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        MaterialTheme.colorScheme.background,
                        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
                    ),
                ),
            )
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // HeaderSection receives the logo-tap callback, so taps there go to the caller unchanged.
        HeaderSection(
            settings = settings,
            title = "Ayarlar ve Cihaz",
            subtitle = "Tema, koruma, cihaz izni ve yerel gözlem ayarları",
            onLogoTap = onLogoTap,
        )

        // Titles are mapped in enum order, so the index the selector reports through onSelect is
        // the same index used to pick the section below.
        SectionSelector(
            items = SettingsSection.entries.map { it.title },
            selected = expandedSection,
            onSelect = { expandedSection = it },
        )

        // Only the selected section is composed. Leaving a section drops its composition, which
        // also discards the unsaved text in the Device section's name field.
        when (SettingsSection.entries[expandedSection]) {
            SettingsSection.Appearance -> {
                SimpleSettingsCard(title = "Görünüm", description = "Tema ve logo kaynağını yönet.") {
                    // The value names the current mode: "Koyu" when darkTheme is true, otherwise
                    // "Açık". A click calls onThemeToggle with no argument, so the caller decides
                    // the new mode.
                    ActionRow(
                        title = "Tema modu",
                        value = if (settings.darkTheme) "Koyu" else "Açık",
                        description = "Arayüz görünümünü değiştir.",
                        onClick = onThemeToggle,
                    )
                    // Builds one row per ThemeProfile entry. Only the entry equal to
                    // settings.themeProfile reads "Seçili", and a click passes that entry to
                    // onThemeProfileChange.
                    ThemeProfile.entries.forEach { profile ->
                        ActionRow(
                            title = profile.title,
                            value = if (settings.themeProfile == profile) "Seçili" else "Seç",
                            description = "Tema profili",
                            onClick = { onThemeProfileChange(profile) },
                        )
                    }
                    // The value is a fixed label, and a click always passes the literal "logo" to
                    // onLogoChange, whatever the current setting.
                    ActionRow(
                        title = "Logo",
                        value = "logo.png",
                        description = "Uygulama genelinde yalnızca logo.png kullanılır.",
                        onClick = { onLogoChange("logo") },
                    )
                }
            }
            SettingsSection.Protection -> {
                SimpleSettingsCard(
                    title = "Koruma",
                    description = "Canlı koruma ve müdahale modüllerini yönet.",
                ) {
                    ActionRow(
                        title = "Arka plan koruması",
                        value = if (settings.backgroundProtectionEnabled) "Aktif" else "Pasif",
                        description = "Her aralıkta bir tarama yapar.",
                        onClick = onBackgroundProtectionToggle,
                    )
                    // This row only shows the current interval in minutes and does nothing when
                    // clicked. The FrequencySelector buttons right below it change the value.
                    ActionRow(
                        title = "Tarama sıklığı",
                        value = "${settings.scanFrequencyMinutes} dk",
                        description = "Koruma servisinin tam tarama aralığı.",
                        onClick = {},
                    )
                    // The current minutes are passed in so the selector can mark the matching
                    // button. The chosen value goes straight to onScanFrequencyChange.
                    FrequencySelector(
                        selected = settings.scanFrequencyMinutes,
                        onChange = onScanFrequencyChange,
                    )
                    ActionRow(
                        title = "Kurulum nöbetçisi",
                        value = if (settings.installGuardEnabled) "Açık" else "Kapalı",
                        description = "Paket yükleyici kapanınca ve yeni paket görünce tarama tetikler.",
                        onClick = onInstallGuardToggle,
                    )
                    // The label text mentions a risk threshold, but this screen only reads and
                    // toggles aggressiveCleanupEnabled and never applies a threshold itself.
                    ActionRow(
                        title = "Agresif temizlik",
                        value = if (settings.aggressiveCleanupEnabled) "Açık" else "Kapalı",
                        description = "100+ riskte otomatik kaldırma dener.",
                        onClick = onAggressiveCleanupToggle,
                    )
                    ActionRow(
                        title = "Bildirim aksiyonları",
                        value = if (settings.interventionActionsEnabled) "Açık" else "Kapalı",
                        description = "Bildirim içinden müdahale gösterir.",
                        onClick = onInterventionActionsToggle,
                    )
                    ActionRow(
                        title = "Yönlendirme kalkanı",
                        value = if (settings.redirectShieldEnabled) "Açık" else "Kapalı",
                        description = "Bir uygulamaya basınca başka riskli yüzey açılırsa engeller.",
                        onClick = onRedirectShieldToggle,
                    )
                    ActionRow(
                        title = "Giriş kalkanı",
                        value = if (settings.inputShieldEnabled) "Açık" else "Kapalı",
                        description = "Acil durumda parola kalkanını açar.",
                        onClick = onInputShieldToggle,
                    )
                }
            }
            // The Device section gets the permission and service flags read above rather than
            // reading them itself, so it stays free of Context access.
            SettingsSection.Device -> {
                DeviceSection(
                    settings = settings,
                    summary = summary,
                    smsPermissionGranted = smsPermissionGranted,
                    callPermissionGranted = callPermissionGranted,
                    notificationListenerEnabled = notificationListenerEnabled,
                    accessibilityEnabled = accessibilityEnabled,
                    onDisplayNameChange = onDisplayNameChange,
                    onCommunicationMonitorToggle = onCommunicationMonitorToggle,
                    onSmsMonitorToggle = onSmsMonitorToggle,
                    onCallMonitorToggle = onCallMonitorToggle,
                    onEmailMonitorToggle = onEmailMonitorToggle,
                    onBrowserMonitorToggle = onBrowserMonitorToggle,
                    onSmsPermissionRequest = onSmsPermissionRequest,
                    onCallPermissionRequest = onCallPermissionRequest,
                    onNotificationListenerOpen = onNotificationListenerOpen,
                    onAccessibilityOpen = onAccessibilityOpen,
                )
            }
            // The battery flag comes from the lifecycle-keyed remember above, so it is refreshed
            // when the screen resumes from the system settings page.
            SettingsSection.System -> {
                SystemSection(
                    settings = settings,
                    batteryIgnored = batteryIgnored,
                    notificationListenerEnabled = notificationListenerEnabled,
                    accessibilityEnabled = accessibilityEnabled,
                    onNotificationsToggle = onNotificationsToggle,
                    onFileAccessOpen = onFileAccessOpen,
                    onBatteryOptimizationOpen = onBatteryOptimizationOpen,
                    onAccessibilityOpen = onAccessibilityOpen,
                    onDeviceAdminOpen = onDeviceAdminOpen,
                    onThreatFeedToggle = onThreatFeedToggle,
                    onThreatFeedUrlChange = onThreatFeedUrlChange,
                    onThreatSync = onThreatSync,
                    onDeveloperSettingsOpen = onDeveloperSettingsOpen,
                    onNotificationListenerOpen = onNotificationListenerOpen,
                )
            }
        }

        // The password card and the legal links are outside the when, so they appear under
        // whichever section is selected.
        PasswordSection(
            settings = settings,
            onCreateShieldPassword = onCreateShieldPassword,
            onChangeShieldPassword = onChangeShieldPassword,
        )

        SimpleSettingsCard(
            title = "Yasal bağlantılar",
            description = "Resmi bağlantılar",
        ) {
            // Both legal rows show the fixed value "Aç" and only call their open callback; any
            // navigation is done by the caller.
            ActionRow(
                title = "Legal Notice",
                value = "Aç",
                description = "Yasal bildirim sayfasını açar.",
                onClick = onNoticeOpen,
            )
            ActionRow(
                title = "Privacy Policy",
                value = "Aç",
                description = "Gizlilik politikası sayfasını açar.",
                onClick = onPrivacyPolicyOpen,
            )
        }
    }
}

/**
 * Shows local monitoring switches, event counts from the summary, permission and service status
 * rows, and up to three recent threat signals. A null summary still renders: each count shows 0
 * and the notice falls back to a built-in text.
 */
@Composable
private fun DeviceSection(
    settings: UiSettings,
    summary: DeviceActivitySummary?,
    smsPermissionGranted: Boolean,
    callPermissionGranted: Boolean,
    notificationListenerEnabled: Boolean,
    accessibilityEnabled: Boolean,
    onDisplayNameChange: (String) -> Unit,
    onCommunicationMonitorToggle: () -> Unit,
    onSmsMonitorToggle: () -> Unit,
    onCallMonitorToggle: () -> Unit,
    onEmailMonitorToggle: () -> Unit,
    onBrowserMonitorToggle: () -> Unit,
    onSmsPermissionRequest: () -> Unit,
    onCallPermissionRequest: () -> Unit,
    onNotificationListenerOpen: () -> Unit,
    onAccessibilityOpen: () -> Unit,
) {
    // Local copy of the display name, keyed on settings.displayName. The field shows each
    // keystroke at once, even before the caller stores it. When the stored name changes, for
    // example after the caller writes the edit back, the key changes and the copy is reset to the
    // incoming value.
    var userDisplayName by remember(settings.displayName) { mutableStateOf(settings.displayName) }
    SimpleSettingsCard(
        title = "Cihaz",
        description = "Bu alan yalnızca cihaz içinde çalışan gözlem ve kullanıcı detaylarını yönetir.",
    ) {
        // Each edit updates the local text first and then calls onDisplayNameChange with the full
        // new string, so the caller gets every intermediate value, not just the final name.
        OutlinedTextField(
            value = userDisplayName,
            onValueChange = {
                userDisplayName = it
                onDisplayNameChange(it)
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Görünen ad") },
            singleLine = true,
        )
        // The summary's own notice is shown when a summary exists and its localOnlyNotice is not
        // null; otherwise the fixed text is shown.
        Text(
            text = summary?.localOnlyNotice
                ?: "SMS, çağrı, e-posta bildirimi ve tarayıcı etkinliği yalnızca bu cihazda özetlenir. İçerik gönderilmez.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        ActionRow(
            title = "Yerel iletişim gözlemi",
            value = if (settings.communicationMonitorEnabled) "Açık" else "Kapalı",
            description = "Tüm cihaz içi özet akışı için ana anahtar.",
            onClick = onCommunicationMonitorToggle,
        )
        // The value shows the summary's count, not the switch state. For example, smsEvents = 4
        // reads "SMS izleme • 4 olay". Clicking still calls onSmsMonitorToggle.
        ActionRow(
            title = "SMS izleme",
            value = "${summary?.smsEvents ?: 0} olay",
            description = "Gelen SMS içindeki linkleri cihaz içinde analiz eder.",
            onClick = onSmsMonitorToggle,
        )
        // The status comes from the RECEIVE_SMS check done on every recomposition of
        // SettingsScreen. A click only calls onSmsPermissionRequest, which owns the request flow.
        ActionRow(
            title = "SMS izni",
            value = if (smsPermissionGranted) "Verildi" else "İste",
            description = "RECEIVE_SMS isteği.",
            onClick = onSmsPermissionRequest,
        )
        // Shows incomingCalls from the summary, or 0 when there is none. Like the SMS row, the
        // value is a count, not the on/off state.
        ActionRow(
            title = "Çağrı izleme",
            value = "${summary?.incomingCalls ?: 0} olay",
            description = "Çağrı sinyallerini ve çağrı extras alanlarını tarar.",
            onClick = onCallMonitorToggle,
        )
        // Reflects the READ_PHONE_STATE check from SettingsScreen, which is re-read on each
        // recomposition, so the label changes after the permission result arrives.
        ActionRow(
            title = "Çağrı izni",
            value = if (callPermissionGranted) "Verildi" else "İste",
            description = "READ_PHONE_STATE isteği.",
            onClick = onCallPermissionRequest,
        )
        ActionRow(
            title = "E-posta bildirimi",
            value = "${summary?.emailEvents ?: 0} olay",
            description = "Bildirim metinlerindeki linkleri yerelde analiz eder.",
            onClick = onEmailMonitorToggle,
        )
        // This row and the one in SystemSection share one flag and one callback, so both always
        // show the same status.
        ActionRow(
            title = "Bildirim dinleyici",
            value = if (notificationListenerEnabled) "Etkin" else "Aç",
            description = "E-posta, mesaj ve bazı tarayıcı bildirimleri için gereklidir.",
            onClick = onNotificationListenerOpen,
        )
        ActionRow(
            title = "Tarayıcı gözlemi",
            value = "${summary?.browserSessions ?: 0} oturum",
            description = "Tarayıcı yüzeyindeki görünen linkleri yerelde analiz eder.",
            onClick = onBrowserMonitorToggle,
        )
        ActionRow(
            title = "Tarayıcı erişimi",
            value = if (accessibilityEnabled) "Etkin" else "Aç",
            description = "Tarayıcı ve yükleyici gözlemi için erişilebilirlik gerekir.",
            onClick = onAccessibilityOpen,
        )
        // Shows phishingAlerts from the summary, or 0 without one. The click handler is empty, so
        // this row is display only.
        ActionRow(
            title = "Phishing kalkanı",
            value = "${summary?.phishingAlerts ?: 0} uyarı",
            description = "Şüpheli bağlantı algılanınca yerel uyarı üretir.",
            onClick = {},
        )
        // The line is drawn only when lastPhishingSource is not null. A target is appended after "
        // • " when present: source "SMS" with target "a.example" gives "Son şüpheli kaynak: SMS •
        // a.example", and with no target just "Son şüpheli kaynak: SMS".
        summary?.lastPhishingSource?.let { source ->
            Text(
                text = "Son şüpheli kaynak: $source" + (summary.lastPhishingTarget?.let { " • $it" } ?: ""),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // At most the first three signals, in list order, are shown, each in its own tinted card.
        // Nothing is drawn when the summary or its list is null or empty.
        summary?.recentThreatSignals?.take(3)?.forEach { signal ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)),
            ) {
                ThreatSignalContent(signal = signal)
            }
        }
    }
}

/**
 * Shows system permission and service rows plus the threat feed controls. Apart from the
 * file-access check, every status here comes from parameters, so this function reads no system
 * state of its own.
 */
@Composable
private fun SystemSection(
    settings: UiSettings,
    batteryIgnored: Boolean,
    notificationListenerEnabled: Boolean,
    accessibilityEnabled: Boolean,
    onNotificationsToggle: () -> Unit,
    onFileAccessOpen: () -> Unit,
    onBatteryOptimizationOpen: () -> Unit,
    onAccessibilityOpen: () -> Unit,
    onDeviceAdminOpen: () -> Unit,
    onThreatFeedToggle: () -> Unit,
    onThreatFeedUrlChange: (String) -> Unit,
    onThreatSync: () -> Unit,
    onDeveloperSettingsOpen: () -> Unit,
    onNotificationListenerOpen: () -> Unit,
) {
    SimpleSettingsCard(
        title = "Sistem",
        description = "İzinler, geliştirici araçları ve tehdit besleme ayarları.",
    ) {
        // The label reflects settings.notificationsEnabled, not a live permission check, so it
        // updates only when the caller changes that setting.
        ActionRow(
            title = "Bildirim izni",
            value = if (settings.notificationsEnabled) "Verildi" else "İste",
            description = "Tehdit bildirimleri için gereklidir.",
            onClick = onNotificationsToggle,
        )
        // Environment.isExternalStorageManager() is called directly on each recomposition of this
        // section, so its label is re-read when the screen recomposes after returning from the
        // file access page.
        ActionRow(
            title = "Dosya erişimi",
            value = if (Environment.isExternalStorageManager()) "Verildi" else "Eksik",
            description = "Paylaşılan depolama taraması için açılır.",
            onClick = onFileAccessOpen,
        )
        // "Hariç" means the app is exempt from battery optimization, based on the lifecycle-keyed
        // check in SettingsScreen; otherwise the row shows "Kısıtlı".
        ActionRow(
            title = "Pil optimizasyonu",
            value = if (batteryIgnored) "Hariç" else "Kısıtlı",
            description = "Servisin düşmemesi için önerilir.",
            onClick = onBatteryOptimizationOpen,
        )
        ActionRow(
            title = "Erişilebilirlik",
            value = if (accessibilityEnabled) "Etkin" else "Aç",
            description = "Kurulum nöbetçisi ve tarayıcı yüzeyi gözlemi için kullanılır.",
            onClick = onAccessibilityOpen,
        )
        ActionRow(
            title = "Bildirim dinleyici",
            value = if (notificationListenerEnabled) "Etkin" else "Aç",
            description = "E-posta, mesaj ve bazı browser bildirimleri için kullanılır.",
            onClick = onNotificationListenerOpen,
        )
        // Both this row and the developer settings row always show "Aç", because no status is read
        // for them here.
        ActionRow(
            title = "Cihaz yöneticisi",
            value = "Aç",
            description = "Acil kilit müdahalesi için gerekir.",
            onClick = onDeviceAdminOpen,
        )
        ActionRow(
            title = "Geliştirici ayarları",
            value = "Aç",
            description = "Kablosuz ADB ve geliştirici ekranlarını açar.",
            onClick = onDeveloperSettingsOpen,
        )
        // This toggle only flips threatFeedEnabled through the callback. The address field and the
        // sync button below stay usable whatever its state.
        ActionRow(
            title = "Sunucu beslemesi",
            value = if (settings.threatFeedEnabled) "Açık" else "Kapalı",
            description = "Yalnızca GET ile kural dosyası çeker.",
            onClick = onThreatFeedToggle,
        )
        // The field has no local state: it shows settings.threatFeedUrl and passes each edit to
        // onThreatFeedUrlChange. Typed text appears only once the caller stores it and recomposes
        // with the new settings.
        OutlinedTextField(
            value = settings.threatFeedUrl,
            onValueChange = onThreatFeedUrlChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Besleme adresi") },
            singleLine = true,
        )
        // Sync runs only through onThreatSync. No address or toggle value is passed, so the caller
        // must read them from its own settings.
        Button(onClick = onThreatSync) {
            Text("Şimdi eşitle")
        }
    }
}

/**
 * Draws either a create form or a change form, depending on whether a shield password is already
 * configured. The raw field text is handed to the callbacks with no checks here, so length and
 * match checks are the caller's job.
 */
@Composable
private fun PasswordSection(
    settings: UiSettings,
    onCreateShieldPassword: (String, String) -> Unit,
    onChangeShieldPassword: (String, String, String) -> Unit,
) {
    // These three fields use remember, not rememberSaveable, so their text is lost when the
    // activity is recreated. Nothing here clears them after a submit.
    var currentPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    SimpleSettingsCard(
        title = "Kalkan parolası",
        description = "PBKDF2 ile korunur.",
    ) {
        // Create mode asks for the new password twice and sends both strings. Change mode also
        // needs the current one. Both modes use the same newPassword and confirmPassword state, so
        // text typed before creation still shows after the mode flips.
        if (!settings.inputShieldPasswordConfigured) {
            OutlinedTextField(
                value = newPassword,
                onValueChange = { newPassword = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Yeni parola") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
            OutlinedTextField(
                value = confirmPassword,
                onValueChange = { confirmPassword = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Parola tekrar") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
            // Both raw strings go to onCreateShieldPassword, including empty ones; whether they
            // match is decided by the callback.
            Button(
                onClick = { onCreateShieldPassword(newPassword, confirmPassword) },
            ) {
                Text("Parolayı oluştur")
            }
        } else {
            OutlinedTextField(
                value = currentPassword,
                onValueChange = { currentPassword = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Mevcut parola") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
            OutlinedTextField(
                value = newPassword,
                onValueChange = { newPassword = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Yeni parola") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
            OutlinedTextField(
                value = confirmPassword,
                onValueChange = { confirmPassword = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Parola tekrar") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
            // The argument order is current, new, confirm, which must match the order the caller's
            // callback expects.
            Button(
                onClick = {
                    onChangeShieldPassword(currentPassword, newPassword, confirmPassword)
                },
            ) {
                Text("Parolayı değiştir")
            }
        }
    }
}

/**
 * Shared card layout with a large title, a muted description and then the caller's content, all
 * spaced 12dp apart inside 18dp padding.
 */
@Composable
private fun SimpleSettingsCard(
    title: String,
    description: String,
    content: @Composable () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            Text(description, color = MaterialTheme.colorScheme.onSurfaceVariant)
            content()
        }
    }
}

/**
 * One setting row. The button text joins title and value with " • ", for example "Tema modu •
 * Koyu", and the description is drawn under it in the muted colour. The whole button calls
 * onClick.
 */
@Composable
private fun ActionRow(
    title: String,
    value: String,
    description: String,
    onClick: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Button(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
            Text("$title • $value")
        }
        Text(description, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Offers only 1, 3, 5 and 10 minutes. A button is marked "seçili" only when its value equals
 * selected exactly, so a stored value such as 15 marks none of them. A click sends that button's
 * value even if it is already selected.
 */
@Composable
private fun FrequencySelector(selected: Int, onChange: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf(1, 3, 5, 10).forEach { minutes ->
            Button(onClick = { onChange(minutes) }, modifier = Modifier.fillMaxWidth()) {
                Text(if (selected == minutes) "$minutes dakika • seçili" else "$minutes dakika")
            }
        }
    }
}
