package com.dalvania.core.model

/**
 * An entry reduced to the fields that matter when adding up totals.
 */
data class CountedEntry(
    val amountCents: Long,
    val direction: Direction,
    val category: String,
    val includeInTotals: Boolean,
    val duplicateStatus: DuplicateStatus,
)
