/*
 * Runs commands with superuser rights to detect root, request a grant, launch activities, and
 * force-stop, disable, suspend or uninstall a given package. Every root operation goes through
 * runRootCommand. It tries each su or magisk argument variant as a separate process, then falls
 * back to piping the command into each discovered su binary's stdin. requestRootAccess,
 * containHijackPackage and attemptAutoUninstall each call detectAvailability first, so every call
 * probes the device again instead of reusing a cached state. Results carry the exit code and the
 * merged stdout and stderr.
 */
package com.drarizo.sara.security.core

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.util.Log
import com.drarizo.sara.security.model.RootAccessState
import java.io.File
import java.io.OutputStreamWriter
import java.util.concurrent.TimeUnit

class RootAccessManager {

    /**
     * In attemptAutoUninstall, shouldFallbackToIntent is true exactly when success is false.
     * attemptedCommand stays null only when root was not granted.
     */
    data class UninstallAttempt(
        val success: Boolean,
        val rootGranted: Boolean,
        val attemptedCommand: String?,
        val output: String,
        val shouldFallbackToIntent: Boolean
    )

    /**
     * The actions list holds step names in the order they succeeded. remove-active-admin can
     * appear once per receiver component that was removed.
     */
    data class ContainmentAttempt(
        val success: Boolean,
        val removed: Boolean,
        val disabled: Boolean,
        val rootGranted: Boolean,
        val actions: List<String>,
        val output: String
    )

    /**
     * Besides a process exit code, exitCode is -1 when an exception was caught or every variant
     * failed, and -2 on timeout.
     */
    private data class CommandResult(
        val exitCode: Int,
        val output: String
    )

    /**
     * The source field is the first ROOT_SHELLS entry that passed discovery. For example, it is
     * "su" whenever `which su` succeeds, even if absolute su paths also exist.
     */
    fun detectAvailability(): RootAccessState {
        val rootShells = discoverRootShells()
        if (rootShells.isEmpty()) {
            return RootAccessState(
                available = false,
                granted = false,
                source = null,
                message = "Super kullanici araci bulunamadi."
            )
        }

        /**
         * Only an `id` output containing uid=0 counts as granted, so a shell that exits 0 without
         * root still gives false.
         */
        val granted = canRunAsRoot()
        return RootAccessState(
            available = true,
            granted = granted,
            source = rootShells.firstOrNull(),
            message = if (granted) {
                "Super kullanici erisimi aktif."
            } else {
                "Root yoneticisi bulundu. Farkli su kabuklari uzerinden izin isteyebilirim."
            }
        )
    }

    fun requestRootAccess(): RootAccessState {
        val state = detectAvailability()
        if (!state.available) {
            return state
        }

        // The probe result only picks the message. The grant itself is re-checked by canRunAsRoot,
        // because probes accept exit 0 or echoed text without uid=0.
        val requested = requestRootGrant()
        val granted = canRunAsRoot()

        return RootAccessState(
            available = true,
            granted = granted,
            source = state.source,
            message = when {
                granted -> "Super kullanici erisimi verildi."
                requested -> "Super kullanici istegi gonderildi ancak izin henuz verilmedi veya reddedildi."
                else -> "Super kullanici istegi tetiklenemedi. Root yoneticisi gorunmuyor olabilir."
            }
        )
    }

    fun uninstallPackage(packageName: String): Boolean {
        return attemptAutoUninstall(packageName).success
    }

    fun launchActivityAsRoot(
        componentName: String,
        stringExtraKey: String? = null,
        stringExtraValue: String? = null
    ): Boolean {
        // The extra is added only when both key and value are non-blank. Either one alone is
        // dropped.
        val extraSuffix = if (!stringExtraKey.isNullOrBlank() && !stringExtraValue.isNullOrBlank()) {
            " --es ${shellEscape(stringExtraKey)} ${shellEscape(stringExtraValue)}"
        } else {
            ""
        }
        val command = "am start -n ${shellEscape(componentName)}$extraSuffix"
        // True as soon as any root variant exits 0. The output of am is not inspected.
        return runRootCommand(command).exitCode == 0
    }

