/*
 * Keeps clients, families, products, units and stores in memory and mirrors them to a JSON file so
 * they survive restarts. The constructor loads the file once if it exists. replaceAll is the only
 * writer: it sorts the lists, swaps them in, then serializes everything through a temporary file.
 * read rebuilds the same shape from the short keys. Getters expose the current lists, and
 * findByCode searches products.
 */
package com.x64.guias.data

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * "Base local" simples: guarda em cache.json clientes, famílias, produtos,
 * unidades e lojas, e volta a carregá-los ao arrancar.
 */
class LocalDb(private val file: File = File(Platform.dataDir, "cache.json")) {

    /**
     * Each list is replaced as a whole and never mutated in place, so a getter returns a snapshot
     * of the list at the moment it was called.
     */
    private var clients: List<Client> = emptyList()
    private var families: List<Family> = emptyList()
    private var products: List<Product> = emptyList()
    private var units: List<UnitOfMeasure> = emptyList()
    private var stores: List<Store> = emptyList()

    /**
     * Any exception is swallowed. Because read assigns the fields one after another, a failure
     * partway through leaves the earlier lists loaded and the later ones empty.
     */
    init { try { if (file.isFile) read(JSONObject(file.readText())) } catch (e: Exception) { } }

    @Synchronized
    fun replaceAll(clients: List<Client>, families: List<Family>, products: List<Product>, units: List<UnitOfMeasure>, stores: List<Store>) {
        // Sorting ignores case. Products sort by family name, then by product name, so
        // "bebidas/Agua" comes before "Carnes/Alho".
        this.clients = clients.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
        this.families = families.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
        this.products = products.sortedWith(compareBy<Product, String>(String.CASE_INSENSITIVE_ORDER) { it.familyName }
            .thenBy(String.CASE_INSENSITIVE_ORDER) { it.name })
        this.units = units; this.stores = stores.sortedBy { it.id }
        // Nullable ids are written as JSONObject.NULL, and read turns them back into Kotlin null
        // through isNull.
        val j = JSONObject()
            .put("clients", JSONArray(this.clients.map { JSONObject().put("id", it.id).put("foId", it.foId).put("name", it.name).put("nif", it.nif).put("pt", it.pricesTableId ?: JSONObject.NULL).put("loc", it.locality) }))
            .put("families", JSONArray(this.families.map { JSONObject().put("id", it.id).put("name", it.name).put("color", it.color ?: JSONObject.NULL) }))
            .put("products", JSONArray(this.products.map { JSONObject().put("id", it.id).put("foId", it.foId).put("name", it.name).put("fid", it.familyId ?: JSONObject.NULL).put("fn", it.familyName).put("sfn", it.subfamilyName).put("uid", it.unitId ?: JSONObject.NULL).put("un", it.unitName).put("bc", it.barcode) }))
            .put("units", JSONArray(this.units.map { JSONObject().put("id", it.id).put("name", it.name).put("abbrev", it.abbrev) }))
            .put("stores", JSONArray(this.stores.map { JSONObject().put("id", it.id).put("foId", it.foId).put("name", it.name) }))
        // Escreve primeiro num ficheiro temporário e depois substitui o original
        val tmp = File(file.path + ".tmp")
        tmp.writeText(j.toString())
        // If the rename fails, the old file is deleted and the rename is tried again.
        if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
    }

    private fun read(j: JSONObject) {
        // getLong("id") throws when id is missing or not numeric, which aborts the whole load.
        // Missing strings come back as empty.
        clients = j.arr("clients").let { a -> (0 until a.length()).map { a.getJSONObject(it) }.map { Client(it.getLong("id"), it.optString("foId"), it.optString("name"), it.optString("nif"), it.long("pt"), it.optString("loc")) } }
        // isNull is true both for an absent key and for an explicit null, so either case gives a
        // family with no colour.
        families = j.arr("families").let { a -> (0 until a.length()).map { a.getJSONObject(it) }.map { Family(it.getLong("id"), it.optString("name"), if (it.isNull("color")) null else it.optString("color")) } }
        products = j.arr("products").let { a -> (0 until a.length()).map { a.getJSONObject(it) }.map { Product(it.getLong("id"), it.optString("foId"), it.optString("name"), it.long("fid"), it.optString("fn"), it.optString("sfn"), it.long("uid"), it.optString("un"), it.optString("bc")) } }
        units = j.arr("units").let { a -> (0 until a.length()).map { a.getJSONObject(it) }.map { UnitOfMeasure(it.getLong("id"), it.optString("name"), it.optString("abbrev")) } }
        stores = j.arr("stores").let { a -> (0 until a.length()).map { a.getJSONObject(it) }.map { Store(it.getLong("id"), it.optString("foId"), it.optString("name")) } }
    }

    /**
     * This also overwrites the cache file with empty arrays.
     */
    fun clear() { replaceAll(emptyList(), emptyList(), emptyList(), emptyList(), emptyList()) }

    fun clients(): List<Client> = clients
    fun families(): List<Family> = families
    fun products(): List<Product> = products
    fun units(): List<UnitOfMeasure> = units
    fun stores(): List<Store> = stores

    /**
     * The code is trimmed first, so " 5601 " becomes "5601". A barcode match anywhere in the list
     * wins over an foId match. Both comparisons ignore case.
     */
    fun findByCode(code: String): Product? {
        val c = code.trim(); if (c.isEmpty()) return null
        return products.firstOrNull { it.barcode.isNotBlank() && it.barcode.equals(c, true) }
            ?: products.firstOrNull { it.foId.equals(c, true) }
    }

    private fun JSONObject.arr(k: String): JSONArray = optJSONArray(k) ?: JSONArray()
    /**
     * An absent or null key gives null. Any other value goes through optLong.
     */
    private fun JSONObject.long(k: String): Long? = if (isNull(k) || !has(k)) null else optLong(k)
}
