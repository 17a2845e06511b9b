/*
 * Seals and opens short byte secrets for storage on disk. On Windows both calls go to DPAPI with a
 * fixed entropy value, so a blob opens only under the same Windows account. Elsewhere they use
 * AES-256-GCM with a key that key() resolves once and caches: from the Keychain on macOS,
 * otherwise from a local key file. A sealed blob stays tied to that key, so losing the key or the
 * account leaves earlier blobs unreadable.
 */
package com.x64.guias.data

import com.sun.jna.platform.win32.Crypt32Util
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Cifra em repouso curta (senha, token da API).
 *
 *  - **Windows:** DPAPI (CryptProtectData) via JNA — amarrado à conta do
 *    usuário do Windows.
 *  - **macOS:** chave no Keychain (`security`) + AES-256-GCM com IV aleatório.
 *  - **Demais plataformas:** AES-256-GCM com chave num arquivo local com
 *    acesso restrito.
 */
object SecretBox {

    private const val ENTROPY = "X64Guias-session-v1"

    private const val KC_SERVICE = "X64 Guias"

    private const val KC_ACCOUNT = "session-key"

    // ── API pública ────────────────────────────────────────────────

    /** Cifra para uso em repouso. */
    fun seal(plain: ByteArray): ByteArray =
        if (Platform.isWindows) Crypt32Util.cryptProtectData(plain, ENTROPY.toByteArray(Charsets.UTF_8), 0, KC_SERVICE, null)
        else devSeal(plain) // no macOS a chave do Keychain é resolvida dentro de key()

    /**
     * Reverses seal on the same platform. The entropy passed here must match the one seal used,
     * and on other platforms a wrong key or an altered blob makes the GCM tag check throw.
     */
    fun open(sealed: ByteArray): ByteArray =
        if (Platform.isWindows) Crypt32Util.cryptUnprotectData(sealed, ENTROPY.toByteArray(Charsets.UTF_8), 0, null)
        else devOpen(sealed)

    // ── macOS: Keychain ────────────────────────────────────────────
    // Um subprocesso `security` por operação. A chave é guardada como hex
    // (64 chars) para encaixar no `-w` do `security`. Só o AES-GCM fica em
    // software. Se o registro falhar, cai no arquivo-chave.

    private fun macKey(): ByteArray? {
        val svc = arrayOf("/usr/bin/security", "find-generic-password", "-s", KC_SERVICE, "-a", KC_ACCOUNT, "-w")
        // Reuses a stored key only if the lookup returns exactly 64 characters, the hex form of 32
        // bytes; any other result counts as absent and a new key is made.
        Platform.run(*svc)?.takeIf { it.length == 64 }?.let { return it.hex() }
        val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val hex = key.joinToString("") { "%02x".format(it) }
        val add = arrayOf("/usr/bin/security", "add-generic-password", "-U", "-s", KC_SERVICE,
            "-a", KC_ACCOUNT, "-w", hex)
        Platform.run(*add) ?: return null                      // registro recusado → fallback no arquivo-chave
        val back = Platform.run(*svc)
        // Reads the entry back and accepts the new key only if it round-trips unchanged; otherwise
        // null sends key() to the key file.
        if (back != hex) return null
        return key
    }

    /**
     * Parses two hex digits per byte, so "0aff" becomes the bytes 0x0a and 0xff.
     */
    private fun String.hex(): ByteArray = ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    // ── AES-256-GCM com chave do Keychain ou em arquivo ────────────

    @Volatile private var cachedKey: ByteArray? = null
    private fun key(): ByteArray {
        cachedKey?.let { return it }
        val fresh = (if (Platform.isMac) macKey() else null) ?: devKey()
        cachedKey = fresh
        return fresh
    }

    private fun devKey(): ByteArray {
        val f = File(Platform.dataDir, ".devkey")
        // Creates a random 32-byte key only when no file exists; an existing file is read back as
        // is.
        if (!f.isFile) {
            val k = ByteArray(32).also { SecureRandom().nextBytes(it) }
            f.writeBytes(k)
            f.setReadable(false, false); f.setReadable(true, true) // leitura só pelo dono
        }
        return f.readBytes()
    }

    private fun devSeal(p: ByteArray): ByteArray {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key(), "AES"), GCMParameterSpec(128, iv))
        return iv + c.doFinal(p) // iv (12) || ciphertext+tag
    }

    private fun devOpen(s: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key(), "AES"), GCMParameterSpec(128, s, 0, 12))
        // Takes the IV from the first 12 bytes and decrypts the rest, whose last 16 bytes are the
        // 128-bit tag.
        return c.doFinal(s, 12, s.size - 12)
    }
}
