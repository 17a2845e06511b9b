/*
 * Immutable header fields of one guia; number, origin store name and atCode may be null.
 */
package com.x64.guias.data

data class GuiaSummary(
    val id: Long,
    val number: String?,
    val draft: Int,
    val date: String,
    val hour: String,
    val clientName: String,
    val clientFoId: String,
    val originStoreName: String?,
    val atCode: String?,
)
