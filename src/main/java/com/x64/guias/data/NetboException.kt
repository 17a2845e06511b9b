package com.x64.guias.data

/** Erro genérico da API com mensagem já humanizada. */
open class NetboException(message: String) : Exception(message)
