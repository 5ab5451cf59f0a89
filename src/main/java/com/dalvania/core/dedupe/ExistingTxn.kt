package com.dalvania.core.dedupe

import com.dalvania.core.model.Direction
import com.dalvania.core.model.DuplicateStatus
import com.dalvania.core.model.PaySource

/** 窗口内已有记录的最小投影。 */
data class ExistingTxn(
    val id: Long,
    val amountCents: Long,
    val direction: Direction,
    val merchant: String,
    val source: PaySource,
    val occurredAt: Long,
    val rawText: String,
    val externalId: String?,
    val duplicateGroupId: String?,
    val duplicateStatus: DuplicateStatus,
)
