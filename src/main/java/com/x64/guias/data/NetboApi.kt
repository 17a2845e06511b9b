/*
 * Wraps the NET-BO backoffice HTTP API used by the app. A typed company name is first resolved to
 * its server through the companies service. A login then stores a bearer token, and every later
 * call is built by apiUrl with the company's db parameter and sent through execJson with that
 * token. The instance keeps two mutable fields, company and token, so resolveCompany must run
 * before login or any apiUrl call, and login or refreshToken must run before authenticated
 * requests. Read methods turn loosely shaped JSON into app models and drop rows flagged deleted,
 * cancelled or inactive, while write methods create draft transport guides and their lines.
 */
package com.x64.guias.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Funções seguras de leitura de um JSONObject: usam `has()` antes de `optXXX()`
 * para que um campo AUSENTE devolva null em vez de `fallback`.
 */

/** Extrai a mensagem de erro de uma resposta do NET-BO. Se a mensagem for
 *  demasiado longa ou contiver um rasto (" at /"), substitui por uma frase
 *  breve e legível. */
fun errorMessage(o: JSONObject): String? = with(o) {
    if (!has("error") || isNull("error")) return null
    val e = opt("error")
    if (e is Boolean && !e) return null
    val m = optString("message").ifBlank { optString("msg").ifBlank { e.toString() } }
    return if (m.length > 200 || m.contains(" at /")) "O NET-BO recusou o pedido." else m
}

fun optLongOrNull(o: JSONObject, k: String): Long? = with(o) {
    if (!has(k) || isNull(k)) return null
    return when (val v = opt(k)) { is Number -> v.toLong(); is String -> v.trim().toLongOrNull(); else -> null }
}
fun optDoubleOrNull(o: JSONObject, k: String): Double? = with(o) {
    if (!has(k) || isNull(k)) return null
    return when (val v = opt(k)) {
        is Number -> v.toDouble()
        is String -> v.trim().replace(",", ".").toDoubleOrNull()
        else -> null
    }
}
fun optStringOrNull(o: JSONObject, k: String): String? = with(o) {
    if (!has(k) || isNull(k)) return null
    return optString(k).takeIf { it.isNotBlank() }
}
fun optStringOrEmpty(o: JSONObject, k: String): String = optStringOrNull(o, k) ?: ""

/**
 * Acesso à API REST do NET-BO. É o "repositório" da app:
 * fala com o backoffice da empresa em [Company.serverUrl] e de forma genérica com
 * qualquer tenant. Todos os métodos são bloqueantes — chama-os de dentro de
 * `withContext(Dispatchers.IO)` na camada de apresentação.
 *
 * Multi-empresa: o "tenant" é a base de dados da empresa, identificada pelo `db`
 * enviado como parâmetro em todas as chamadas e resolvida a partir do nome
 * introduzido (ver [resolveCompany]).
 */
