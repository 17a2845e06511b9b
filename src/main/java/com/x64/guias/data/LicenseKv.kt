/*
 * Typed get and put by string key. LicenseGate reads a null get result as unset and stores null to
 * clear a value.
 */
package com.x64.guias.data

/**
 * Tiny persistent key-value store the gate uses for its bookkeeping (first-run anchor, last
 * "valid" status, etc.).
 */
interface LicenseKv {
    fun getLong(key: String): Long?
    fun putLong(key: String, value: Long)
    fun getString(key: String): String?
    fun putString(key: String, value: String?)
}
