/*
 * Queries the license service with the device id, session database and app version.
 */
package com.x64.guias

import com.x64.guias.data.LicenseStatus

suspend fun AppViewModel.checkLicenseRaw(): LicenseStatus =
    license.check(deviceId, session.db, versionName)
