/*
 * Detects the host OS and CPU from JVM system properties and derives a per-user data directory and
 * a hashed machine identifier from them. Both lazy values are computed once, on first access.
 * deviceId reads its raw source according to the detected OS and falls back to a fixed placeholder
 * when nothing is readable.
 */
package com.x64.guias.data

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.io.File
import java.security.MessageDigest

/**
 * Funções de plataforma do desktop.
 */
object Platform {

    /**
     * A missing os.name yields false rather than null.
     */
    val isWindows = System.getProperty("os.name")?.lowercase()?.contains("win") == true
    val isMac = System.getProperty("os.name")?.lowercase()?.let {
        it.contains("mac") || it.contains("darwin")
    } == true
    val isAppleSilicon = System.getProperty("os.arch")?.lowercase()?.let {
        it == "aarch64" || it == "arm64"
    } == true

    /** Diretório de dados persistentes do app. */
    val dataDir: File by lazy {
        // A non-blank X64GUIAS_HOME overrides the OS-specific default.
        val dir = System.getenv("X64GUIAS_HOME")?.takeIf { it.isNotBlank() }?.let(::File)
            ?: when {
                // Falls back to the home directory when APPDATA is undefined.
                isWindows -> File(System.getenv("APPDATA") ?: System.getProperty("user.home"), "X64 Guias")
                isMac -> File(System.getProperty("user.home"), "Library/Application Support/X64 Guias")
                else -> File(System.getProperty("user.home"), ".x64guias")
            }
        // The mkdirs result is ignored, so a directory that could not be created is still
        // returned.
        dir.mkdirs()
        dir
    }

    /**
     * ID estável da máquina. Derivado do MachineGuid (Windows), do IOPlatformUUID (macOS)
     * ou do /etc/machine-id (Linux), hasheado com SHA-256.
     */
    val deviceId: String by lazy {
        // Any registry, process or file exception becomes null, which leads to the placeholder.
        val raw: String? = runCatching {
            when {
                isWindows -> Advapi32Util.registryGetStringValue(
                    WinReg.HKEY_LOCAL_MACHINE,
                    "SOFTWARE\\Microsoft\\Cryptography",
                    "MachineGuid",
                )
                isMac -> macPlatformUuid()
                else -> File("/etc/machine-id").takeIf { it.isFile }?.readText()?.trim()
            }
        }.getOrNull()

        if (raw.isNullOrBlank()) "DESCONHECIDO"
        else {
            // macOS gets prefix M, and every other OS, Linux included, gets W.
            val prefix = if (isMac) "M" else "W"
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("x64guias:${raw.trim().lowercase()}".toByteArray())
            // SHA-256 gives 64 hex characters, and keeping 15 plus the prefix yields a
            // 16-character ID.
            prefix + digest.joinToString("") { "%02X".format(it) }.take(15)
        }
    }

    private fun macPlatformUuid(): String? {
        val p = ProcessBuilder(
            "/usr/sbin/ioreg", "-rd1", "-c", "IOPlatformExpertDevice",
        ).redirectErrorStream(true).start()
        // Stderr is merged into this stream, and the output is read fully before waiting for the
        // process.
        val out = p.inputStream.bufferedReader().readText()
        p.waitFor()
        // Returns the first quoted hex-and-dash value after the IOPlatformUUID key, or null if
        // there is none.
        return Regex("\"IOPlatformUUID\"\\s*=\\s*\"([0-9A-Fa-f-]+)\"")
            .find(out)?.groupValues?.get(1)
    }

    internal fun run(vararg cmd: String): String? = try {
        val p = ProcessBuilder(*cmd).redirectErrorStream(false).start()
        val out = p.inputStream.bufferedReader().readText().trim()
        // A nonzero exit or any exception returns null.
        if (p.waitFor() == 0) out else null
    } catch (_: Exception) {
        null
    }
}
