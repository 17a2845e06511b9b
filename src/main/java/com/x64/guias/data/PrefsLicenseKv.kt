/*
 * Keeps license values in a properties file and mirrors them in a java.util.prefs node. Every
 * write goes to both stores, and reads reconcile them. Failures in either store are swallowed.
 */
package com.x64.guias.data

import java.io.File
import java.util.Properties
import java.util.prefs.Preferences

/** Dados de licença em arquivo properties + espelho em java.util.prefs. */
class PrefsLicenseKv(private val file: File = File(Platform.dataDir, "license.properties")) : LicenseKv {

    private val props = Properties()

    init {
        // A missing or unreadable file leaves props empty.
        try { if (file.isFile) file.inputStream().use { props.load(it) } } catch (_: Exception) {}
    }

    private val reg = try { Preferences.userRoot().node("com/x64/guias/license") } catch (_: Throwable) { null }

    private fun save() {
        try { file.outputStream().use { props.store(it, "X64 Guias") } } catch (_: Exception) {}
    }

    override fun getLong(key: String): Long? {
        val f = props.getProperty(key)?.toLongOrNull()
        val r = try { reg?.get(key, null)?.toLongOrNull() } catch (_: Throwable) { null }
        return when {
            // When both hold numbers, keys containing "first" in any case take the smaller value
            // and others the larger. For example, 100 and 90 give 90 for first_run.
            f == null -> r
            r == null -> f
            // para "first_*" escolhe o menor; para o resto, o maior (mais recente)
            key.contains("first", true) -> minOf(f, r)
            else -> maxOf(f, r)
        }
    }

    override fun putLong(key: String, value: Long) {
        props.setProperty(key, value.toString()); save()
        try { reg?.put(key, value.toString()); reg?.flush() } catch (_: Throwable) {}
    }

    override fun getString(key: String): String? {
        // Prefs are consulted only when the file lacks the key.
        return props.getProperty(key) ?: try { reg?.get(key, null) } catch (_: Throwable) { null }
    }

    override fun putString(key: String, value: String?) {
        // A null value deletes the key from both stores.
        if (value == null) props.remove(key) else props.setProperty(key, value)
        save()
        try { if (value == null) reg?.remove(key) else reg?.put(key, value); reg?.flush() } catch (_: Throwable) {}
    }

}
