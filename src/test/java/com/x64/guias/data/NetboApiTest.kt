/*
 * NetboApi's parsing and error paths over an HTTPS MockWebServer.
 */
package com.x64.guias.data

import com.x64.guias.TestServer
import okhttp3.mockwebserver.MockResponse
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * TestServer is used without netbo, so only the routes a test registers answer and every other
 * path gets a 404.
 */
class NetboApiTest {
    private val srv = TestServer()

    @AfterEach fun close() = srv.close()

    /**
     * The preset company and token let data calls run without resolving a company or logging in.
     */
    private fun api() = NetboApi(http = srv.client, companiesBase = srv.url).apply { company = Company("demo", srv.host, "Demo"); token = "t" }

    /**
     * Both "not_found" and a blank server URL must throw. The scheme and trailing slash are
     * stripped from the URL, the input " x " is trimmed, and with no data.name the name falls back
     * to the db.
     */
    @Test fun `an unknown company, or one without a server, is not found, a server url is normalised`() {
        srv.json("/companies/detailed", """{"not_found":true}""")
        assertThrows<CompanyNotFoundException> { api().resolveCompany("x") }
        srv.json("/companies/detailed", """{"server":{"url":" "}}""")
        assertThrows<CompanyNotFoundException> { api().resolveCompany("x") }
        srv.json("/companies/detailed", """{"server":{"url":"https://h.example/"}}""")
        assertEquals(Company("x", "h.example", "x"), api().resolveCompany(" x "))
    }

    /**
     * A 401 on a data call expires the session, while a 401 on login means wrong credentials.
     */
    @Test fun `a 401 expires the session, or refuses a login, error pages and texts become messages`() {
        srv.json("/units/list", "", 401)
        assertThrows<SessionExpiredException> { api().units() }
        srv.json("/v2/login", """{"error":"x"}""", 401)
        assertThrows<InvalidLoginException> { api().login("ana", "p") }
        // An HTML page becomes a generic message with its status, and a JSON error text is passed
        // through. An error that shows a server path is replaced by a generic refusal, and a bare
        // JSON string gives the generic message with the code.
        val cases = listOf(
            Triple("<html>Bad gateway</html>", 502, "Erro do servidor NET-BO (502)."),
            Triple("""{"error":"Artigo bloqueado"}""", 400, "Artigo bloqueado"),
            Triple("""{"error":"duplicate key at /var/www/api.php"}""", 500, "O NET-BO recusou o pedido."),
            Triple("\"null value violates not-null constraint\"", 500, "Erro do servidor NET-BO (500)."),
        )
        for ((body, code, msg) in cases) {
            srv.json("/units/list", body, code)
            assertEquals(msg, assertThrows<NetboException> { api().units() }.message)
        }
    }

    /**
     * With pageSize 2, the offsets go 0 and then 2, and total_pages 2 stops after two requests.
     * The rows flagged deleted:1 and active:0 are dropped.
     */
    @Test fun `clients are read page by page and deleted or inactive ones dropped`() {
        srv.routes["/clients/list"] = { r ->
            if (r.requestUrl!!.queryParameter("offset") == "0") MockResponse().setBody("""{"results":[{"id":1,"name":"A"},{"id":2,"name":"B","deleted":1}],"metadata":{"page":1,"total_pages":2}}""")
            else MockResponse().setBody("""{"results":[{"id":3,"name":"C","active":0}],"metadata":{"page":2,"total_pages":2}}""")
        }
        assertEquals(listOf("A"), api().clients(pageSize = 2).map { it.name })
        assertEquals(listOf("0", "2"), srv.seen.map { it.requestUrl!!.queryParameter("offset") })
    }

    /**
     * With no sale_unit fields, the unit comes from unidade_id and unidade_name. The groups here
     * come as an array rather than an object keyed by id, and the colour "red" is expected to give
     * a null color.
     */
    @Test fun `catalogue rows flagged deleted, deprecated or not for sale are dropped`() {
        srv.json("/products/list", """[{"id":1,"name":"A","unidade_id":4,"unidade_name":"Quilo"},{"id":2,"deleted":1},{"id":3,"deprecated":1},{"id":4,"is_sale":0}]""")
        val p = api().products().single()
        assertEquals(4L to "Quilo", p.unitId to p.unitName)
        srv.json("/groups/list", """{"groups":[{"id":1,"name":"b","aux":"{\"button_bg_color\":\"red\"}"},{"id":2,"name":"A","deleted":1}]}""")
        val f = api().families().single()
        assertNull(f.color)
    }

    /**
     * The user's own list holds only a deleted store, so a second request with bypass_auth=true
     * supplies the result.
     */
    @Test fun `stores fall back to bypass_auth when the user has none of their own`() {
        srv.routes["/stores/list"] = { r ->
            MockResponse().setBody(if (r.requestUrl!!.queryParameter("bypass_auth") == "true") """[{"id":2,"name":"Loja"}]""" else """[{"id":1,"deleted":1}]""")
        }
        assertEquals(listOf(2L), api().stores().map { it.id })
    }

    /**
     * An AT_GT row wins over a fiscal GT. Failing that, a GT row without fiscal_type is skipped
     * for id 3, and a deleted AT_GT leaves none.
     */
    @Test fun `the transport document type is AT_GT, else a fiscal GT, else none`() {
        srv.json("/document_types/list", """[{"id":1,"abbrev":"GT","fiscal_type":1},{"id":2,"fo_id":"AT_GT"}]""")
        assertEquals(2L, api().transportDocType()?.id)
        srv.json("/document_types/list", """[{"id":1,"abbrev":"GT"},{"id":3,"abbrev":"GT","fiscal_type":1}]""")
        assertEquals(3L, api().transportDocType()?.id)
        srv.json("/document_types/list", """[{"id":2,"fo_id":"AT_GT","deleted":1}]""")
        assertNull(api().transportDocType())
    }
}
