/*
 * Runs an operation; on SessionExpiredException it re-logs in once with the stored user, password
 * and database and runs the operation again. Without that, it clears both tokens, sets the login
 * error and shows the login screen on the main dispatcher, then rethrows.
 */
package com.x64.guias

import com.x64.guias.data.InvalidLoginException
import com.x64.guias.data.SessionExpiredException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Se a sessão expirar e tivermos as credenciais em memória, tentamos um
// re-login único e repetimos a operação; senão voltamos ao ecrã de login.
suspend fun <T> AppViewModel.authed(block: () -> T): T {
    return try {
        block()
    } catch (e: SessionExpiredException) {
        val u = session.user
        val p = session.password
        val db = session.db
        // A retry needs all three stored values, and a rejected login (InvalidLoginException)
        // counts as no retry.
        val retried = if (u != null && p != null && db != null) {
            try {
                doLogin(db, u, p)
            } catch (_: InvalidLoginException) {
                null
            }
        } else null
        if (retried != null) {
            session.token = retried.apiToken
            // This second run is not wrapped, so a repeated expiry goes straight to the caller.
            block()
        } else {
            withContext(Dispatchers.Main) {
                session.token = null
                api.token = null
                loginError = "A sessão expirou. Entre novamente."
                screen = Screen.LOGIN
            }
            throw e
        }
    }
}
