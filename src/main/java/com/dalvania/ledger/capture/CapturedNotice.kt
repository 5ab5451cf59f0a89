/*
 * Holds one notification's title, joined body lines and capped diagnostic dump.
 */
package com.dalvania.ledger.capture

internal data class CapturedNotice(
    val title: String,
    val text: String,
    val dump: String,
)
