/*
 * Performs accent- and case-insensitive matching, in which every query token must occur in the
 * normalized text.
 */
package com.x64.guias.data

import java.text.Normalizer

object Search {
    /** Converte para caixa-baixa e remove acentos. */
    fun normalize(s: String): String {
        val lower = s.lowercase()
        val nfd = Normalizer.normalize(lower, Normalizer.Form.NFD)
        // NFD splits accented letters into a base letter plus combining marks, which are stripped
        // here, so "Ção" becomes "cao".
        return nfd.replace(Regex("\\p{M}+"), "")
    }

    /** Todos os tokens da consulta devem aparecer (em qualquer ordem) no texto. */
    fun matches(haystack: String, query: String): Boolean {
        val q = normalize(query).trim()
        if (q.isEmpty()) return true
        val h = normalize(haystack)
        // Tokens match as substrings, so "ab" matches "cab".
        return q.split(Regex("\\s+")).all { it in h }
    }
}
