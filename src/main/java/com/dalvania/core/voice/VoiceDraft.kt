package com.dalvania.core.voice

import com.dalvania.core.model.Direction

/**
 * amountCents is null when no amount could be found in the text.
 */
data class VoiceDraft(
    val amountCents: Long?,
    val direction: Direction,
    val merchant: String,
    val category: String,
    val occurredAt: Long,
    val note: String,
    val rawText: String,
    /** How many days back from today the parser detected (0 = today). */
    val daysAgo: Int,
)
