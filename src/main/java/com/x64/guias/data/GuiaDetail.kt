package com.x64.guias.data

/** Uma guia (cabeçalho + linhas). */
data class GuiaDetail(
    val id: Long,
    val number: String?,
    val draft: Int,
    val date: String,
    val hour: String,
    val clientFoId: String,
    val clientName: String,
    val originStore: Long?,
    val lines: List<GuiaLine>,
)
