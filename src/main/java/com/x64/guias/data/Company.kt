package com.x64.guias.data

/** Uma empresa do NET-BO. */
data class Company(
    /** Nome da base de dados. */
    val db: String,
    /** URL base do servidor. */
    val serverUrl: String,
    /** Nome para mostrar na lista de seleção. */
    val displayName: String,
)
