package com.drarizo.sara.background

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import com.drarizo.sara.security.core.DeviceActivityStore
import com.drarizo.sara.security.core.PhishingSignalAnalyzer
import com.drarizo.sara.security.core.ThreatAlertNotifier
import com.drarizo.sara.security.core.UrlRiskAnalyzer
import com.drarizo.sara.settings.SaraSettingsStore

class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val appContext = context.applicationContext
        val settings = SaraSettingsStore(appContext).load()
        // Both monitor switches must be on; either one off stops before anything is recorded.
        if (!settings.communicationMonitorEnabled || !settings.smsMonitorEnabled) return
        // A long SMS arrives as several parts, which are joined back into one body.
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent)
        val sender = messages.firstOrNull()?.originatingAddress
        val body = messages.joinToString("") { it.messageBody.orEmpty() }
        val activityStore = DeviceActivityStore(appContext)
        // The SMS is logged before scanning, whether or not a signal follows.
        activityStore.recordSmsReceived(sender, body)
        val signal = PhishingSignalAnalyzer(UrlRiskAnalyzer(appContext))
            .scanText("SMS", body) ?: return
        activityStore.recordPhishingSignal("SMS", null, signal)
        ThreatAlertNotifier(appContext).showPhishingAlert(signal)
    }
}
