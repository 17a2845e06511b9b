/*
 * Saves each owner's open guides, plus which one is active, as a JSON file and restores them
 * later. save builds one root object holding owner, activeId and guides, writes it to a .tmp file
 * and renames that over the target. load reads the file back, rejects it if the stored owner
 * differs, and drops an activeId that matches no guide. The companion functions convert guides,
 * clients, cart items and products to and from JSONObject, writing nullable longs as
 * JSONObject.NULL and reading them back through isNull.
 */
package com.x64.guias.data

import com.x64.guias.CartItem
import com.x64.guias.OpenGuide
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

/**
 * Guias abertas-mas-não-submetidas, guardadas em ficheiros JSON no
 * directório da app.
 *
 * * Um ficheiro **por owner** (`open_guides_<base>_<hash>.json`).
 * * Escrita via `.tmp` + `renameTo`, com escrita directa se o rename falhar.
 */
class OpenGuidesStore(private val dir: File = Platform.dataDir) {

    /**
     * Returned empty (null, empty list) when the file is missing, belongs to another owner or
     * cannot be parsed.
     */
    data class Snapshot(val activeId: String?, val guides: List<OpenGuide>)

    fun load(owner: String): Snapshot {
        val target = fileFor(owner)
        // A file saved before the hash joined the name is still read, and moved to the new name.
        val f = target.takeIf { it.isFile } ?: fileFor(owner, hashed = false)
        if (!f.isFile) return Snapshot(null, emptyList())
        return try {
            val root = JSONObject(f.readText())
            // An old-name file may belong to another owner with the same base, so the stored
            // owner must match.
            if (root.optString("owner") != owner) return Snapshot(null, emptyList())
            if (f != target) f.renameTo(target)
            // A missing guides array gives an empty list, but one malformed guide (no id or
            // client) throws, and the catch below then discards the whole file.
            val guides = root.optJSONArray("guides")?.let { arr ->
                List(arr.length()) { guideFrom(arr.getJSONObject(it)) }
            } ?: emptyList()
            // O activeId só vale se existir uma guia com esse id.
            val active = root.optString("activeId").takeIf { it.isNotBlank() && guides.any { g -> g.id == it } }
            Snapshot(active, guides)
        } catch (_: Exception) {
            // Ficheiro ilegível é ignorado.
            Snapshot(null, emptyList())
        }
    }

    fun save(owner: String, activeId: String?, guides: List<OpenGuide>) {
        val root = JSONObject()
            .put("owner", owner)
            .put("activeId", activeId ?: JSONObject.NULL)
            .put("guides", JSONArray().apply { guides.forEach { put(guideTo(it)) } })
        // The file name comes only from owner, so each save replaces that owner's whole previous
        // state.
        val target = fileFor(owner)
        val tmp = File(target.path + ".tmp")
        tmp.writeText(root.toString())
        // If the rename fails, the same text is written straight to the target and the .tmp is
        // removed, so no stale temporary file is left behind.
        if (!tmp.renameTo(target)) {
            // Se o rename falhar: escrita directa + limpeza.
            target.writeText(root.toString())
            tmp.delete()
        }
    }

    /** Apaga o ficheiro do owner. */
    fun clear(owner: String) {
        fileFor(owner).delete()
        // Also removes a .tmp left behind by an interrupted save.
        File(fileFor(owner).path + ".tmp").delete()
    }

    private fun fileFor(owner: String, hashed: Boolean = true): File {
        // Example: "João.Silva@X" becomes "joão.silva@x" and then "jo_o.silva_x". Anything outside
        // a-z, 0-9, dot, underscore and hyphen collapses to one underscore, and names longer than
        // 80 characters are cut. Different owners can give the same base ("Ana Silva" and
        // "ana_silva"), so a hash of the exact owner follows it and each keeps a file of its own.
        val base = owner.lowercase().replace(Regex("[^a-z0-9._-]+"), "_").take(80)
        if (!hashed) return File(dir, "open_guides_$base.json")
        val hash = MessageDigest.getInstance("SHA-256").digest(owner.toByteArray())
            .take(6).joinToString("") { "%02x".format(it) }
        return File(dir, "open_guides_${base}_$hash.json")
    }

    companion object {
        fun guideTo(g: OpenGuide): JSONObject = JSONObject()
            .put("id", g.id)
            .put("client", clientTo(g.client))
            .put("storeId", g.storeId ?: JSONObject.NULL)
            .put("items", JSONArray().apply { g.items.forEach { put(itemTo(it)) } })

        fun guideFrom(o: JSONObject): OpenGuide {
            val items = o.optJSONArray("items")?.let { arr ->
                List(arr.length()) { itemFrom(arr.getJSONObject(it)) }
            } ?: emptyList()
            return OpenGuide(
                id = o.getString("id"),
                client = clientFrom(o.getJSONObject("client")),
                storeId = if (o.isNull("storeId")) null else o.optLong("storeId"),
                items = items,
            )
        }

        private fun clientTo(c: Client) = JSONObject()
            .put("id", c.id).put("foId", c.foId).put("name", c.name).put("nif", c.nif)
            .put("pricesTableId", c.pricesTableId ?: JSONObject.NULL)
            .put("locality", c.locality)

        private fun clientFrom(o: JSONObject) = Client(
            id = o.getLong("id"),
            foId = o.optString("foId"),
            name = o.optString("name"),
            nif = o.optString("nif"),
            pricesTableId = if (o.isNull("pricesTableId")) null else o.optLong("pricesTableId"),
            locality = o.optString("locality"),
        )

        private fun itemTo(ci: CartItem) = JSONObject()
            .put("quantity", ci.quantity).put("product", productTo(ci.product))

        private fun itemFrom(o: JSONObject) = CartItem(
            product = productFrom(o.getJSONObject("product")),
            quantity = o.optDouble("quantity", 0.0),
        )

        private fun productTo(p: Product) = JSONObject()
            .put("id", p.id).put("foId", p.foId).put("name", p.name)
            .put("familyId", p.familyId ?: JSONObject.NULL)
            .put("familyName", p.familyName).put("subfamilyName", p.subfamilyName)
            .put("unitId", p.unitId ?: JSONObject.NULL)
            .put("unitName", p.unitName).put("barcode", p.barcode)

        private fun productFrom(o: JSONObject) = Product(
            id = o.getLong("id"),
            foId = o.optString("foId"),
            name = o.optString("name"),
            familyId = if (o.isNull("familyId")) null else o.optLong("familyId"),
            familyName = o.optString("familyName"),
            subfamilyName = o.optString("subfamilyName"),
            unitId = if (o.isNull("unitId")) null else o.optLong("unitId"),
            unitName = o.optString("unitName"),
            barcode = o.optString("barcode"),
        )
    }
}
