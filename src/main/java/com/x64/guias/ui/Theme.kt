/*
 * Defines the app's fixed colour palette and a MaterialTheme wrapper that always applies one light
 * scheme built from it, ignoring system dark mode. Other UI code reads the palette values
 * directly, as Brushes does with Navy. The text helpers below need no setup: qty prints whole
 * numbers as plain longs and other values with up to three pt-PT decimals, so 2.5 gives "2,5";
 * initials keeps the uppercased first characters of the first two words that start with a letter
 * or digit, and gives "?" if none do.
 */
package com.x64.guias.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import java.text.NumberFormat
import java.util.Locale

// Paleta x64Guias — cores fixas.
val Navy = Color(0xFF0D366A)   // primária/escura
val Cyan = Color(0xFF00C1FA)   // secundária (acento)
val Bg = Color(0xFFEEF2F7)   // fundo
val Card = Color(0xFFFFFFFF)   // superfícies
val Line = Color(0xFFD8DFE8)   // contornos
val Muted = Color(0xFF5B6B80)
val Ok = Color(0xFF1E8E3E)
val Warn = Color(0xFFB26A00)
val WarnBg = Color(0xFFFFF4E0)
val InfoBg = Color(0xFFE4F1FB)  // azul-claro
val SelBg = Color(0xFFE3ECF8)  // realce de seleção

/**
 * Material roles not named here keep the lightColorScheme defaults.
 */
private val scheme: ColorScheme = lightColorScheme(
    primary = Navy,
    onPrimary = Color.White,
    secondary = Cyan,
    onSecondary = Navy,
    secondaryContainer = Color(0xFFCDEFFC),
    onSecondaryContainer = Navy,
    tertiary = Ok,
    background = Bg,
    surface = Card,
    onSurface = Color(0xFF14233A),
    surfaceVariant = Color(0xFFF4F6FA),
    error = Color(0xFFC62828),
    outline = Line,
)

/** Locale pt-PT para formatar números. */
private val pt: Locale = Locale("pt", "PT")

@Composable
fun X64Theme(content: @Composable () -> Unit) {
    // Cores fixas (sem dark mode nem dynamic color): a app tem sempre o mesmo aspeto.
    MaterialTheme(colorScheme = scheme, content = content)
}

/** Formata quantidades: inteiros sem casas decimais; decimais até 3 casas (vírgula pt). */
fun qty(v: Double): String =
    if (v == Math.floor(v)) v.toLong().toString()
    else NumberFormat.getNumberInstance(pt).apply { maximumFractionDigits = 3 }.format(v)

/** "2026-06-01" -> "01/06/2026" (data em português). */
fun ptDate(iso: String): String {
    val p = iso.split("-")
    // Exactly three hyphen-separated parts are reversed into slash form, so "x-y-z" becomes
    // "z/y/x"; any other count, such as "x-y", returns the input unchanged.
    return if (p.size == 3) "${p[2]}/${p[1]}/${p[0]}" else iso
}

/** "Ana Rita Sousa" -> "AR" — iniciais para o avatar. */
fun initials(name: String): String =
    name.split(Regex("\\s+"))
        .filter { it.firstOrNull()?.isLetterOrDigit() == true }
        .take(2).joinToString("") { it.first().uppercase() }
        .ifEmpty { "?" }
