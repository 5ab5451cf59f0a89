package com.dalvania.ledger.ui

import com.dalvania.core.model.CountedEntry
import com.dalvania.core.model.Direction
import com.dalvania.core.model.DuplicateStatus
import com.dalvania.core.model.PaySource
import com.dalvania.ledger.data.db.TransactionEntity

/** Entity → 列表展示用的 [TxnUi]。 */
internal fun TransactionEntity.toUi() = TxnUi(
    id, amountCents, Direction.valueOf(direction), merchant, category, PaySource.valueOf(source).label,
    paymentMethod, occurredAt, note, rawText, includeInTotals, DuplicateStatus.valueOf(duplicateStatus),
)

/** Entity → Summary 计算入参映射（保留 includeInTotals 与重复状态）。 */
internal fun TransactionEntity.toCounted() = CountedEntry(
    amountCents, Direction.valueOf(direction), category, includeInTotals, DuplicateStatus.valueOf(duplicateStatus),
)
