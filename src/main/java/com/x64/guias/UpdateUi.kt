package com.x64.guias

import com.x64.guias.data.UpdateInfo

/** Estado visível da verificação de actualização. */
data class UpdateUi(
    val checking: Boolean = false,
    val info: UpdateInfo? = null,
    val progress: Float? = null,
    val message: String? = null,     // mensagem de estado
)
