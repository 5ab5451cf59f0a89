/*
 * Holds the fixed, fully opaque ARGB colours used across the UI.
 */
package com.dalvania.ledger.ui

import androidx.compose.ui.graphics.Color

/** 界面色板。 */
object LedgerPalette {
    val paper = Color(0xFFF3EFE6)       // 米黄底
    val paperDeep = Color(0xFFE7E0D4)
    val card = Color(0xFFFFFCF7)
    val ink = Color(0xFF1C1915)
    val inkSoft = Color(0xFF6E665C)
    val line = Color(0xFFE4DCD0)
    /**
     * Each accent (green, red, amber) is paired with a lighter Soft variant.
     */
    val green = Color(0xFF1B6B45)
    val greenSoft = Color(0xFFE5F4EC)
    val red = Color(0xFFC23B2E)
    val redSoft = Color(0xFFF8E6E3)
    val amber = Color(0xFF8A5A12)
    val amberSoft = Color(0xFFF8EBD3)
}
