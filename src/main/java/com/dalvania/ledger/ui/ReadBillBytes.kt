/*
 * Reads all bytes at a URI. Returns null if no stream opens or reading throws.
 */
package com.dalvania.ledger.ui

import android.content.Context
import android.net.Uri

internal fun readBillBytes(context: Context, uri: Uri): ByteArray? = runCatching {
    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
}.getOrNull()
