/*
 * Downloads the update file, launching one coroutine per progress callback to copy the value into
 * update state.
 */
package com.x64.guias

import com.x64.guias.data.UpdateInfo

import java.io.File

import kotlinx.coroutines.launch

suspend fun AppViewModel.downloadUpdate(info: UpdateInfo): File = updater.download(info) { p ->
    viewModelScope.launch { update = update.copy(progress = p) }
}
