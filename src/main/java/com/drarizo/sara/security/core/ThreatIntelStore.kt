/*
 * Keeps the threat-intel rule set in a JSON file under the app's files directory and turns it into
 * ThreatIntelData on demand. On first use the file is seeded from a bundled asset or, failing
 * that, from the built-in default JSON; syncFromServer later overwrites it with a downloaded feed.
 * SharedPreferences records where the current data came from and when it was last synced, and both
 * summary paths read those values back into a ThreatIntelSummary.
 */
package com.drarizo.sara.security.core

import android.content.Context
import android.content.SharedPreferences
import com.drarizo.sara.security.model.ThreatIntelSummary
import java.io.BufferedReader
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.DateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

class ThreatIntelStore(private val context: Context) {
    /**
     * Created at construction so later writes to intelFile have an existing parent directory.
     */
    private val intelDir = File(context.filesDir, "intel").apply { mkdirs() }
    private val intelFile = File(intelDir, "threat_intel.json")
    private val preferences: SharedPreferences = context.getSharedPreferences("sara_threat_intel", Context.MODE_PRIVATE)

    fun loadIntel(): ThreatIntelData {
        ensureSeedLoaded()
        // If the file cannot be read, the default JSON is parsed instead; parse still throws when
        // the text is not a JSON object.
        val raw = runCatching { intelFile.readText() }.getOrElse { DEFAULT_SEED_JSON }
        return parse(raw)
    }

    fun summary(): ThreatIntelSummary {
        val data = loadIntel()
        return ThreatIntelSummary(
            data.riskyHashes.size,
            data.riskyDomainKeywords.size,
            data.riskyPackageKeywords.size,
            preferences.getString(KEY_LAST_SOURCE, "Dahili tehdit verisi") ?: "Dahili tehdit verisi",
            data.updatedAt,
            preferences.getString(KEY_LAST_SYNC_AT, null)
        )
    }

    fun syncFromServer(feedUrl: String): ThreatIntelSummary {
        require(feedUrl.isNotBlank()) { "Sunucu adresi boş olamaz." }
        val connection = (URL(feedUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8000
            readTimeout = 8000
            setRequestProperty("Accept", "application/json")
        }
        // A non-success response or a timeout throws from inputStream, and finally still
        // disconnects; nothing is stored in that case.
        val payload = try {
            connection.inputStream.bufferedReader().use(BufferedReader::readText)
        } finally {
            connection.disconnect()
        }
        // Parsing before writing means a payload that is not a JSON object throws here and leaves
        // the stored file unchanged.
        val data = parse(payload)
        intelFile.writeText(payload)
        preferences.edit()
            .putString(KEY_LAST_SOURCE, "Sunucu kural beslemesi")
            .putString(KEY_LAST_SYNC_AT, DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date()))
            .apply()
        // apply() updates the in-memory preferences at once, so the sync time read here is the one
        // just written.
        return ThreatIntelSummary(
            data.riskyHashes.size,
            data.riskyDomainKeywords.size,
            data.riskyPackageKeywords.size,
            "Sunucu kural beslemesi",
            data.updatedAt,
            preferences.getString(KEY_LAST_SYNC_AT, null)
        )
    }

    private fun ensureSeedLoaded() {
        // An existing file, whether seeded or synced, is never overwritten here.
        if (intelFile.exists()) return
        val seed = runCatching {
            context.assets.open(SEED_ASSET).bufferedReader().use(BufferedReader::readText)
        }.getOrElse { DEFAULT_SEED_JSON }
        intelFile.writeText(seed)
        preferences.edit().putString(KEY_LAST_SOURCE, "Dahili tehdit verisi").apply()
    }

    private fun parse(raw: String): ThreatIntelData {
        val json = JSONObject(raw)
        return ThreatIntelData(
            version = json.optString("version", "seed-1"),
            updatedAt = json.optString("updatedAt", "Bilinmiyor"),
            riskyPackageKeywords = json.optJSONArray("riskyPackageKeywords").toStringList(),
            riskyHashes = json.optJSONArray("riskyHashes").toStringList().map(String::lowercase),
            riskyDomainKeywords = json.optJSONArray("riskyDomainKeywords").toStringList(),
            blockedExtensions = json.optJSONArray("blockedExtensions").toStringList()
        )
    }

    private fun JSONArray?.toStringList(): List<String> {
        // optJSONArray gives null when a key is missing or not an array, which becomes an empty
        // list.
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                val value = optString(index)
                // Blank entries are dropped, so ["apk", " ", "dex"] yields ["apk", "dex"].
                if (value.isNotBlank()) add(value)
            }
        }
    }

    companion object {
        private const val KEY_LAST_SOURCE = "last_source"
        private const val KEY_LAST_SYNC_AT = "last_sync_at"
        private const val SEED_ASSET = "threat_intel_seed.json"
        private const val DEFAULT_SEED_JSON = """
            {
              "version": "seed-1",
              "updatedAt": "2026-03-20T00:00:00Z",
              "riskyPackageKeywords": ["overlay", "inject", "dropper", "spy", "banker", "loader", "root"],
              "riskyHashes": [],
              "riskyDomainKeywords": ["phish", "secure-update", "verify-login", "wallet-check", "free-token"],
              "blockedExtensions": ["apk", "dex", "jar", "so"]
            }
        """
    }
}
