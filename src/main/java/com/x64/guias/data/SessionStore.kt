/*
 * Keeps the operator's session fields in an in-memory string map, loaded once from a single sealed
 * JSON file when the store is built. Each delegated property reads the map directly. Every write
 * or clear rewrites the whole file through SecretBox.seal. Setting a property to null removes its
 * key, so the JSON holds only values that are present.
 */
package com.x64.guias.data

import java.io.File
import org.json.JSONObject
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Persistência da sessão do operador num único arquivo em disco (JSON
 * cifrado por [SecretBox], tudo em uma leitura/escrita).
 *
 * [clearSession] limpa token e senha mantendo, por padrão, a
 * empresa/usuário.
 */
class SessionStore(private val file: File = File(Platform.dataDir, "session.dat")) {

    private val values: MutableMap<String, String> = load()

    var db: String?          by pref("db")
    var serverUrl: String?   by pref("server_url")
    var companyName: String? by pref("company_name")
    var user: String?        by pref("user")
    var userName: String?    by pref("user_name")
    var token: String?       by pref("api_token")
    var password: String?    by pref("passwd")
    var storeId: String?     by pref("store_id")
    var docTypeId: String?   by pref("doc_type_id")
    var lastSync: String?    by pref("last_sync")

    private fun load(): MutableMap<String, String> = try {
        if (!file.isFile) mutableMapOf()
        else {
            val plain = SecretBox.open(file.readBytes())
            val o = JSONObject(String(plain, Charsets.UTF_8))
            o.keySet().associateWith { o.getString(it) }.toMutableMap()
        }
    } catch (_: Exception) {
        // Any failure, such as a blob sealed with another key, a tag mismatch or malformed JSON,
        // discards the file so the session starts empty.
        file.delete() // arquivo ilegível → recomeça vazio
        mutableMapOf()
    }

    @Synchronized
    private fun persist() {
        val plain = JSONObject(values).toString().toByteArray(Charsets.UTF_8)
        val sealed = SecretBox.seal(plain)
        // Writes to a sibling temp file first and then renames it over the target, so a failed
        // write leaves the previous file in place.
        val tmp = File("${file.path}.tmp")
        tmp.writeBytes(sealed)
        if (!tmp.renameTo(file)) { // se o rename falhar, apaga o destino e tenta de novo
            file.delete()
            tmp.renameTo(file)
        }
    }

    val hasSession: Boolean
        get() = !token.isNullOrBlank() && !db.isNullOrBlank() && !serverUrl.isNullOrBlank()

    fun clearSession(keepCompanyAndUser: Boolean = true) {
        // These keys are always dropped. With the default flag, the company and user fields
        // survive for the next login.
        listOf("api_token", "passwd", "last_sync", "doc_type_id").forEach { values.remove(it) }
        if (!keepCompanyAndUser) {
            listOf("db", "server_url", "company_name", "user", "user_name", "store_id")
                .forEach { values.remove(it) }
        }
        persist()
    }

    private fun pref(key: String): ReadWriteProperty<Any?, String?> =
        object : ReadWriteProperty<Any?, String?> {
            override fun getValue(thisRef: Any?, property: KProperty<*>): String? = values[key]
            override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
                if (value == null) values.remove(key) else values[key] = value
                persist()
            }
        }
}
