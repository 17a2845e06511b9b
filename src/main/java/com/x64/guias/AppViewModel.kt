/*
 * Holds the app's state for the Compose screens and runs every job against its parts: the session,
 * the NET-BO API, the local cache, the open guides, the licence gate and the updater. The parts are
 * built for real by default (X64GUIAS_COMPANIES_URL, X64GUIAS_LICENSE_URL and X64GUIAS_UPDATE_URL
 * override the hosts) and are passed in by tests. Network work runs on the IO dispatcher through
 * authed; state is set on the main dispatcher. Construction restores a saved session and starts
 * the licence check, which decides whether the app may be used at all.
 */
package com.x64.guias

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.x64.guias.data.Client
import com.x64.guias.data.Company
import com.x64.guias.data.GuiaDetail
import com.x64.guias.data.GuiaSummary
import com.x64.guias.data.LicenseGate
import com.x64.guias.data.LicenseManager
import com.x64.guias.data.LicenseStatus
import com.x64.guias.data.LocalDb
import com.x64.guias.data.LoginResult
import com.x64.guias.data.NetboApi
import com.x64.guias.data.NewLine
import com.x64.guias.data.OpenGuidesStore
import com.x64.guias.data.PrefsLicenseKv
import com.x64.guias.data.Product
import com.x64.guias.data.SessionStore
import com.x64.guias.data.Updater
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(
    val session: SessionStore = SessionStore(),
    val api: NetboApi = System.getenv("X64GUIAS_COMPANIES_URL")?.let { NetboApi(companiesBase = it) } ?: NetboApi(),
    val license: LicenseManager = LicenseManager(
        System.getenv("X64GUIAS_LICENSE_URL") ?: BuildInfo.LICENSE_CHECK_URL,
        BuildInfo.LICENSE_PROGRAM, BuildInfo.LICENSE_ENFORCED,
    ),
    val updater: Updater = Updater(Updater.manifestUrl(System.getenv("X64GUIAS_UPDATE_URL") ?: BuildInfo.UPDATE_MANIFEST_URL)),
    val cache: LocalDb = LocalDb(),
    private val openGuidesStore: OpenGuidesStore = OpenGuidesStore(),
    private val gate: LicenseGate = LicenseGate(PrefsLicenseKv()),
) {
    val viewModelScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val deviceId: String = LicenseManager.deviceId()
    val versionName: String = BuildInfo.VERSION_NAME

    var screen by mutableStateOf(if (restoreSession()) Screen.NOVA_GUIA else Screen.LOGIN)
    var loginDb by mutableStateOf(session.db ?: BuildInfo.DEFAULT_COMPANY)
    var loginUser by mutableStateOf(session.user ?: "")
    var loginPass by mutableStateOf("")
    var loginError by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false)
    var message by mutableStateOf<String?>(null)   // erro ou aviso do ecrã atual
    var licenseStatus by mutableStateOf<LicenseStatus?>(null)
    var update by mutableStateOf(UpdateUi())

    // Catálogo em cache (cópia do LocalDb para as vistas).
    var clients by mutableStateOf(cache.clients())
    var families by mutableStateOf(cache.families())
    var products by mutableStateOf(cache.products())
    var units by mutableStateOf(cache.units())
    var stores by mutableStateOf(cache.stores())
    var lastSync by mutableStateOf(session.lastSync)
    var storeId by mutableStateOf(session.storeId)

    // Guias abertas e passos da nova guia.
    var guides by mutableStateOf<List<OpenGuide>>(emptyList())
    var activeId by mutableStateOf<String?>(null)
    var novaStep by mutableStateOf(NovaStep.CLIENTE)
    var saved by mutableStateOf<GuiaDetail?>(null)

    // Lista e detalhe de guias.
    var from by mutableStateOf(LocalDate.now().minusDays(30).toString())
    var to by mutableStateOf(LocalDate.now().toString())
    var guiaList by mutableStateOf<List<GuiaSummary>>(emptyList())
    var detail by mutableStateOf<GuiaDetail?>(null)

    val activeGuide: OpenGuide? get() = guides.firstOrNull { it.id == activeId }
    private val owner: String get() = "${session.db}/${session.user}"

    /** The check that runs at start; nothing else is shown until it has answered. */
    val startup: Job

    init {
        if (session.hasSession) loadGuides()
        startup = checkLicense()
    }

    /** Uma sessão guardada reabre a app com a empresa e o token restaurados. */
    private fun restoreSession(): Boolean {
        if (!session.hasSession) return false
        api.company = Company(session.db!!, session.serverUrl!!, session.companyName ?: session.db!!)
        api.token = session.token
        return true
    }

    suspend fun doLogin(db: String, user: String, pass: String): LoginResult = withContext(Dispatchers.IO) {
        val company = api.resolveCompany(db)
        val r = api.login(user, pass)
        // Outra empresa: a cache da anterior não serve.
        if (session.db != company.db) cache.clear()
        session.db = company.db
        session.serverUrl = company.serverUrl
        session.companyName = company.displayName
        session.user = user
        session.userName = r.userName
        session.token = r.apiToken
        session.password = pass
        r
    }

    fun login(): Job = viewModelScope.launch {
        loginError = null
        busy = true
        try {
            loginRaw(loginDb)
            loginPass = ""
            reloadCache()
            loadGuides()
            screen = Screen.NOVA_GUIA
            sync().join()
        } catch (e: Exception) {
            loginError = e.message ?: "Não foi possível entrar."
        } finally {
            busy = false
        }
    }

    fun logout() {
        session.clearSession()
        api.token = null
        guides = emptyList(); activeId = null; novaStep = NovaStep.CLIENTE
        screen = Screen.LOGIN
    }

    // --- catálogo ------------------------------------------------------------------------

    /** Runs a screen's NET-BO work with busy shown; a failure becomes the screen's message. */
    private fun work(failure: String, block: suspend () -> Unit): Job = viewModelScope.launch {
        busy = true
        try {
            block()
        } catch (e: Exception) {
            message = e.message ?: failure
        } finally {
            busy = false
        }
    }

    fun sync(): Job = work("Falhou a sincronização.") {
        message = null
        withContext(Dispatchers.IO) {
            val clients = authed { api.clients() }
            val families = authed { api.families() }
            val products = authed { api.products() }
            val units = authed { api.units() }
            val stores = authed { api.stores() }
            val docType = authed { api.transportDocType() }
            cache.replaceAll(clients, families, products, units, stores)
            session.docTypeId = docType?.id?.toString()
            // Sem loja escolhida (ou de outra empresa): fica a primeira.
            if (stores.none { it.id.toString() == session.storeId }) session.storeId = stores.firstOrNull()?.id?.toString()
            session.lastSync = SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date())
        }
        reloadCache()
    }

    private fun reloadCache() {
        clients = cache.clients(); families = cache.families(); products = cache.products()
        units = cache.units(); stores = cache.stores()
        lastSync = session.lastSync; storeId = session.storeId
    }

    fun chooseStore(id: Long) {
        session.storeId = id.toString()
        storeId = session.storeId
    }

    /** Abreviatura da unidade em cache; senão o nome que veio com o produto. */
    fun unitLabel(p: Product): String =
        units.firstOrNull { it.id == p.unitId }?.abbrev?.takeIf { it.isNotBlank() } ?: p.unitName

    // --- guias abertas ---------------------------------------------------------------------

    private fun loadGuides() {
        val snap = openGuidesStore.load(owner)
        guides = snap.guides
        activeId = snap.activeId ?: snap.guides.firstOrNull()?.id
        novaStep = if (activeId != null) NovaStep.ARTIGOS else NovaStep.CLIENTE
    }

    private fun setGuides(list: List<OpenGuide>, active: String?) {
        guides = list
        activeId = active
        openGuidesStore.save(owner, active, list)
    }

    fun newGuide() { message = null; novaStep = NovaStep.CLIENTE }

    fun selectGuide(id: String) {
        message = null
        setGuides(guides, id)
        novaStep = NovaStep.ARTIGOS
    }

    fun openGuide(client: Client) {
        val g = OpenGuide(UUID.randomUUID().toString(), client, session.storeId?.toLongOrNull(), emptyList())
        setGuides(guides + g, g.id)
        novaStep = NovaStep.ARTIGOS
    }

    private fun editItems(change: (List<CartItem>) -> List<CartItem>) {
        val g = activeGuide ?: return
        setGuides(guides.map { if (it.id == g.id) it.copy(items = change(it.items)) else it }, g.id)
    }

    fun addProduct(p: Product) {
        message = null
        editItems { items ->
            if (items.any { it.product.id == p.id }) items.map { if (it.product.id == p.id) it.copy(quantity = it.quantity + 1) else it }
            else items + CartItem(p, 1.0)
        }
    }

    fun addByCode(code: String): Boolean {
        val p = cache.findByCode(code)
        if (p == null) message = "Nenhum artigo com o código «${code.trim()}»." else addProduct(p)
        return p != null
    }

    /** Quantidade escrita pelo utilizador ("2,5" = 2.5); zero ou texto ilegível é recusado. */
    fun setQuantity(productId: Long, text: String): Boolean {
        val q = text.trim().replace(",", ".").toDoubleOrNull()
        if (q == null || q <= 0.0 || q.isNaN() || q.isInfinite()) {
            message = "Quantidade inválida: «$text»."
            return false
        }
        message = null
        editItems { items -> items.map { if (it.product.id == productId) it.copy(quantity = q) else it } }
        return true
    }

    fun removeItem(productId: Long) = editItems { items -> items.filterNot { it.product.id == productId } }

    fun saveGuide(): Job = work("Não foi possível gravar a guia.") {
        val g = activeGuide ?: return@work
        val store = g.storeId ?: session.storeId?.toLongOrNull()
        val docType = session.docTypeId?.toLongOrNull()
        message = when {
            g.items.isEmpty() -> "A guia não tem artigos."
            store == null -> "Escolha a loja de origem nas Definições."
            docType == null -> "Falta o tipo de documento de transporte. Sincronize nas Definições."
            else -> null
        }
        if (store == null || docType == null || message != null) return@work
        val now = Date()
        val date = SimpleDateFormat("yyyy-MM-dd").format(now)
        val hour = SimpleDateFormat("HH:mm:ss").format(now)
        saved = withContext(Dispatchers.IO) {
            val id = authed { api.createDraftGuia(g.client.foId, store, docType, date, hour) }
            val lines = g.items.map { authed { api.addLine(id, NewLine(it.product.id, it.quantity, it.product.name)) } }
            GuiaDetail(id, null, 1, date, hour.take(5), g.client.foId, g.client.name, store, lines)
        }
        val rest = guides.filterNot { it.id == g.id }
        setGuides(rest, rest.firstOrNull()?.id)
        novaStep = NovaStep.GRAVADA
    }

    // --- guias no NET-BO -------------------------------------------------------------------

    fun loadGuias(): Job = work("Não foi possível obter as guias.") {
        message = null
        val ok = runCatching { LocalDate.parse(from.trim()); LocalDate.parse(to.trim()) }.isSuccess
        if (!ok) { message = "Datas inválidas: use o formato AAAA-MM-DD."; return@work }
        guiaList = withContext(Dispatchers.IO) { authed { api.guias(from.trim(), to.trim()) } }
    }

    fun openGuia(id: Long): Job = work("Não foi possível abrir a guia.") {
        message = null
        detail = withContext(Dispatchers.IO) { authed { api.guia(id) } }
        screen = Screen.GUIA_DETALHE
    }

    // --- licença e atualizações ------------------------------------------------------------

    fun checkLicense(): Job = viewModelScope.launch {
        val st = withContext(Dispatchers.IO) { gate.evaluate(checkLicenseRaw()) }
        licenseStatus = st
        if (!st.allowsUse(license.enforced)) screen = Screen.BLOQUEADO
        else if (screen == Screen.BLOQUEADO) screen = if (session.hasSession) Screen.NOVA_GUIA else Screen.LOGIN
    }

    fun checkUpdates(): Job = viewModelScope.launch {
        update = UpdateUi(checking = true)
        update = try {
            val info = withContext(Dispatchers.IO) { checkUpdateInfo() }
            if (info.versionCode > BuildInfo.VERSION_CODE) UpdateUi(info = info)
            else UpdateUi(message = "A aplicação está atualizada.")
        } catch (e: Exception) {
            UpdateUi(message = e.message ?: "Não foi possível verificar atualizações.")
        }
    }

    fun installUpdate(): Job = viewModelScope.launch {
        val info = update.info ?: return@launch
        update = UpdateUi(info = info, progress = 0f)
        update = try {
            val file = withContext(Dispatchers.IO) { downloadUpdate(info) }
            if (withContext(Dispatchers.IO) { Updater.launchInstaller(file) }) UpdateUi(message = "A abrir o instalador da versão ${info.versionName}…")
            else UpdateUi(info = info, message = "Atualização verificada e guardada em ${file.absolutePath}. Instale-a a partir daí.")
        } catch (e: Exception) {
            UpdateUi(info = info, message = e.message ?: "Falhou a transferência.")
        }
    }
}
