/*
 * Defines the app's Material 3 look: a fixed light color scheme drawn mostly from LedgerPalette, a
 * trimmed type scale, a monospace family for amounts, and a lookup from category label to accent
 * color. LedgerTheme wraps content in MaterialTheme with the private scheme and typography, so
 * composables below it read them through MaterialTheme.colorScheme and MaterialTheme.typography.
 */
package com.dalvania.ledger.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.unit.sp

/**
 * Roles not set here, such as tertiary, keep the lightColorScheme defaults, and with no dark
 * scheme the UI stays light even when the system uses dark mode.
 */
private val scheme = lightColorScheme(
    primary = LedgerPalette.green,
    onPrimary = Color.White,
    primaryContainer = LedgerPalette.greenSoft,
    onPrimaryContainer = Color(0xFF0E3D28),
    secondary = Color(0xFF8C4A2F),
    onSecondary = Color.White,
    background = LedgerPalette.paper,
    onBackground = LedgerPalette.ink,
    surface = LedgerPalette.card,
    onSurface = LedgerPalette.ink,
    surfaceVariant = LedgerPalette.paperDeep,
    onSurfaceVariant = LedgerPalette.inkSoft,
    error = LedgerPalette.red,
    onError = Color.White,
    outline = LedgerPalette.line,
)

/** Builds the app Material theme with warm paper and deep-ink surfaces. */
@Composable
fun LedgerTheme(content: @Composable () -> Unit) {
    // Using typography before its declaration is fine, because top-level vals are initialized when
    // the file loads, before any call runs.
    MaterialTheme(
        colorScheme = scheme,
        typography = typography,
        content = content,
    )
}

/**
 * Styles not listed keep Material 3 defaults. Only the headline styles fix a color, so they stay
 * ink on any surface, while the others take the surrounding content color, such as white on a
 * primary button.
 */
private val typography = Typography(
    headlineLarge = TextStyle(fontSize = 32.sp, fontWeight = FontWeight.SemiBold, color = LedgerPalette.ink),
    headlineMedium = TextStyle(fontSize = 26.sp, fontWeight = FontWeight.SemiBold, color = LedgerPalette.ink),
    titleLarge = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold),
    titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium),
    bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 24.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 21.sp),
    labelLarge = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium),
    labelMedium = TextStyle(fontSize = 12.sp),
)

/** 账目数字用等宽字族。 */
val AmountFont: GenericFontFamily = FontFamily.Monospace

/** Maps display categories to consistent accent colors. */
fun categoryColor(label: String): Color = when (label) {
    "餐饮" -> LedgerPalette.red
    "交通" -> Color(0xFF2F6F9F)
    "购物" -> Color(0xFFC47B2B)
    "医疗" -> Color(0xFF2A9D8F)
    "生活缴费" -> LedgerPalette.green
    "娱乐" -> Color(0xFF7A4E9A)
    "转账" -> Color(0xFF6F675E)
    "收入" -> LedgerPalette.green
    else -> Color(0xFF8D8478)
}
