/*
 * Exception with a fixed Portuguese message saying the username and password were rejected.
 */
package com.x64.guias.data

class InvalidLoginException : NetboException("Dados de login inválidos. Confira o utilizador e a palavra-passe.")
