/*
 * Keeps whitelisted package names as one string set in a private SharedPreferences file. Add and
 * remove copy the stored set, change the copy and write it back with apply. Each lookup and list
 * call reads the current set, and list returns it sorted.
 */
package com.drarizo.sara.security.core

import android.content.Context

class WhitelistStore(context: Context) {
    private val preferences = context.getSharedPreferences("sara_whitelist", Context.MODE_PRIVATE)

    fun isWhitelisted(packageName: String): Boolean =
        preferences.getStringSet(KEY_PACKAGES, emptySet()).orEmpty().contains(packageName)

    fun add(packageName: String) {
        // Adding a name that is already present leaves the stored set unchanged.
        val updated = preferences.getStringSet(KEY_PACKAGES, emptySet()).orEmpty().toMutableSet()
        updated += packageName
        preferences.edit().putStringSet(KEY_PACKAGES, updated).apply()
    }

    fun remove(packageName: String) {
        val updated = preferences.getStringSet(KEY_PACKAGES, emptySet()).orEmpty().toMutableSet()
        updated.remove(packageName)
        preferences.edit().putStringSet(KEY_PACKAGES, updated).apply()
    }

    fun list(): List<String> = preferences.getStringSet(KEY_PACKAGES, emptySet()).orEmpty().sorted()

    companion object {
        private const val KEY_PACKAGES = "packages"
    }
}
