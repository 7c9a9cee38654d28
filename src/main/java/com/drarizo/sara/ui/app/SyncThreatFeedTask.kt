/*
 * Syncs threat intelligence from the server, using the feed URL taken from the settings passed in,
 * and returns a summary.
 */
package com.drarizo.sara.ui.app

import com.drarizo.sara.security.core.ThreatIntelStore
import com.drarizo.sara.security.model.ThreatIntelSummary
import com.drarizo.sara.security.model.UiSettings

/**
 * The feed URL is read from the settings object given at call time.
 */
suspend fun syncThreatFeedTask(store: ThreatIntelStore, settings: UiSettings): ThreatIntelSummary = store.syncFromServer(settings.threatFeedUrl)
