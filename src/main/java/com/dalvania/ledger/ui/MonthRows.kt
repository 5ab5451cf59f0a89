/*
 * Turns a YearMonth into an epoch-millisecond range and forwards the repository's live query for
 * that range. The ViewModel's month flow calls it inside flatMapLatest, so picking a new month
 * replaces the old query.
 */
package com.dalvania.ledger.ui

import com.dalvania.core.model.Zones
import com.dalvania.ledger.data.db.TransactionEntity
import java.time.YearMonth
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/** 把某个月的全部记录转发给 [collector]。起止都按 [Zones.SHANGHAI]，
 * 半开区间 [本月1日0点, 下月1日0点)。 */
internal suspend fun LedgerViewModel.emitMonthRows(collector: FlowCollector<List<TransactionEntity>>, month: YearMonth) {
    val start = month.atDay(1).atStartOfDay(Zones.SHANGHAI).toInstant().toEpochMilli()
    // The next month's first midnight is the exclusive end, so month lengths and leap days need no
    // special handling.
    val end = month.plusMonths(1).atDay(1).atStartOfDay(Zones.SHANGHAI).toInstant().toEpochMilli()
    collector.emitAll(repo.observeMonth(start, end))
}
