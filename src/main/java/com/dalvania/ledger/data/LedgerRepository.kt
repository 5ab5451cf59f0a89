package com.dalvania.ledger.data

import com.dalvania.core.dedupe.ExistingTxn
import com.dalvania.core.dedupe.IncomingTxn
import com.dalvania.core.model.Direction
import com.dalvania.core.model.DuplicateStatus
import com.dalvania.core.model.ParsedCapture
import com.dalvania.core.model.PaySource
import com.dalvania.ledger.data.db.TransactionEntity

/**
 * Arguments are positional, so their order must follow IncomingTxn's parameter order.
 */
private fun ParsedCapture.toIncoming() =
    IncomingTxn(amountCents, direction, merchant, source, occurredAt, rawText, externalId)

/**
 * Each valueOf throws IllegalArgumentException if the stored text is not an exact enum constant
 * name.
 */
private fun TransactionEntity.toExisting() = ExistingTxn(
    id = id,
    amountCents = amountCents,
    direction = Direction.valueOf(direction),
    merchant = merchant,
    source = PaySource.valueOf(source),
    occurredAt = occurredAt,
    rawText = rawText,
    externalId = externalId,
    duplicateGroupId = duplicateGroupId,
    duplicateStatus = DuplicateStatus.valueOf(duplicateStatus),
)
