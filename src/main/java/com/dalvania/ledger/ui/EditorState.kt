package com.dalvania.ledger.ui

import com.dalvania.core.model.Direction
import com.dalvania.core.model.DuplicateStatus

/** 编辑表单的状态。 */
data class EditorState(
    val id: Long?,
    val amount: String,
    val direction: Direction,
    val merchant: String,
    val category: String,
    val note: String,
    val occurredAt: Long,
    val remember: Boolean,
    val sourceLabel: String,
    val paymentMethod: String?,
    val rawText: String,
    val duplicateStatus: DuplicateStatus,
    val includeInTotals: Boolean,
)
