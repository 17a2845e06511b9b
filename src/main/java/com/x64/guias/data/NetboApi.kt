package com.x64.guias.data

import org.json.JSONObject

/**
 * Funções de extensão seguras para JSONObject: usam `has()` antes de `optXXX()`
 * para que um campo AUSENTE devolva null em vez de `fallback`.
 */

/** Extrai a mensagem de erro de uma resposta do NET-BO. Se a mensagem for
 *  demasiado longa ou contiver um rasto (" at /"), substitui por uma frase
 *  breve e legível. */
fun org.json.JSONObject.errorMessage(): String? {
    if (!has("error") || isNull("error")) return null
    val e = opt("error")
    if (e is Boolean && !e) return null
    val m = optString("message").ifBlank { optString("msg").ifBlank { e.toString() } }
    return if (m.length > 200 || m.contains(" at /")) "O NET-BO recusou o pedido." else m
}

fun org.json.JSONObject.optLongOrNull(k: String): Long? {
    if (!has(k) || isNull(k)) return null
    return when (val v = opt(k)) { is Number -> v.toLong(); is String -> v.trim().toLongOrNull(); else -> null }
}
fun org.json.JSONObject.optDoubleOrNull(k: String): Double? {
    if (!has(k) || isNull(k)) return null
    return when (val v = opt(k)) {
        is Number -> v.toDouble()
        is String -> v.trim().replace(",", ".").toDoubleOrNull()
        else -> null
    }
}
fun org.json.JSONObject.optStringOrNull(k: String): String? {
    if (!has(k) || isNull(k)) return null
    return optString(k).takeIf { it.isNotBlank() }
}
fun org.json.JSONObject.optStringOrEmpty(k: String): String = optStringOrNull(k) ?: ""
