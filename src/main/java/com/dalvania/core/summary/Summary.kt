package com.dalvania.core.summary

import com.dalvania.core.model.CategorySlice
import com.dalvania.core.model.CountedEntry
import com.dalvania.core.model.Direction
import com.dalvania.core.model.DuplicateStatus
import com.dalvania.core.model.MonthSummary

object Summary {

    /**
     * Compute the monthly summary over [entries].
     *
     * - Only rows with `includeInTotals` contribute to totals.
     * - `expense`/`income`/`refund` are sums of cents per direction; the net figure is
     *   `income - expense + refund`.
     * - Category breakdown sums EXPENSE rows only, sorted by descending spend, with integer
     *   percentages distributed by largest remainder rounding.
     * - `parkedDuplicates` = rows that are SUSPECTED duplicates and excluded from totals.
     */
    fun of(entries: List<CountedEntry>): MonthSummary {
        val counted = entries.filter { it.includeInTotals }

        val expense = counted.filter { it.direction == Direction.EXPENSE }.sumOf { it.amountCents }
        val income = counted.filter { it.direction == Direction.INCOME }.sumOf { it.amountCents }
        val refund = counted.filter { it.direction == Direction.REFUND }.sumOf { it.amountCents }
        // Income minus expense plus refund: income 5000, expense 3000 and refund 200 give 2200.
        val net = income - expense + refund

        // Category breakdown over expenses only.
        val byCategory = counted.filter { it.direction == Direction.EXPENSE }
            .groupBy { it.category.ifBlank { "其他" } }
            .mapValues { (_, rows) -> rows.sumOf { it.amountCents } }
            .entries
            .sortedByDescending { it.value }

        // Percentages are indexed in the same descending-spend order as byCategory, so percents[i]
        // belongs to slice i.
        val percents = percents(byCategory.map { it.value })
        val slices = byCategory.mapIndexed { i, e ->
            CategorySlice(category = e.key, amountCents = e.value, percent = percents[i])
        }

        // This counts over all entries, not counted, because excluded suspected duplicates were
        // already filtered out of counted.
        val parked = entries.count {
            it.duplicateStatus == DuplicateStatus.SUSPECTED && !it.includeInTotals
        }

        return MonthSummary(
            expenseCents = expense,
            incomeCents = income,
            refundCents = refund,
            netCents = net,
            slices = slices,
            parkedDuplicates = parked,
        )
    }

    /**
     * Largest-remainder percentages: integers that sum to 100 (or all 0 when total is not positive).
     */
    fun percents(values: List<Long>): List<Int> {
        val total = values.sum()
        // An empty list gives an empty result.
        if (total <= 0L) return values.map { 0 }
        // Exact fractional shares scaled to 100.
        val exact = values.map { it * 100.0 / total }
        val floored = exact.map { it.toInt() }.toMutableList()
        // For three equal values each share is 33.33, floored to 33, leaving 1 point to hand out.
        var remaining = 100 - floored.sum()
        // Hand out the leftover points to the largest fractional remainders.
        val order = exact.mapIndexed { i, v -> i to (v - floored[i].toDouble()) }
            .sortedByDescending { it.second }
        // The sort is stable, so tied remainders favour earlier indices, which here are the larger
        // categories.
        var idx = 0
        while (remaining > 0 && idx < order.size) {
            floored[order[idx].first] = floored[order[idx].first] + 1
            remaining -= 1
            idx += 1
        }
        return floored
    }
}
