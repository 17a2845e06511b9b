/*
 * Test helpers: an HTTPS MockWebServer that answers by path, a client that trusts it, a fresh
 * licence store, and an AppViewModel whose parts point at the server and at a temporary folder.
 */
package com.x64.guias

import com.x64.guias.data.LicenseGate
import com.x64.guias.data.LicenseManager
import com.x64.guias.data.LocalDb
import com.x64.guias.data.NetboApi
import com.x64.guias.data.OpenGuidesStore
import com.x64.guias.data.PrefsLicenseKv
import com.x64.guias.data.SessionStore
import com.x64.guias.data.Updater
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.prefs.Preferences
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class TestServer : AutoCloseable {
    private val cert = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    private val trust = HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build()
    val routes = mutableMapOf<String, (RecordedRequest) -> MockResponse>()
    val seen = CopyOnWriteArrayList<RecordedRequest>()
    private val server = MockWebServer().apply {
        useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                seen += request
                return routes[request.requestUrl!!.encodedPath]?.invoke(request) ?: MockResponse().setResponseCode(404)
            }
        }
        start()
    }
    val client: OkHttpClient = OkHttpClient.Builder().sslSocketFactory(trust.sslSocketFactory(), trust.trustManager).build()
    val host = "localhost:${server.port}"
    val url = "https://$host"

    fun json(path: String, body: String, code: Int = 200) {
        routes[path] = { MockResponse().setResponseCode(code).setBody(body) }
    }

    /** Companies service, login (password "good") and a refusing licence panel. */
    fun netbo(): TestServer = apply {
        json("/companies/detailed", """{"server":{"url":"$host"},"data":{"name":"Demo Lda"}}""")
        routes["/v2/login"] = { r ->
            if (r.body.clone().readUtf8().contains("passwd=good")) MockResponse().setBody("""{"api_token":"T${seen.size}","user":{"id":4,"name":"Ana Sousa","login":"ana"}}""")
            else MockResponse().setResponseCode(401).setBody("""{"error":"Invalid login"}""")
        }
        json("/api/check", """{"valid":false,"message":"Sem licença."}""")
    }

    fun paths(): List<String> = seen.map { it.requestUrl!!.encodedPath }

    override fun close() = server.shutdown()
}

/** A licence store on a new file, with the java.util.prefs mirror emptied. */
fun freshKv(dir: File): PrefsLicenseKv {
    Preferences.userRoot().node("com/x64/guias/license").clear()
    return PrefsLicenseKv(File(dir, "license.properties"))
}

/** A view model as main builds it, once its licence check at start has answered. */
fun testVm(srv: TestServer, dir: File, kv: PrefsLicenseKv = freshKv(dir)) = AppViewModel(
    session = SessionStore(File(dir, "session.dat")),
    api = NetboApi(http = srv.client, companiesBase = srv.url),
    license = LicenseManager("${srv.url}/api/check", BuildInfo.LICENSE_PROGRAM, BuildInfo.LICENSE_ENFORCED, srv.client),
    updater = Updater("${srv.url}/manifest.json", srv.client),
    cache = LocalDb(File(dir, "cache.json")),
    openGuidesStore = OpenGuidesStore(dir),
    gate = LicenseGate(kv),
).also { runBlocking { it.startup.join() } }
