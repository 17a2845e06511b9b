/*
 * Holds compile-time build constants: version name and code, the update manifest and license
 * endpoints, the license program name and whether the license gate is enforced.
 */
package com.x64.guias

object BuildInfo {
    const val VERSION_NAME = "1.0.0"
    const val VERSION_CODE = 1

    /** Manifest de atualizações. */
    const val UPDATE_MANIFEST_URL = "https://downloads.example/apk/guias-windows.json"

    /** API de licenças. */
    const val LICENSE_CHECK_URL = "https://licencas.example/api/check"

    /** Programa no servidor de licenças. */
    const val LICENSE_PROGRAM = "guias"

    /** Gate de licença ativo neste build. */
    const val LICENSE_ENFORCED = true

    const val DEFAULT_COMPANY = ""
}
