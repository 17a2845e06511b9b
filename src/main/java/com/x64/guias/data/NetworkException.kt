package com.x64.guias.data

/** Sem ligação ao NET-BO. */
class NetworkException(cause: Throwable) : NetboException("Sem ligação ao NET-BO. Verifique a internet.") {
    init { initCause(cause) }
}
