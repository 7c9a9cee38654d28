/*
 * FileScanner.scan walks the app's storage roots and returns a summary plus the risky files it
 * found, while scanUri scores a single picked file. Files are written into filesDir and cacheDir.
 * LocalHashStore is seeded with SHA-256 digests computed here, so hash rules can be checked
 * alongside the name, extension, size-window and depth rules.
 */
package com.drarizo.sara.security.core

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowEnvironment

@RunWith(AndroidJUnit4::class)
class FileScannerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val scanner by lazy { FileScanner(context) }

    @Before
    fun storage() {
        // Registers an external storage directory so the external root exists for the walk.
        ShadowEnvironment.addExternalDir("sdcard")
    }

    private fun file(dir: File, path: String, content: String = "x") =
        File(dir, path).apply { parentFile?.mkdirs(); writeText(content) }

    /**
     * Lowercase hex, 64 characters, the form the hash store entries are compared in.
     */
    private fun sha256(file: File) =
        MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    /**
     * Keys by file name, so names must be unique across all scanned roots.
     */
    private fun reasonsByName() = scanner.scan().second.associate { it.name to it.reason }

    @Test
    fun theFirstMatchingNameRuleGivesTheReason() {
        // "magisk_payload.so" matches the magisk, payload and .so rules but gets the magisk
        // reason, the first one checked. "summary.txt" contains "su" and is still not flagged.
        listOf("magisk_payload.so", "payload.bin", "classes.dex", "libx.so", "su", "notes.txt", "summary.txt").forEach { file(context.filesDir, it) }
        val reasons = reasonsByName()
        assertEquals("Magisk ile iliskili isim iceriyor", reasons["magisk_payload.so"])
        assertEquals("Payload adi iceriyor", reasons["payload.bin"])
        assertEquals("Calistirilabilir dex dosyasi", reasons["classes.dex"])
        assertEquals("Yerel kutuphane dosyasi", reasons["libx.so"])
        assertEquals("Kok erisimle iliskili ad iceriyor", reasons["su"])
        assertTrue("notes.txt" !in reasons && "summary.txt" !in reasons)
    }

    @Test
    fun hashesMatchOnlyForBlockedNonInstallerFilesInsideTheSizeWindow() {
        val hashes = LocalHashStore(context)
        val jar = file(context.filesDir, "tool.jar", "abc")
        hashes.add(sha256(jar))
        // The same content as an .apk is not matched, because installer files are left out, and
        // .txt is not a blocked extension.
        file(context.filesDir, "tool.apk", "abc")
        file(context.filesDir, "tool.txt", "abc")
        // The empty file falls below the size window.
        hashes.add(sha256(file(context.filesDir, "empty.jar", "")))
        // 8,388,609 bytes is one byte over 8 MiB (8 × 1024 × 1024 = 8,388,608), so this file is
        // above the window.
        val big = File(context.filesDir, "big.jar").apply { RandomAccessFile(this, "rw").use { it.setLength(8_388_609) } }
        hashes.add(sha256(big))
        val reasons = reasonsByName()
        assertEquals("Imza veritabaninda eslesen zararli dosya hash'i bulundu", reasons["tool.jar"])
        assertEquals(setOf("tool.jar"), reasons.keys)
    }

    @Test
    fun eachRootIsCappedAt80FilesAndWalkedTwoLevelsDeep() {
        (1..85).forEach { file(context.filesDir, "bulk/f$it.txt") }
        file(context.cacheDir, "a/payload.bin")
        file(context.cacheDir, "a/b/deep.dex")
        val (summary, risky) = scanner.scan()
        // The filesDir section reports 81 scanned entries although 85 files were written under
        // bulk.
        assertEquals(81, summary.sections.first { it.title == "Uygulama dosyalari" }.scannedFiles)
        // cache/a/payload.bin lies within two levels and is found, while a/b/deep.dex lies deeper
        // and is not visited.
        assertEquals(listOf("payload.bin"), risky.map { it.name })
        assertEquals(1, summary.suspiciousFiles)
    }

    @Test
    fun aPickedFileIsScoredByExtensionHashAndName() {
        fun scan(name: String, content: String = "data") = scanner.scanUri(Uri.fromFile(file(context.cacheDir, name, content)))
        LocalHashStore(context).add(sha256(file(context.cacheDir, "seed", "evil")))
        // The hash match, the payload-style name and the .jar extension together reach 102 and
        // "Yuksek Risk".
        val high = scan("banker_payload.jar", "evil")
        assertEquals(102 to "Yuksek Risk", high.riskScore to high.verdict)
        assertEquals("jar", high.extension)
        assertEquals(42 to "Supheli", scan("overlay_kit.so").let { it.riskScore to it.verdict })
        // The installer extension alone stays at "Dusuk Risk".
        assertEquals(24 to "Dusuk Risk", scan("dropper.apk").let { it.riskScore to it.verdict })
        val clean = scan("README")
        // A name without an extension gets "bilinmiyor", and a file with no signals gets one
        // neutral reason.
        assertEquals("bilinmiyor" to listOf("Belirgin risk sinyali bulunmadi."), clean.extension to clean.reasons)
        assertEquals(64, clean.sha256!!.length)
    }
}
