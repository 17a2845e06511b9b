/*
 * Immutable value for one article line, with its quantity, unit name and nullable row id.
 */
package com.x64.guias.data

data class GuiaLine(val rowId: Long?, val articleId: Long, val name: String, val quantity: Double, val unitName: String)
