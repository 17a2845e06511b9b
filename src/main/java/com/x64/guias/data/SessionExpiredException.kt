package com.x64.guias.data

/** A sessão expirou; é preciso entrar novamente. */
class SessionExpiredException : NetboException("A sessão expirou. Entre novamente.")
