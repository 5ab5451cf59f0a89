/*
 * Builds the view model's export text and writes it to the given document URI on the IO
 * dispatcher. It then shows a banner for success or failure.
 */
package com.dalvania.ledger.ui

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportBill(model: LedgerViewModel, context: Context, uri: Uri) {
    val exportText = model.buildExport()
    val ok = withContext(Dispatchers.IO) {
        runCatching {
            // A null stream is turned into an exception, so it counts as a failure.
            context.contentResolver.openOutputStream(uri)?.use { out ->
                out.write(exportText.toByteArray())
            } ?: error("no output stream")
        }.isSuccess
    }
    model.showBanner(if (ok) "备份已保存" else "没能保存备份")
}
