/*
 * Keeps a capped, newest-first event log in private SharedPreferences as a single JSON array
 * string. Each add decodes the whole stored array, prepends the new entry, trims it to the cap and
 * writes the full array back. list decodes the same string on every call, so callers always get a
 * fresh mutable copy.
 */
package com.drarizo.sara.security.core

import android.content.Context
import android.content.SharedPreferences

import com.drarizo.sara.security.model.EventLogEntry
import com.drarizo.sara.security.model.RiskLevel

import java.text.DateFormat
import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

class EventLogStore(context: Context) {
    private val preferences = context.getSharedPreferences("sara_event_log", Context.MODE_PRIVATE)

    fun add(title: String, detail: String, level: RiskLevel = RiskLevel.Low) {
        val entries = loadMutable()
        // createdAt is stored as text in the device's short date-time format, not as a timestamp.
        val entry = EventLogEntry(
            title = title,
            detail = detail,
            level = level,
            createdAt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date()),
        )

        // Inserting at index 0 keeps the newest entry first, so take drops the oldest. With 80
        // stored, adding one gives 81, and the former 80th entry is discarded.
        entries.add(0, entry)
        val trimmed = entries.take(MAX_ENTRIES)
        preferences.edit().putString(KEY_ENTRIES, encode(trimmed)).apply()
    }

    fun list(): List<EventLogEntry> = loadMutable()

    private fun loadMutable(): MutableList<EventLogEntry> {
        val rawValue = preferences.getString(KEY_ENTRIES, null) ?: return mutableListOf()
        // Any parse failure discards the entire stored log and returns an empty list. This
        // includes a missing key or a level name that RiskLevel does not contain. The next add
        // then overwrites the bad data.
        return runCatching {
            val array = JSONArray(rawValue)
            MutableList(array.length()) { index ->
                val json = array.getJSONObject(index)
                EventLogEntry(
                    title = json.getString("title"),
                    detail = json.getString("detail"),
                    level = RiskLevel.valueOf(json.getString("level")),
                    createdAt = json.getString("createdAt"),
                )
            }
        }.getOrDefault(mutableListOf())
    }

    private fun encode(entries: List<EventLogEntry>): String {
        return JSONArray().apply {
            entries.forEach { entry ->
                put(
                    JSONObject()
                        .put("title", entry.title)
                        .put("detail", entry.detail)
                        .put("level", entry.level.name)
                        .put("createdAt", entry.createdAt),
                )
            }
        }.toString()
    }

    companion object {
        private const val KEY_ENTRIES = "entries"
        private const val MAX_ENTRIES = 80
    }
}
