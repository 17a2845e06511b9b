/*
 * Logs in to the given database with the trimmed user name and the untrimmed password.
 */
package com.x64.guias

import com.x64.guias.data.LoginResult

suspend fun AppViewModel.loginRaw(db: String): LoginResult =
    doLogin(db, loginUser.trim(), loginPass)
