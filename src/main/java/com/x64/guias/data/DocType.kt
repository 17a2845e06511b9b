/*
 * Immutable document type record with a numeric id, a string foId, an abbreviation and a name.
 */
package com.x64.guias.data

data class DocType(
    val id: Long,
    val foId: String,
    val abbrev: String,
    val name: String,
)
