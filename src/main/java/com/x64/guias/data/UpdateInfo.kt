package com.x64.guias.data

/** Manifesto de atualização: versão, link do instalador, notas e SHA-256 esperado. */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val notes: String,
    val sha256: String = "",
)