class NetboApi(
    private val http: OkHttpClient = defaultClient(),
    private val companiesBase: String = "https://companies.api.net-bo.com",
) {
    /** Empresa ativa; definida por [resolveCompany] antes do primeiro contacto com o ERP. */
    var company: Company? = null

    /** Token de API após o login; usado nas chamadas autenticadas. */
    var token: String? = null

    /**
     * Resolve o servidor da empresa a partir do nome da base [db].
     * @throws CompanyNotFoundException se a base não for encontrada (ou não tiver servidor).
     */
    fun resolveCompany(db: String): Company {
        // Trimming before the empty check means input made only of spaces is rejected, and the
        // trimmed value is both the one sent and the one stored as db.
        val dbTrim = db.trim()
        if (dbTrim.isEmpty()) throw IllegalArgumentException("Indique a empresa")
        // Built directly rather than through apiUrl, because no company is set yet. The name goes
        // in as an encoded query parameter, so spaces or symbols in it cannot break the URL.
        val url = "$companiesBase/companies/detailed".toHttpUrl().newBuilder()
            .addQueryParameter("company", dbTrim).build()
        // Sent without a token, since none exists at this point. An array, string or JSON null
        // body is reported as an unexpected reply, not as an unknown company.
        val json = execJson(Request.Builder().url(url).get().build(), authenticated = false) as? JSONObject
            ?: throw NetboException("Resposta inesperada do NET-BO.")
        // Either an explicit not_found flag or any non-null error field means an unknown company;
        // an error key holding JSON null is ignored, so {"error": null, ...} still proceeds.
        if (json.optBoolean("not_found", false) ||
            (json.has("error") && !json.isNull("error"))) {
            throw CompanyNotFoundException(dbTrim)
        }
        // A missing server object or url gives an empty string, which the next line turns into
        // CompanyNotFoundException.
        val serverUrl = json.optJSONObject("server")?.optString("url").orEmpty()
        if (serverUrl.isBlank()) throw CompanyNotFoundException(dbTrim)
        val data = json.optJSONObject("data")
        // The display name falls back to the trimmed db when data or its name is absent or blank;
        // for example, input " acme " with no data.name yields the name "acme".
        val name = (data?.optString("name").orEmpty()).ifBlank { dbTrim }
        // Setting company here is the side effect that apiUrl and every later call depend on.
        return Company(db = dbTrim, serverUrl = normalizeServer(serverUrl), displayName = name).also { company = it }
    }

    /**
     * Autentica o utilizador na empresa ativa e guarda o token de sessão.
     * @throws InvalidLoginException se o utilizador ou a password estiverem errados.
     */
    fun login(user: String, password: String): LoginResult {
        // Fails before any network call when resolveCompany has not run.
        company ?: throw NetboException("Empresa não definida.")
        // Only the login is trimmed; the password is sent exactly as typed, so leading or trailing
        // spaces in it are kept.
        val body = FormBody.Builder()
            .add("login", user.trim())
            .add("passwd", password)
            .build()
        val req = Request.Builder().url(apiUrl("/v2/login")).post(body).build()
        // Sent unauthenticated so that a token left over from an earlier session is never attached
        // to a login attempt.
        val json = try {
            execJson(req, authenticated = false) as? JSONObject
        } catch (e: SessionExpiredException) {
            throw InvalidLoginException()
        } catch (e: NetworkException) {
            throw e
        } catch (e: NetboException) {
            // Mensagens do servidor sobre credenciais passam a InvalidLoginException.
            val msg = e.message.orEmpty().lowercase()
            if (msg.contains("invalid") || msg.contains("password") || msg.contains("user")) {
                throw InvalidLoginException()
            }
            throw e
        }
        // A null result (a non-object or JSON null body) gives a blank token and so an invalid
        // login.
        val t = json?.optString("api_token").orEmpty()
        // A non-null error field rejects the login even when a token also came back.
        if (t.isBlank() || (json != null && json.has("error") && !json.isNull("error"))) {
            throw InvalidLoginException()
        }
        // The token is stored only after every check has passed, so a failed login leaves the
        // previous token in place.
        val u = json?.optJSONObject("user")
        token = t
        // userId is null when the user object or its id is absent; name and login fall back to the
        // trimmed login that was typed.
        return LoginResult(
            apiToken = t,
            userId = u?.let { o -> optLongOrNull(o, "id") },
            userName = u?.optString("name").orEmpty().ifBlank { user.trim() },
            userLogin = u?.optString("login").orEmpty().ifBlank { user.trim() },
        )
    }

    /** Pede um novo token de sessão (refresco de sessão). Devolve o novo token ou `null`. */
    fun refreshToken(): String? {
        // Errors caught as NetboException yield null instead of propagating, and the token field
        // is replaced only when a non-blank token arrives.
        return try {
            // Authenticated with the current token; the empty form body only makes the request a
            // POST.
            val j = execJson(
                Request.Builder().url(apiUrl("/refresh_api_token")).post(FormBody.Builder().build()).build(),
            ) as? JSONObject
            val t = j?.optString("api_token").orEmpty()
            if (t.isBlank()) null else t.also { token = it }
        } catch (e: NetboException) {
            null
        }
    }

    /** Todos os clientes ativos e não apagados, com paginação automática. */
    fun clients(pageSize: Int = 200): List<Client> {
        val out = mutableListOf<Client>()
        var offset = 0
        // Fetches pages of pageSize rows until the exit test further down stops the loop.
        while (true) {
            val json = get(
                "/clients/list",
                "limit" to pageSize.toString(),
                "offset" to offset.toString(),
                "sort_by" to "name",
                "sort_dir" to "asc",
            )
            // The endpoint may answer with a bare array or with an object holding results; any
            // other shape is treated as an empty page.
            val arr: JSONArray = when (json) {
                is JSONArray -> json
                is JSONObject -> json.optJSONArray("results") ?: JSONArray()
                else -> JSONArray()
            }
            for (i in 0 until arr.length()) {
                val c = arr.getJSONObject(i)
                // deleted defaults to 0 and active to 1, so clients that lack these fields are
                // kept; only an explicit deleted≠0 or active=0 drops a client.
                if (c.optInt("deleted", 0) != 0 || c.optInt("active", 1) == 0) continue
                out.add(
                    Client(
                        id = c.optLong("id"),
                        foId = optStringOrEmpty(c, "fo_id"),
                        name = optStringOrEmpty(c, "name"),
                        nif = optStringOrEmpty(c, "ncontrib"),
                        pricesTableId = optLongOrNull(c, "prices_table_id"),
                        locality = optStringOrEmpty(c, "localidade"),
                    ),
                )
            }
            // metadata exists only on object replies; when it is absent, the defaults of page 1 of
            // 1 end the loop after this page.
            val meta = (json as? JSONObject)?.optJSONObject("metadata")
            val totalPages = meta?.optInt("total_pages", 1) ?: 1
            val page = meta?.optInt("page", 1) ?: 1
            // Stops on a bare array (no paging), a short page, or the last page. For example, with
            // pageSize 200 and 450 rows, offsets 0, 200 and 400 are read, and the 50-row page ends
            // the loop. The short-page test counts raw rows, so filtered clients do not end it
            // early.
            if (json is JSONArray || arr.length() < pageSize || page >= totalPages) break
            offset += pageSize
        }
        return out
    }

    /** Famílias de produtos (com cor opcional), ordenadas por nome. */
    fun families(): List<Family> {
        // Any non-object reply gives an empty list.
        val json = get("/groups/list") as? JSONObject ?: return emptyList()
        // groups may be an object keyed by id or an array; any other shape yields no families.
        val groups = json.opt("groups")
        val list = mutableListOf<JSONObject>()
        if (groups is JSONObject) {
            groups.keys().forEach { k -> groups.optJSONObject(k)?.let { list.add(it) } }
        } else if (groups is JSONArray) {
            for (i in 0 until groups.length()) {
                groups.optJSONObject(i)?.let { list.add(it) }
            }
        }
        // Deleted groups are dropped, and the final sort ignores case, so the key order of an
        // object-shaped groups value does not matter.
        return list
            .filter { it.optInt("deleted", 0) == 0 }
            .map { g ->
                val hex = runCatching { JSONObject(g.optString("aux", "{}")).optString("button_bg_color") }.getOrNull()
                Family(
                    id = g.optLong("id"),
                    name = optStringOrEmpty(g, "name"),
                    color = hex?.takeIf { it.startsWith("#") },
                )
            }
            .sortedBy { it.name.lowercase() }
    }

    /** Produtos à venda, ativos e não apagados. */
    fun products(): List<Product> {
        // This endpoint is read only as a bare array; any other shape gives an empty list.
        val arr = get("/products/list") as? JSONArray ?: return emptyList()
        val out = mutableListOf<Product>()
        for (i in 0 until arr.length()) {
            val p = arr.getJSONObject(i)
            // deleted and deprecated default to 0 and is_sale defaults to 1, so only explicit
            // flags exclude a product.
            if (p.optInt("deleted", 0) != 0 || p.optInt("deprecated", 0) != 0 || p.optInt("is_sale", 1) == 0) continue
            // Unit id and name fall back to the unidade_* keys when the sale_unit_* keys are
            // missing or blank.
            out.add(
                Product(
                    id = p.optLong("id"),
                    foId = optStringOrEmpty(p, "fo_id"),
                    name = optStringOrEmpty(p, "name"),
                    familyId = optLongOrNull(p, "family_id"),
                    familyName = optStringOrEmpty(p, "family_name"),
                    subfamilyName = optStringOrEmpty(p, "subfamily_name"),
                    unitId = optLongOrNull(p, "sale_unit_id") ?: optLongOrNull(p, "unidade_id"),
                    unitName = optStringOrEmpty(p, "sale_unit_name").ifBlank { optStringOrEmpty(p, "unidade_name") },
                    barcode = optStringOrEmpty(p, "barcode"),
                ),
            )
        }
        // Sorted by family name, then product name, ignoring case; products with an empty family
        // name come first.
        return out.sortedWith(compareBy({ it.familyName.lowercase() }, { it.name.lowercase() }))
    }

    /** Unidades de medida não apagadas. */
    fun units(): List<UnitOfMeasure> {
        val arr = get("/units/list") as? JSONArray ?: return emptyList()
        return (0 until arr.length())
            .map { arr.getJSONObject(it) }
            .filter { it.optInt("deleted", 0) == 0 }
            .map { UnitOfMeasure(it.optLong("id"), optStringOrEmpty(it, "name"), optStringOrEmpty(it, "abrev")) }
    }

    /** Lojas/armazéns não apagados. Usa `bypass_auth` se a listagem normal vier vazia. */
    fun stores(): List<Store> {
        // The first request uses the normal listing. bypass_auth=true is sent only when that
        // listing, after removing deleted stores, is empty.
        val mine = storesParse(get("/stores/list"))
        return if (mine.isNotEmpty()) mine else storesParse(get("/stores/list", "bypass_auth" to "true"))
    }

    /**
     * Tipo de documento de transporte não apagado. Preferência: `AT_GT` e,
     * no fallback por `abbrev`/`fiscal_type`, abreviatura `GT` com `fiscal_type = 1`.
     * Devolve `null` se não existir nenhum GT disponível.
     */
    fun transportDocType(): DocType? {
        val arr = get("/document_types/list") as? JSONArray ?: return null
        val all = (0 until arr.length())
            .map { arr.getJSONObject(it) }
            .filter { it.optInt("deleted", 0) == 0 }
        // AT_GT wins wherever it appears. Otherwise the first GT abbreviation with fiscal_type 1
        // is taken, and since optInt defaults to 0, a missing fiscal_type never matches.
        val pick = all.firstOrNull { it.optString("fo_id") == "AT_GT" }
            ?: all.firstOrNull { it.optString("abbrev") == "GT" && it.optInt("fiscal_type") == 1 }
            ?: return null
        return DocType(
            id = pick.optLong("id"),
            foId = optStringOrEmpty(pick, "fo_id"),
            abbrev = optStringOrEmpty(pick, "abbrev"),
            name = optStringOrEmpty(pick, "name"),
        )
    }

    // -----------------------------------------------------------------------
    // Guias (movements / transport_documents)
    // -----------------------------------------------------------------------

    /** Guias (rascunhos e definitivas, sem as anuladas) no intervalo de datas, mais recentes primeiro. */
    fun guias(dateFrom: String, dateTo: String): List<GuiaSummary> {
        // show_drafts=1 includes drafts in the list; the date strings are passed through
        // unchecked.
        val json = get(
            "/movements/list",
            "type" to TYPE_GT,
            "date_from" to dateFrom,
            "date_to" to dateTo,
            "show_drafts" to "1",
        )
        // The rows sit under the TYPE_GT key of an object reply or form a bare array; any other
        // shape gives no rows.
        val arr: JSONArray = (json as? JSONObject)?.optJSONArray(TYPE_GT) ?: (json as? JSONArray) ?: JSONArray()
        // Sorting compares date, hour and id in descending order; date and hour compare as
        // strings, so the order is chronological only for fixed-width formats.
        return (0 until arr.length())
            .map { arr.getJSONObject(it) }
            .filter { it.optInt("cancelled", 0) == 0 }
            .map {
                // The hour is cut to five characters, so "14:30:15" becomes "14:30".
                GuiaSummary(
                    id = it.optLong("id"),
                    number = optStringOrNull(it, "fo_doc_number"),
                    draft = it.optInt("draft", 0),
                    date = optStringOrEmpty(it, "date"),
                    hour = optStringOrEmpty(it, "hour").take(5),
                    clientName = optStringOrEmpty(it, "client_name"),
                    clientFoId = optStringOrEmpty(it, "client_fo_id"),
                    originStoreName = optStringOrNull(it, "origin_store_name"),
                    atCode = optStringOrNull(it, "at_code"),
                )
            }
            .sortedWith(compareByDescending<GuiaSummary> { it.date }.thenByDescending { it.hour }.thenByDescending { it.id })
    }

    /** Uma guia com o respetivo cabeçalho e linhas não apagadas. */
    fun guia(id: Long): GuiaDetail {
        // A non-object reply and a reply without headers both report the guide as not found.
        val json = get("/movements/detailed", "type" to TYPE_GT, "id" to id.toString()) as? JSONObject
            ?: throw NetboException("Guia não encontrada.")
        val h = json.optJSONObject("headers") ?: throw NetboException("Guia não encontrada.")
        // A missing details array gives a guide with no lines; deleted lines are dropped.
        val details = json.optJSONArray("details") ?: JSONArray()
        val lines = (0 until details.length())
            .map { details.getJSONObject(it) }
            .filter { it.optInt("deleted", 0) == 0 }
            .map { parseLine(it) }
        // The id comes from the returned header, not from the argument.
        return GuiaDetail(
            id = h.optLong("id"),
            number = optStringOrNull(h, "fo_doc_number"),
            draft = h.optInt("draft", 0),
            date = optStringOrEmpty(h, "date"),
            hour = optStringOrEmpty(h, "hour").take(5),
            clientFoId = optStringOrEmpty(h, "client_fo_id"),
            clientName = optStringOrEmpty(h, "client_name"),
            originStore = optLongOrNull(h, "origin_store"),
            lines = lines,
        )
    }

    /**
     * Cria uma guia em rascunho (não emitida fiscalmente) e devolve o id gerado.
     * Vai como multipart/form-data, com o JSON do cabeçalho no campo `headers`.
     */
    fun createDraftGuia(
        clientFoId: String,
        originStore: Long,
        documentTypeId: Long,
        date: String,
        hour: String,
    ): Long {
        // draft=1 keeps the guide unissued, and the stock movement is marked as outgoing.
        val headers = JSONObject()
            .put("date", date)
            .put("hour", hour)
            .put("draft", 1)
            .put("client_fo_id", clientFoId)
            .put("origin_store", originStore)
            .put("document_type_id", documentTypeId)
            .put("stock_movement_type", "out")
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("type", TYPE_GT)
            .addFormDataPart("headers", headers.toString())
            .build()
        val json = execJson(Request.Builder().url(apiUrl("/movements/create")).post(body).build()) as? JSONObject
            ?: throw NetboException("Não foi possível criar a guia.")
        // A success status can still carry an error message in the body, which is raised here.
        errorMessage(json)?.let { throw NetboException(it) }
        // The new id is read from headers.id first, then from a top-level id.
        val id = json.optJSONObject("headers")?.let { optLongOrNull(it, "id") } ?: optLongOrNull(json, "id")
        return id ?: throw NetboException("A guia foi criada, mas não foi possível obter o respetivo ID.")
    }

    /** Adiciona uma linha a uma guia e devolve a linha inserida. Operação `create`. */
    fun addLine(guiaId: Long, line: NewLine): GuiaLine {
        // Only the article id and quantity are sent; the line name stays local.
        val json = JSONObject()
            .put("article_id", line.articleId)
            .put("quantity", line.quantity)
        // The create operation goes through an authenticated GET, with the line JSON passed as a
        // query parameter.
        val resp = get(
            "/movements/line",
            "type" to TYPE_GT,
            "id" to guiaId.toString(),
            "operation" to "create",
            "line" to json.toString(),
        ) as? JSONObject ?: throw NetboException("Não foi possível adicionar ${line.name}.")
        errorMessage(resp)?.let { throw NetboException(it) }
        val added = resp.optJSONObject("line") ?: throw NetboException("Não foi possível adicionar ${line.name}.")
        // When the server returns no product name, the name from the local NewLine is used
        // instead.
        return parseLine(added).let { if (it.name.isBlank()) it.copy(name = line.name) else it }
    }

    /** Normaliza uma linha vinda do servidor (chaves `product_*` vs `*`, unidade opcional). */
    private fun parseLine(l: JSONObject): GuiaLine {
        // articleId falls back to product_id and becomes 0 when neither key exists; name prefers
        // product_name; quantity defaults to 0.0.
        return GuiaLine(
            rowId = optLongOrNull(l, "row_id"),
            articleId = optLongOrNull(l, "article_id") ?: l.optLong("product_id"),
            name = optStringOrEmpty(l, "product_name").ifBlank { optStringOrEmpty(l, "name") },
            quantity = optDoubleOrNull(l, "quantity") ?: 0.0,
            unitName = optStringOrEmpty(l, "unidade_name"),
        )
    }

    // ---- HTTP interno ------------------------------------------------------

    /** Constrói URLs `https://{server}{path}?db={db}&...` para o ERP da empresa ativa. */
    fun apiUrl(path: String, vararg params: Pair<String, String>): HttpUrl {
        val c = company ?: throw NetboException("Empresa não definida.")
        val b = "https://${c.serverUrl}$path".toHttpUrl().newBuilder()
        // db always comes first; caller parameters are appended after it, and duplicate names are
        // kept rather than replaced.
        b.addQueryParameter("db", c.db)
        params.forEach { (k, v) -> b.addQueryParameter(k, v) }
        return b.build()
    }

    /**
     * Atalho autenticado que já devolve `{JSONObject | JSONArray | String | Boolean |
     * null}` (o `JSONObject.NULL` é mapeado para `null`).
     */
    fun get(path: String, vararg params: Pair<String, String>): Any? =
        execJson(Request.Builder().url(apiUrl(path, *params)).get().build())

    /**
     * Executa um pedido e devolve o corpo já parseado. Lê o corpo **uma única vez**.
     * Aceita objetos `{...}`, arrays `[...]`, strings ou `null` conforme o endpoint:
     *  - `401` (ou ausência de token) → [SessionExpiredException];
     *  - corpo que não é JSON → erro do servidor com o código HTTP;
     *  - resposta sem sucesso → mensagem de erro do servidor (os erros brutos de BD
     *    são substituídos por uma mensagem genérica).
     *
     * @param authenticated quando `false` não envia o `Authorization` (usado no login
     *   e na resolução da empresa).
     */
    private fun execJson(req: Request, authenticated: Boolean = true): Any? {
        // Without a token, an authenticated call fails with SessionExpiredException before
        // touching the network.
        val request = if (authenticated) {
            val t = token ?: throw SessionExpiredException()
            req.newBuilder()
                .header("Authorization", "Bearer $t")
                .header("Accept", "application/json")
                .build()
        } else {
            req.newBuilder().header("Accept", "application/json").build()
        }
        // Only IOException, which includes the client timeouts, is wrapped as NetworkException.
        val response = try {
            http.newCall(request).execute()
        } catch (e: IOException) {
            throw NetworkException(e)
        }
        // use closes the response on every path. A 401 is checked before the body is read.
        response.use { resp ->
            if (resp.code == 401) throw SessionExpiredException()
            // The body can be consumed only once, so it is read a single time here; a missing body
            // becomes an empty string.
            val raw = resp.body?.string().orEmpty()
            val trimmed = raw.trimStart()
            // Checks the first character so that HTML or plain-text error pages fail with the
            // status code instead of a parse error.
            val looksStructured = trimmed.startsWith("{") || trimmed.startsWith("[") ||
                trimmed.startsWith("\"") || trimmed == "null"
            if (!looksStructured) {
                throw NetboException("Erro do servidor NET-BO (${resp.code}).")
            }
            val parsed = try {
                JSONTokener(raw).nextValue()
            } catch (e: Exception) {
                throw NetboException("Resposta inválida do NET-BO.")
            }
            // The status is checked only after parsing, so the server's own error text can be
            // shown.
            if (!resp.isSuccessful) {
                val msg = (parsed as? JSONObject)?.let { errorMessage(it) }
                    ?: (parsed as? String)?.takeIf { !it.contains("violates") && !it.contains(" at /") }?.take(200)
                throw NetboException(msg ?: "Erro do servidor NET-BO (${resp.code}).")
            }
            // JSONObject.NULL becomes Kotlin null, so callers' `as?` casts simply fall through.
            return if (parsed != JSONObject.NULL) parsed else null
        }
    }

    /**
     * Shared by both stores requests; a non-array reply gives an empty list, which is what
     * triggers the fallback request.
     */
    private fun storesParse(j: Any?): List<Store> {
        val arr = j as? JSONArray ?: return emptyList()
        return (0 until arr.length())
            .map { arr.getJSONObject(it) }
            .filter { it.optInt("deleted", 0) == 0 }
            .map { Store(it.optLong("id"), optStringOrEmpty(it, "fo_id"), optStringOrEmpty(it, "name")) }
    }

    companion object {
        /** Tipo de documento das guias de transporte na API de movimentos. */
        const val TYPE_GT = "transport_documents"

        /** Cliente HTTP por omissão, com timeouts de ligação, leitura e escrita. */
        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()

        /** Normaliza a URL do servidor que veio da API `companies` (pode vir com esquema e/ou barras). */
        fun normalizeServer(url: String): String =
            url.trim().removePrefix("https://").removePrefix("http://").trimEnd('/')
    }
}
