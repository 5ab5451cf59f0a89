package com.dalvania.core.model

/**
 * The totals for a month, in Long cents.
 *
 * @param slices breakdown by category.
 * @param parkedDuplicates count of duplicate rows set aside.
 */
data class MonthSummary(
    val expenseCents: Long,
    val incomeCents: Long,
    val refundCents: Long,
    val netCents: Long,
    val slices: List<CategorySlice>,
    val parkedDuplicates: Int,
) {
    companion object {
        /**
         * Zero totals, no slices and no parked duplicates; as a data class it equals any other
         * summary with those values.
         */
        val EMPTY = MonthSummary(0L, 0L, 0L, 0L, emptyList(), 0)
    }
}
