package com.x64.guias.data

/** Nova linha a acrescentar a uma guia aberta. */
data class NewLine(val articleId: Long, val quantity: Double, val name: String = "")
