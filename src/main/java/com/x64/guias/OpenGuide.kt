/*
 * Holds a guide's id, client, optional store id and cart items.
 */
package com.x64.guias

import com.x64.guias.data.Client

data class OpenGuide(
    val id: String, val client: Client,
    val storeId: Long?, val items: List<CartItem>,
)
