/*
 * One test per job, through AppViewModel as main builds it, against an HTTPS MockWebServer.
 */
package com.x64.guias

import com.x64.guias.data.InvalidLoginException
import com.x64.guias.data.LicenseGate
import com.x64.guias.data.LicenseState
import com.x64.guias.data.LocalDb
import com.x64.guias.data.Platform
import com.x64.guias.data.SessionStore
import java.io.File
import java.security.MessageDigest
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Every test builds its view model with testVm against one TestServer that netbo has already
 * loaded with the company lookup, a login that accepts only the password "good", and a licence
 * check that says no. Catalogue routes are added per test, and a test that skips them gets 404s
 * for those paths.
 */
class AppViewModelTest {
    /**
     * JUnit gives each test a new folder. session.dat, cache.json, the open guides and the licence
     * file are all kept there, so a second testVm on the same folder reads what the first one
     * saved.
     */
    @TempDir lateinit var dir: File
    private val srv = TestServer().netbo()

    @AfterEach fun close() = srv.close()

    /**
     * The second client carries deleted:1 and is expected to be dropped, which leaves a single
     * client. Product 102 has no sale_unit fields and only unidade_name. The single store and the
     * AT_GT document type become the session defaults "5" and "9".
     */
    private fun TestServer.catalog() = apply {
        json("/clients/list", """{"results":[{"id":1,"fo_id":"C1","name":"Café Central","ncontrib":"501","localidade":"Braga"},
            {"id":2,"fo_id":"C2","name":"Zé","deleted":1}],"metadata":{"page":1,"total_pages":1}}""")
        json("/groups/list", """{"groups":{"10":{"id":10,"name":"Bebidas","aux":"{\"button_bg_color\":\"#1E88E5\"}"}}}""")
        json("/products/list", """[{"id":101,"fo_id":"A101","name":"Água","family_id":10,"family_name":"Bebidas","sale_unit_id":2,
            "sale_unit_name":"Litro","barcode":"560"},{"id":102,"fo_id":"A102","name":"Arroz","unidade_name":"Quilo"}]""")
        json("/units/list", """[{"id":2,"name":"Litro","abrev":"L"}]""")
        json("/stores/list", """[{"id":5,"fo_id":"L1","name":"Armazém"}]""")
        json("/document_types/list", """[{"id":9,"fo_id":"AT_GT","abbrev":"GT","name":"Guia"}]""")
    }

    /**
     * The spaces around the fields check that login trims them. join waits for the login job so
     * callers see its result. When catalog routes are registered first, the clients are filled
     * right after this returns, so the login is expected to load the catalogue as well.
     */
    private fun loggedIn(): AppViewModel = testVm(srv, dir).also { vm ->
        runBlocking {
            vm.loginDb = " demo "; vm.loginUser = " ana "; vm.loginPass = "good"
            vm.login().join()
        }
    }

    /**
     * The first view model on an empty folder has no session and starts on LOGIN. Each login token
     * is "T" plus the number of requests seen so far, so tokens differ between logins, and equal
     * tokens show that the restarted view model reused the saved one without logging in again.
     */
    @Test fun `start shows LOGIN, or opens straight in with the saved session restored`() {
        assertEquals(Screen.LOGIN, testVm(srv, dir).screen)
        val vm = loggedIn()
        val again = testVm(srv, dir)
        assertEquals(Screen.NOVA_GUIA, again.screen)
        assertEquals(srv.host, again.api.company?.serverUrl)
        assertNotNull(again.api.token)
        assertEquals(vm.api.token, again.api.token)
    }

