/*
 * Builds a linear-gradient brush from the shared Navy colour to a second fixed colour.
 */
package com.x64.guias.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Gradiente em tons de navy. */
object Brushes {
    fun navyGradient(): Brush =
        Brush.linearGradient(listOf(Navy, Color(0xFF08264D)))
}