    fun containHijackPackage(
        context: Context,
        packageName: String
    ): ContainmentAttempt {
        val state = detectAvailability()
        // Without a confirmed grant, no command is run at all.
        if (!state.granted) {
            return ContainmentAttempt(
                success = false,
                removed = false,
                disabled = false,
                rootGranted = false,
                actions = emptyList(),
                output = "Root erisimi verilmedigi icin zorunlu kaldirma uygulanamadi."
            )
        }

        val actions = mutableListOf<String>()
        val output = StringBuilder()

        // Records every command with its exit code and output, whether or not it succeeded.
        fun runLogged(command: String): Boolean {
            val result = runRootCommand(command)
            output.appendLine("$command -> ${result.exitCode} ${result.output}")
            return result.exitCode == 0
        }

        if (runLogged("am force-stop ${shellEscape(packageName)}")) {
            actions += "force-stop"
        }

        // The success flag of the whole containment depends on this step, not on force-stop or
        // suspend.
        val disabled = runLogged("pm disable-user --user 0 ${shellEscape(packageName)}")
        if (disabled) actions += "disable-user"

        // Every receiver of the package becomes a component, not only admin receivers. Commands
        // for the others are still attempted and logged. Active admins are removed before
        // uninstalling because Android refuses to uninstall a package with an active device admin.
        val adminComponents = resolveDeviceAdminComponents(context, packageName)
        adminComponents.forEach { component ->
            val removed = runLogged("dpm remove-active-admin ${shellEscape(component)}")
            if (removed) actions += "remove-active-admin"
        }

        val suspended = runLogged("pm suspend --user 0 ${shellEscape(packageName)}")
        if (suspended) actions += "suspend"

        val uninstall = attemptAutoUninstall(packageName)
        if (uninstall.success) {
            actions += "uninstall"
        }
        output.appendLine(uninstall.output)

        // Success holds if either the uninstall or disable-user worked, so a disabled but still
        // installed package reports success with removed false.
        return ContainmentAttempt(
            success = uninstall.success || disabled,
            removed = uninstall.success,
            disabled = disabled,
            rootGranted = true,
            actions = actions,
            output = output.toString().trim()
        )
    }

    fun attemptAutoUninstall(packageName: String): UninstallAttempt {
        val state = detectAvailability()
        if (!state.granted) {
            return UninstallAttempt(
                success = false,
                rootGranted = false,
                attemptedCommand = null,
                output = "Root erisimi verilmedigi icin otomatik silme mumkun degil.",
                shouldFallbackToIntent = true
            )
        }

        // The pm form is tried first. The cmd package form is tried only if the first one fails
        // the check below.
        val commands = listOf(
            "pm uninstall --user 0 ${shellEscape(packageName)}",
            "cmd package uninstall --user 0 ${shellEscape(packageName)}"
        )

        var lastOutput = "Komut calistirilamadi."
        var lastCommand: String? = null
        for (command in commands) {
            lastCommand = command
            val result = runRootCommand(command)
            // runRootCommand already returns the first variant exiting 0, so the output is checked
            // here too. For example, exit 0 with output "Failure [DELETE_FAILED_INTERNAL_ERROR]"
            // moves on to the next command.
            if (result.exitCode == 0 && (result.output.isBlank() || result.output.contains("success", ignoreCase = true))) {
                return UninstallAttempt(
                    success = true,
                    rootGranted = true,
                    attemptedCommand = lastCommand,
                    output = result.output.ifBlank { "Success" },
                    shouldFallbackToIntent = false
                )
            }

            // Only the last failing command's details survive into the result.
            lastOutput = buildString {
                append("Komut: ")
                append(command)
                append(" | Cikis: ")
                append(result.exitCode)
                append(" | Cikti: ")
                append(result.output)
            }
        }

        Log.e(TAG, "Auto uninstall failed for $packageName -> $lastOutput")
        return UninstallAttempt(
            success = false,
            rootGranted = true,
            attemptedCommand = lastCommand,
            output = lastOutput,
            shouldFallbackToIntent = true
        )
    }

    private fun canRunAsRoot(): Boolean {
        val result = runRootCommand("id")
        return result.exitCode == 0 && result.output.contains("uid=0")
    }

    private fun requestRootGrant(): Boolean {
        val probes = listOf("id", "echo sara_root_probe", "sh -c id")
        for (probe in probes) {
            val result = runRootCommand(probe)
            // Any one condition is enough, so a shell that merely echoes the marker text counts as
            // a triggered request.
            if (result.exitCode == 0 || result.output.contains("uid=0") || result.output.contains("sara_root_probe")) {
                return true
            }
        }
        return false
    }

