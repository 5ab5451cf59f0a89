/*
 * Carries one transaction as flat display data: amount in cents, direction, merchant, category,
 * source, optional payment method, note, raw text, totals flag and duplicate status.
 */
package com.dalvania.ledger.ui

import com.dalvania.core.model.Direction
import com.dalvania.core.model.DuplicateStatus

data class TxnUi(
    val id: Long,
    val amountCents: Long,
    val direction: Direction,
    val merchant: String,
    val category: String,
    val sourceLabel: String,
    val paymentMethod: String?,
    val occurredAt: Long,
    val note: String,
    val rawText: String,
    val includeInTotals: Boolean,
    val duplicateStatus: DuplicateStatus,
)
