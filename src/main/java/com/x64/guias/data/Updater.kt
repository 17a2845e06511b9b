/*
 * Checks a remote JSON manifest for a newer build, downloads the installer it names, verifies it
 * and starts it. The caller picks the platform's manifest with manifestUrl, then fetch() requests
 * it and parse() turns it into an UpdateInfo. download() streams the installer into the data
 * directory's "updates" folder, reports progress, and returns the file only if sha256Matches
 * accepts it. launchInstaller runs it, so the calls go fetch, download, launchInstaller.
 */
package com.x64.guias.data

import java.io.File
import java.io.IOException
import java.security.MessageDigest

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * Verifica se há versão nova e descarrega o instalador (.exe no Windows, .dmg no macOS).
 */
class Updater(
    private val manifestUrl: String,
    private val http: OkHttpClient = NetboApi.defaultClient(),
) {
    companion object {
        /** Confere o SHA-256 do ficheiro descarregado contra o digest do manifesto. Falha fechada se o
         *  manifesto não trouxer digest (uma build sem prova de integridade não é aplicada). */
        fun sha256Matches(file: File, expected: String): Boolean {
            val want = expected.trim().lowercase()
            // After trimming and lowercasing, the digest must be exactly 64 hex characters. An
            // empty or malformed value returns false before the file is read, so a manifest
            // without a digest always fails download.
            if (want.isEmpty() || want.length != 64 || !want.all { it in '0'..'9' || it in 'a'..'f' }) return false
            val md = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { ins ->
                val b = ByteArray(65536)
                // Hashing in 64 KiB chunks keeps large installers out of memory.
                while (true) {
                    val n = ins.read(b)
                    if (n < 0) break
                    md.update(b, 0, n)
                }
            }
            // Each byte becomes two lowercase hex digits, so a byte of -1 gives "ff" and the whole
            // string has 64 characters, matching the form of want.
            val got = md.digest().joinToString("") { "%02x".format(it) }
            // MessageDigest.isEqual checks every byte, no matter where the first difference is.
            return MessageDigest.isEqual(got.toByteArray(Charsets.UTF_8), want.toByteArray(Charsets.UTF_8))
        }

        /** Lê o manifesto JSON; o SHA-256 é guardado sem espaços nas pontas. */
        fun parse(json: String): UpdateInfo {
            // Any parse error becomes a NetboException. Missing fields fall back to versionCode 0
            // and empty strings, so a missing sha256 is only caught later by download.
            val j = try { JSONObject(json) } catch (e: Exception) { throw NetboException("Manifesto de atualização inválido.") }
            return UpdateInfo(
                versionCode = j.optInt("versionCode", 0),
                versionName = j.optString("versionName"),
                url = j.optString("url"),
                notes = j.optString("notes"),
                sha256 = j.optString("sha256").trim(),
            )
        }

        fun manifestUrl(windowsUrl: String): String {
            // macOS: manifesto separado por arquitetura (Apple Silicon ou Intel); os restantes
            // sistemas usam o manifesto Windows.
            return when {
                // Apple Silicon is tested first, so every other Mac gets the Intel manifest.
                Platform.isMac && Platform.isAppleSilicon -> "https://updates.example/apk/acme-guias-mac-arm64.json"
                Platform.isMac -> "https://updates.example/apk/acme-guias-mac-intel.json"
                else -> windowsUrl
            }
        }

        /** Lança o instalador descarregado. Windows: .exe com /SP- /CLOSEAPPLICATIONS. macOS: abre
         *  o .dmg. Devolve false se não for possível. */
        fun launchInstaller(f: File): Boolean = try {
            when {
                // On Windows it returns true as soon as the process starts. On macOS it waits for
                // open and needs exit code 0, and a Mac file that is not a .dmg returns false.
                Platform.isWindows -> { ProcessBuilder(f.absolutePath, "/SP-", "/CLOSEAPPLICATIONS").start(); true }
                Platform.isMac && f.name.endsWith(".dmg") -> {
                    ProcessBuilder("/usr/bin/open", f.absolutePath).start().waitFor() == 0
                }
                else -> false
            }
        } catch (_: Exception) { false }
    }

    /** Lê o manifesto. Lança se a rede falhar. */
    fun fetch(): UpdateInfo {
        // Cache desativado para obter a versão fresca do manifesto.
        val req = Request.Builder().url(manifestUrl).header("Cache-Control", "no-cache").get().build()
        val body = try {
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) throw NetboException("Não foi possível verificar atualizações (${r.code}).")
                // A missing body becomes "", which JSONObject rejects, so parse throws.
                r.body?.string() ?: ""
            }
        } catch (e: IOException) { throw NetworkException(e) }
        return parse(body)
    }

    /**
     * require throws IllegalArgumentException for any link that is not HTTPS, before anything is
     * deleted or downloaded.
     */
    fun download(info: UpdateInfo, onProgress: (Float) -> Unit): File {
        // Só aceitar links HTTPS.
        require(info.url.startsWith("https://")) { "Link da atualização inválido." }
        // The query string is ignored, so ".../x.DMG?t=1" gives "dmg". Any other link is treated
        // as an exe.
        val ext = if (info.url.lowercase().substringBefore('?').endsWith(".dmg")) "dmg" else "exe"
        val dir = File(Platform.dataDir, "updates").apply { mkdirs() }
        // Limpa downloads anteriores antes de baixar.
        dir.listFiles()?.forEach { it.delete() }
        // Characters outside letters, digits, dot, underscore and hyphen become "_", so "1.2
        // beta/3" gives "1.2_beta_3".
        val out = File(dir, "acme-guias-${info.versionName.replace(Regex("[^A-Za-z0-9._-]"), "_")}-setup.$ext")
        try {
            http.newCall(Request.Builder().url(info.url).get().build()).execute().use { r ->
                if (!r.isSuccessful) throw NetboException("Falhou a transferência (${r.code}).")
                val b = r.body ?: throw NetboException("Falhou a transferência.")
                val total = b.contentLength()
                b.byteStream().use { input ->
                    out.outputStream().use { o ->
                        val buf = ByteArray(65536); var read = 0L
                        while (true) { val n = input.read(buf); if (n < 0) break; o.write(buf, 0, n); read += n
                            // Progress is reported only when the server sends a length. For
                            // example, 32768 of 131072 bytes gives 0.25.
                            if (total > 0) onProgress(read.toFloat() / total) }
                    }
                }
            }
        } catch (e: IOException) { throw NetworkException(e) }
        // Integridade: confere o SHA-256 ANTES de o devolver para execução.
        if (!sha256Matches(out, info.sha256)) {
            // A file that fails the check is deleted, so it cannot be launched.
            out.delete()
            throw NetboException("A atualização descarregada não está correta (código de verificação SHA-256). Tente mais tarde ou contacte a Acme.")
        }
        return out
    }
}
