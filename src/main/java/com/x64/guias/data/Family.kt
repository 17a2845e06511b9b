/*
 * Immutable family record with an id, a name and an optional colour string.
 */
package com.x64.guias.data

data class Family(
    val id: Long,
    val name: String,
    val color: String?,
)
