/*
 * Immutable product record whose family and unit ids are optional, unlike its text fields.
 */
package com.x64.guias.data

data class Product(
    val id: Long,
    val foId: String,
    val name: String,
    val familyId: Long?,
    val familyName: String,
    val subfamilyName: String,
    val unitId: Long?,
    val unitName: String,
    val barcode: String,
)
