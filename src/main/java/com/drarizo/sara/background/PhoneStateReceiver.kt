/*
 * Handles phone-state broadcasts: when both monitor settings are on and the phone rings, it logs
 * the caller's number, scans the intent extras as text for phishing, and on a match stores the
 * signal and shows an alert.
 */
package com.drarizo.sara.background

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import com.drarizo.sara.security.core.DeviceActivityStore
import com.drarizo.sara.security.core.PhishingSignalAnalyzer
import com.drarizo.sara.security.core.ThreatAlertNotifier
import com.drarizo.sara.security.core.UrlRiskAnalyzer
import com.drarizo.sara.settings.SaraSettingsStore

class PhoneStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
        val appContext = context.applicationContext
        val settingsStore = SaraSettingsStore(appContext)
        val settings = settingsStore.load()
        // Either switch being off drops the broadcast before anything is stored.
        if (!settings.communicationMonitorEnabled || !settings.callMonitorEnabled) return
        if (intent.getStringExtra(TelephonyManager.EXTRA_STATE) !=
            TelephonyManager.EXTRA_STATE_RINGING
        ) {
            return
        }
        val activityStore = DeviceActivityStore(appContext)
        // The call is logged before scanning, so every ringing call is recorded even when no
        // signal is found.
        activityStore.recordIncomingCall(intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER))
        // All extras of the ringing intent, one "key=value" per line, are scanned as text.
        val extrasText = intent.extras?.keySet()?.joinToString("\n") { key ->
            "$key=${intent.extras?.get(key) ?: ""}"
        }.orEmpty()
        // A null scan result ends the method with no record or alert.
        val signal = PhishingSignalAnalyzer(UrlRiskAnalyzer(appContext))
            .scanText("Telefon araması", extrasText) ?: return
        activityStore.recordPhishingSignal("Telefon araması", null, signal)
        ThreatAlertNotifier(appContext).showPhishingAlert(signal)
    }
}
