/*
 * One arriving transaction for dedupe: cent amount, direction, merchant, source, time, raw text
 * and a nullable external id.
 */
package com.dalvania.core.dedupe

import com.dalvania.core.model.Direction
import com.dalvania.core.model.PaySource

data class IncomingTxn(
    val amountCents: Long,
    val direction: Direction,
    val merchant: String,
    val source: PaySource,
    val occurredAt: Long,
    val rawText: String,
    val externalId: String?
)
