package com.x64.guias.data

/** Resultado do login. */
data class LoginResult(val apiToken: String, val userId: Long?, val userName: String, val userLogin: String)
