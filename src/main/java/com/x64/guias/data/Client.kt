/*
 * Immutable client record with a numeric id, a string foId and an optional price table id.
 */
package com.x64.guias.data

data class Client(
    val id: Long,
    val foId: String,
    val name: String,
    val nif: String,
    val pricesTableId: Long?,
    val locality: String,
)