    /**
     * A bad password gets a 401 from /v2/login. The test expects that to become
     * InvalidLoginException, whose message is shown as loginError.
     */
    @Test fun `login saves the session fields, a wrong password or no company sets loginError`() {
        val vm = testVm(srv, dir)
        runBlocking { vm.loginDb = "demo"; vm.loginUser = "ana"; vm.loginPass = "bad"; vm.login().join() }
        assertEquals(Screen.LOGIN, vm.screen)
        assertEquals(InvalidLoginException().message, vm.loginError)
        vm.loginPass = "good"
        runBlocking { vm.login().join() }
        assertEquals(Screen.NOVA_GUIA, vm.screen)
        assertNull(vm.loginError)
        // A new SessionStore reads the file back, so this checks what was written to disk, not
        // what is held in memory. The server URL is the bare host that /companies/detailed
        // returned.
        val s = SessionStore(File(dir, "session.dat"))
        assertEquals(listOf("demo", srv.host, "Demo Lda", "ana", "Ana Sousa", vm.api.token, "good"),
            listOf(s.db, s.serverUrl, s.companyName, s.user, s.userName, s.token, s.password))
        // A blank company is expected to be refused with its own message.
        vm.loginDb = " "
        runBlocking { vm.login().join() }
        assertEquals("Indique a empresa", vm.loginError)
    }

    /**
     * /units/list fails once with 401 and then answers. The sync is expected to log in again with
     * the saved password and repeat the call, so /v2/login is counted twice: once in loggedIn and
     * once for the retry.
     */
    @Test fun `an expired token re-logs in once and repeats the call, a refused re-login goes back to LOGIN`() {
        val vm = loggedIn()
        srv.catalog()
        var calls = 0
        srv.routes["/units/list"] = { if (calls++ == 0) MockResponse().setResponseCode(401) else MockResponse().setBody("""[{"id":2,"name":"Litro","abrev":"L"}]""") }
        runBlocking { vm.sync().join() }
        assertEquals(listOf("L"), vm.units.map { it.abbrev })
        assertEquals(2, srv.paths().count { it == "/v2/login" })
        // /clients/list now always answers 401, and the re-login fails too because the stored
        // password was changed to "bad". The view model is expected to drop the token and go back
        // to LOGIN with the expiry message.
        srv.json("/clients/list", "", 401)
        vm.session.password = "bad"
        runBlocking { vm.sync().join() }
        assertEquals(Screen.LOGIN, vm.screen)
        assertEquals("A sessão expirou. Entre novamente.", vm.loginError)
        assertNull(vm.api.token)
    }

    @Test fun `sync fills the cache that a new LocalDb reads back, a login to another company clears it`() {
        srv.catalog()
        val vm = loggedIn()
        assertEquals(listOf("Café Central"), vm.clients.map { it.name })
        assertEquals("9", vm.session.docTypeId)
        assertEquals("5", vm.session.storeId)
        assertNotNull(vm.lastSync)
        // A new LocalDb on the same file reads back the products and stores that the sync wrote.
        val back = LocalDb(File(dir, "cache.json"))
        assertEquals(vm.products, back.products())
        assertEquals(vm.stores, back.stores())
        // With the clients route gone, the sync after this login gets a 404, so a message is
        // expected. Logging in to db "outra" must still leave the cache file empty.
        srv.routes.remove("/clients/list")
        vm.loginDb = "outra"; vm.loginPass = "good"
        runBlocking { vm.login().join() }
        assertNotNull(vm.message)
        assertTrue(LocalDb(File(dir, "cache.json")).products().isEmpty())
    }

    /**
     * The store of the guide comes from the session default, 5. The code " 560 " is trimmed and
     * matches product 101's barcode. "2,5" is read with a comma as 2.5, while "0" and "abc" are
     * refused and leave 2.5 in place. Product 102 gets the default 1.0.
     */
    @Test fun `a picked client opens a guide, articles come by code, with typed quantities and cached units`() {
        srv.catalog()
        val vm = loggedIn()
        vm.openGuide(vm.clients.single())
        assertEquals(NovaStep.ARTIGOS, vm.novaStep)
        assertEquals(5L, vm.activeGuide!!.storeId)
        assertTrue(vm.addByCode(" 560 "))
        assertFalse(vm.addByCode("nada"))
        assertNotNull(vm.message)
        vm.addProduct(vm.products.first { it.id == 102L })
        assertTrue(vm.setQuantity(101, "2,5"))
        assertFalse(vm.setQuantity(101, "0"))
        assertFalse(vm.setQuantity(101, "abc"))
        assertEquals(listOf(2.5, 1.0), vm.activeGuide!!.items.map { it.quantity })
        // Product 101's sale_unit_id 2 is matched to the cached unit's abbreviation "L". Product
        // 102 has no unit id, so its label falls back to unidade_name.
        assertEquals(listOf("L", "Quilo"), vm.activeGuide!!.items.map { vm.unitLabel(it.product) })
        vm.removeItem(102)
        assertEquals(listOf(101L), vm.activeGuide!!.items.map { it.product.id })
    }

