package com.drarizo.sara.security.core

import android.content.Context

/**
 * User-added SHA-256 rules, kept beside the threat feed's own hashes. Stored like WhitelistStore,
 * as one string set in app-private preferences.
 */
class LocalHashStore(context: Context) {
    private val preferences = context.getSharedPreferences("sara_local_hashes", Context.MODE_PRIVATE)

    fun add(hash: String) {
        // Copied because the set returned by getStringSet must not be modified in place.
        val updated = preferences.getStringSet(KEY_HASHES, emptySet()).orEmpty().toMutableSet()
        updated += hash
        preferences.edit().putStringSet(KEY_HASHES, updated).apply()
    }

    fun remove(hash: String) {
        val updated = preferences.getStringSet(KEY_HASHES, emptySet()).orEmpty().toMutableSet()
        updated.remove(hash)
        preferences.edit().putStringSet(KEY_HASHES, updated).apply()
    }

    fun list(): List<String> = preferences.getStringSet(KEY_HASHES, emptySet()).orEmpty().sorted()

    companion object {
        private const val KEY_HASHES = "hashes"
    }
}
