/*
 * One exported transaction row; its fields follow the CSV column order, and externalId is non-null
 * here, unlike in IncomingTxn.
 */
package com.dalvania.core.export

import com.dalvania.core.model.Direction
import com.dalvania.core.model.DuplicateStatus
import com.dalvania.core.model.PaySource

data class ExportRow(
    val occurredAt: Long,
    val direction: Direction,
    val amountCents: Long,
    val merchant: String,
    val category: String,
    val source: PaySource,
    val paymentMethod: String,
    val note: String,
    val duplicateStatus: DuplicateStatus,
    val externalId: String,
    val rawText: String
)