    /**
     * Opening the same client a second time makes a second guide, so two are saved. The restarted
     * view model must restore both guides and the active id from the folder.
     */
    @Test fun `open guides are saved on every change and come back after a restart`() {
        srv.catalog()
        val vm = loggedIn()
        vm.openGuide(vm.clients.single())
        vm.addByCode("560")
        vm.setQuantity(101, "1,25")
        vm.openGuide(vm.clients.single())
        val again = testVm(srv, dir)
        assertEquals(vm.guides, again.guides)
        assertEquals(vm.activeId, again.activeId)
        assertEquals(2, again.guides.size)
    }

    /**
     * An empty guide is refused with a message before anything is sent.
     */
    @Test fun `saving sends the draft header and one line per item, then drops the open guide`() {
        srv.catalog()
        val vm = loggedIn()
        vm.openGuide(vm.clients.single())
        runBlocking { vm.saveGuide().join() }
        assertEquals("A guia não tem artigos.", vm.message)
        srv.json("/movements/create", """{"headers":{"id":77}}""")
        // The fake line endpoint echoes the JSON line from the "line" query parameter, adding a
        // row_id and a unit name, so the saved lines come from these answers.
        srv.routes["/movements/line"] = { r ->
            val l = JSONObject(r.requestUrl!!.queryParameter("line")!!)
            MockResponse().setBody(JSONObject().put("line", l.put("row_id", 1).put("unidade_name", "Litro")).toString())
        }
        vm.addByCode("560"); vm.setQuantity(101, "2,5")
        runBlocking { vm.saveGuide().join() }
        assertEquals(NovaStep.GRAVADA, vm.novaStep)
        assertTrue(vm.guides.isEmpty())
        assertEquals(77L, vm.saved!!.id)
        assertEquals(listOf("Água" to 2.5), vm.saved!!.lines.map { it.name to it.quantity })
        // The regex takes the span from the first "{" to the last "}" of the request body, which
        // pulls the header JSON out of the text around it.
        val head = JSONObject(Regex("\\{.*\\}").find(srv.seen.first { it.path!!.startsWith("/movements/create") }.body.readUtf8())!!.value)
        assertEquals(listOf("C1", 5, 9, 1), listOf(head["client_fo_id"], head["origin_store"], head["document_type_id"], head["draft"]))
    }

    /**
     * The default start date is 30 days before today. The server sends the guides oldest first,
     * and the expected order is 2 then 1, which is newest first. The "08:00" hour without seconds
     * must also be accepted.
     */
    @Test fun `the guides list is newest first for the range, and a row opens its detail with lines`() {
        val vm = loggedIn()
        assertEquals(LocalDate.now().minusDays(30).toString(), vm.from)
        srv.json("/movements/list", """{"transport_documents":[{"id":1,"date":"2026-06-01","hour":"09:00:00","fo_doc_number":"GT 1"},
            {"id":2,"date":"2026-06-03","hour":"08:00","draft":1,"client_name":"B"}]}""")
        srv.json("/movements/detailed", """{"headers":{"id":2,"draft":1,"date":"2026-06-03","hour":"08:00:00","client_name":"B"},
            "details":[{"row_id":1,"article_id":101,"product_name":"Água","quantity":2.5,"unidade_name":"L"},{"row_id":2,"deleted":1}]}""")
        vm.from = "2026-06-01"; vm.to = "2026-06-30"
        runBlocking { vm.loadGuias().join() }
        assertEquals(listOf(2L, 1L), vm.guiaList.map { it.id })
        assertEquals("2026-06-30", srv.seen.last { it.path!!.startsWith("/movements/list") }.requestUrl!!.queryParameter("date_to"))
        // The detail is expected to skip row 2, which is flagged deleted.
        runBlocking { vm.openGuia(2).join() }
        assertEquals(Screen.GUIA_DETALHE, vm.screen)
        assertEquals(listOf("Água"), vm.detail!!.lines.map { it.name })
        // A date written as dd/MM/yyyy is not ISO, so loadGuias is expected to set a message.
        vm.to = "30/06/2026"
        runBlocking { vm.loadGuias().join() }
        assertNotNull(vm.message)
    }

