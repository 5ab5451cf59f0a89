/*
 * Maps each month of rows into both the display list and the summary in one state update, so the
 * two always come from the same rows.
 */
package com.dalvania.ledger.ui

import com.dalvania.core.summary.Summary
import com.dalvania.ledger.data.db.TransactionEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class RowsCollector(
    private val model: LedgerViewModel,
) : FlowCollector<List<TransactionEntity>> {
    override suspend fun emit(rows: List<TransactionEntity>) =
        model._state.update { it.copy(transactions = rows.map { e -> e.toUi() }, summary = Summary.of(rows.map { e -> e.toCounted() })) }
}
