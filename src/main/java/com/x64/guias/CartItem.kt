/*
 * Pairs a product with a Double quantity, so fractional amounts fit.
 */
package com.x64.guias

import com.x64.guias.data.Product

data class CartItem(val product: Product, val quantity: Double)