    /**
     * Logout must clear the token and password in session.dat but keep the db and the chosen
     * store, saved as the text "7".
     */
    @Test fun `settings keep the chosen store, Terminar sessão drops token and password and shows LOGIN`() {
        val vm = loggedIn()
        vm.chooseStore(7)
        vm.logout()
        assertEquals(Screen.LOGIN, vm.screen)
        assertNull(vm.api.token)
        val s = SessionStore(File(dir, "session.dat"))
        assertEquals(listOf(null, null, "demo", "7"), listOf(s.token, s.password, s.db, s.storeId))
    }

    /**
     * The refusing check from netbo gives TRIAL on a fresh licence store, and the screen stays
     * LOGIN.
     */
    @Test fun `a refusing panel gives the trial on a fresh store and BLOQUEADO 31 days after the first run`() {
        val vm = testVm(srv, dir)
        assertEquals(LicenseState.TRIAL, vm.licenseStatus!!.state)
        assertEquals(Screen.LOGIN, vm.screen)
        val old = File(dir, "old").apply { mkdirs() }
        // Setting the first run 31 days back in a separate folder ends the trial, which
        // LicenseTest shows starts at 30 days, so the view model opens on BLOQUEADO.
        val kv = freshKv(old).apply { putLong(LicenseGate.K_FIRST_RUN, System.currentTimeMillis() - 31 * LicenseGate.DAY_MS) }
        val blocked = testVm(srv, old, kv)
        assertEquals(Screen.BLOQUEADO, blocked.screen)
        assertEquals(LicenseState.BLOCKED, blocked.licenseStatus!!.state)
    }

    /**
     * The digest is the lowercase hex SHA-256 of the bytes that the server returns for /setup.exe.
     */
    @Test fun `a newer version is offered and its verified file kept, a wrong digest is refused and deleted`() {
        val bytes = ByteArray(100_000) { (it % 7).toByte() }
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        srv.routes["/setup.exe"] = { MockResponse().setBody(okio.Buffer().write(bytes)) }
        fun manifest(code: Int, digest: String) =
            srv.json("/manifest.json", """{"versionCode":$code,"versionName":"1.0.1","url":"${srv.url}/setup.exe","notes":"n","sha256":"$digest"}""")
        val vm = testVm(srv, dir)
        // Version code 1 is expected not to count as newer.
        manifest(1, sha)
        runBlocking { vm.checkUpdates().join() }
        assertEquals(UpdateUi(message = "A aplicação está atualizada."), vm.update)
        manifest(2, sha)
        runBlocking { vm.checkUpdates().join(); vm.installUpdate().join() }
        // The update is written under Platform.dataDir, not the test folder, and the file name is
        // built from versionName.
        val file = File(Platform.dataDir, "updates/acme-guias-1.0.1-setup.exe")
        assertTrue(file.isFile)
        assertTrue(vm.update.message!!.contains(file.absolutePath))
        // This third round expects the download to be refused: the file is deleted and the message
        // names SHA-256.
        manifest(2, "0".repeat(64))
        runBlocking { vm.checkUpdates().join(); vm.installUpdate().join() }
        assertFalse(file.exists())
        assertTrue(vm.update.message!!.contains("SHA-256"))
    }
}
