/*
 * Immutable store record holding a numeric id, a foId string and a name.
 */
package com.x64.guias.data

data class Store(
    val id: Long,
    val foId: String,
    val name: String,
)