    private fun resolveDeviceAdminComponents(context: Context, packageName: String): List<String> {
        // Any throwable, such as an unknown package, yields an empty list, so containment just
        // skips admin removal.
        val receivers = runCatching {
            val info = context.packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_RECEIVERS.toLong()))
            info.receivers ?: emptyArray<ActivityInfo>()
        }.getOrDefault(emptyArray<ActivityInfo>())
        // Relative names are expanded. Example: ".AdminReceiver" in package "com.x" gives
        // "com.x/com.x.AdminReceiver".
        return receivers.map { receiver ->
            val className = if (receiver.name.startsWith(".")) "$packageName${receiver.name}" else receiver.name
            "$packageName/$className"
        }
    }

    private fun runRootCommand(command: String): CommandResult {
        val failures = mutableListOf<String>()
        // Argument variants are tried before interactive shells, and each costs a new process with
        // its own timeout.
        for (argv in discoverRootCommandVariants(command)) {
            val result = executeProcess(argv)
            if (result.exitCode == 0) {
                return result
            }
            failures += "${argv.joinToString(" ")} -> ${result.exitCode} ${result.output}"
        }

        for (shell in discoverInteractiveRootShells()) {
            val result = executeInteractiveShell(shell, command)
            if (result.exitCode == 0) {
                return result
            }
            failures += "$shell (interactive) -> ${result.exitCode} ${result.output}"
        }

        // Failure messages from every attempt are joined and cut to 2000 characters so the output
        // stays bounded.
        return CommandResult(-1, failures.joinToString(" | ").take(2000))
    }

    /**
     * "su" and "magisk" are found via PATH lookups, absolute paths via File.exists. "su" and
     * "/system/bin/su" are separate strings, so both can survive distinct and both get tried.
     */
    private fun discoverRootShells(): List<String> {
        return ROOT_SHELLS
            .filter {
                when {
                    it == "su" -> commandExists("su")
                    it == "magisk" -> commandExists("magisk")
                    it.startsWith("/") -> File(it).exists()
                    else -> false
                }
            }
            .distinct()
    }

    private fun discoverInteractiveRootShells(): List<String> {
        // The interactive fallback writes the command to a shell's stdin, so magisk is excluded
        // and used only through its su subcommand in the argument variants.
        return discoverRootShells().filterNot { it == "magisk" }
    }

    private fun discoverRootCommandVariants(command: String): List<Array<String>> {
        val commands = mutableListOf<Array<String>>()
        for (shell in discoverRootShells()) {
            when (shell) {
                "magisk" -> {
                    // Two forms per magisk entry, in order: su -c, then su 0 running sh -c.
                    commands += arrayOf(shell, "su", "-c", command)
                    commands += arrayOf(shell, "su", "0", "sh", "-c", command)
                }
                else -> {
                    // Three forms per su binary, in order: -c, 0 -c, and 0 sh -c, for su
                    // implementations that parse arguments differently.
                    commands += arrayOf(shell, "-c", command)
                    commands += arrayOf(shell, "0", "-c", command)
                    commands += arrayOf(shell, "0", "sh", "-c", command)
                }
            }
        }

        // Guarantees at least one attempt with plain su from PATH even when discovery found
        // nothing.
        if (commands.isEmpty()) {
            commands += arrayOf("su", "-c", command)
        }

        // Arrays compare by identity, so duplicates are detected by their joined content.
        return commands
            .distinctBy { it.joinToString("\u0000") }
    }

    private fun commandExists(command: String): Boolean {
        return runCatching {
            val process = Runtime.getRuntime().exec(arrayOf("/system/bin/sh", "-c", "which $command"))
            // destroy() also closes the process's three pipes.
            try { process.waitFor() == 0 } finally { process.destroy() }
        }.getOrDefault(false)
    }

    // Wraps the value in single quotes so the shell treats it as one literal argument.
    private fun shellEscape(value: String): String {
        // An embedded quote closes the quoted span, adds an escaped quote, and reopens it.
        // Example: it's becomes 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'"
    }

    private fun executeProcess(command: Array<String>): CommandResult {
        return runCatching {
            val process = Runtime.getRuntime().exec(command)
            // Waits at most COMMAND_TIMEOUT_SECONDS, then kills the process and returns -2.
            val completed = process.waitFor(COMMAND_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            if (!completed) {
                process.destroyForcibly()
                // runCatching is inline, so this return leaves executeProcess directly with the
                // timeout result.
                return CommandResult(-2, "Komut zaman asimina ugradi.")
            }
            val stdout = process.inputStream.bufferedReader().use { it.readText() }
            val stderr = process.errorStream.bufferedReader().use { it.readText() }
            process.outputStream.close()
            CommandResult(
                exitCode = process.exitValue(),
                output = (stdout + stderr).trim()
            )
        }.getOrElse { throwable ->
            CommandResult(-1, throwable.message.orEmpty())
        }
    }

    private fun executeInteractiveShell(shell: String, command: String): CommandResult {
        return runCatching {
            // Started with no arguments, so the su binary reads commands from its stdin.
            val process = ProcessBuilder(shell).start()
            OutputStreamWriter(process.outputStream).use { writer ->
                writer.write(command + "\n")
                // exit makes the shell terminate so waitFor can finish. Without an argument, the
                // shell's exit code is the status of the command run before it.
                writer.write("exit\n")
                writer.flush()
            }

            val completed = process.waitFor(COMMAND_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            if (!completed) {
                process.destroyForcibly()
                return CommandResult(-2, "Interaktif root kabugu zaman asimina ugradi.")
            }

            val stdout = process.inputStream.bufferedReader().use { it.readText() }
            val stderr = process.errorStream.bufferedReader().use { it.readText() }
            CommandResult(
                exitCode = process.exitValue(),
                output = (stdout + stderr).trim()
            )
        }.getOrElse { throwable ->
            CommandResult(-1, throwable.message.orEmpty())
        }
    }

    companion object {
        private const val TAG = "SaraRootAccess"
        /**
         * The limit applies per process. With one discovered su, a failing command can take 3
         * argument variants plus 1 interactive run, up to 16 seconds.
         */
        private const val COMMAND_TIMEOUT_SECONDS = 4L
        /**
         * Order sets both discovery priority and the order in which variants are tried.
         */
        private val ROOT_SHELLS = listOf(
            "su",
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/vendor/bin/su",
            "/debug_ramdisk/su",
            "magisk"
        )
    }
}
