package com.x64.guias.data

/** Unidade de medida: identificador, nome e abreviatura. */
data class UnitOfMeasure(
    val id: Long,
    val name: String,
    val abbrev: String,
)
