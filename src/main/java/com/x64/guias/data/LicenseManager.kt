package com.x64.guias.data

import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * LicenseManager — cliente do painel de licenças.
 * GET <endpoint>?program=&device_id=&db=&version= → { "valid":bool, "expires"?, "message"?, "status"?, "trial_ends"? }.
 *
 * Se o painel estiver inacessível ou a resposta for indeterminada, entra em "carência"
 * (offline()). Só devolve INVALID quando o painel responde e diz que não há licença.
 */
class LicenseManager(
    private val endpoint: String,
    private val program: String,
    @get:JvmName("isEnforced") val enforced: Boolean,
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()
) {

    fun check(deviceId: String, db: String?, versionName: String): LicenseStatus {
        return try {
            val url = endpoint.toHttpUrl().newBuilder()
                .addQueryParameter("program", program)
                .addQueryParameter("device_id", deviceId)
                .apply { if (!db.isNullOrBlank()) addQueryParameter("db", db) }
                .addQueryParameter("version", versionName)
                .build()

            http.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                parse(resp.isSuccessful, body)
            }
        } catch (e: Exception) {
            // Painel inacessível/indeterminado → carência (texto honesto), não um falso "inválida".
            offline()
        }
    }

    companion object {
        fun deviceId(): String = Platform.deviceId

        /** Painel inacessível / resposta indeterminada: entra em carência com um texto honesto. */
        fun offline() = LicenseStatus(
            LicenseState.GRACE, "Painel de licenças indisponível."
        )

        /**
         * Parser puro (sem I/O) da resposta do painel.
         * Qualquer coisa que não seja um veredicto JSON válido significa "não sei"
         * → GRACE (offline), nunca INVALID.
         */
        fun parse(httpOk: Boolean, body: String): LicenseStatus {
            if (!httpOk || !body.trimStart().startsWith("{")) return offline()
            return try {
                val j = JSONObject(body)
                // Sem "valid" não há veredicto → indeterminado, NUNCA bloqueio.
                if (!j.has("valid")) return offline()

                // Strings defensivas: ausente/nulo/em branco → null; valores reais vêm aparados.
                fun str(k: String): String? =
                    if (j.isNull(k)) null else j.optString(k).trim().takeIf { it.isNotBlank() }

                val valid = j.optBoolean("valid", false)
                val expires = str("expires")
                val message = str("message")
                // "status" é informativo; normalizado para minúsculas.
                val serverStatus = str("status")?.lowercase()
                // trial_ends só é guardado se for exatamente "YYYY-MM-DD"; outro formato → null.
                val trialEnds = str("trial_ends")?.takeIf {
                    Regex("""\d{4}-\d{2}-\d{2}""").matches(it)
                }

                when {
                    valid -> LicenseStatus(
                        LicenseState.VALID, message ?: "Licença ativa", expires,
                        serverStatus = serverStatus
                    )
                    else -> LicenseStatus(
                        LicenseState.INVALID,
                        message ?: "Este computador não tem licença ativa.",
                        expires, serverStatus = serverStatus, trialEnds = trialEnds
                    )
                }
            } catch (e: Exception) {
                offline()   // corpo corrompido/JSON malformado: idem — indeterminado.
            }
        }
    }
}
