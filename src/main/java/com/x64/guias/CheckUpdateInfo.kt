/*
 * Fetches update metadata from the updater without changing view-model state.
 */
package com.x64.guias

import com.x64.guias.data.UpdateInfo

suspend fun AppViewModel.checkUpdateInfo(): UpdateInfo = updater.fetch()
