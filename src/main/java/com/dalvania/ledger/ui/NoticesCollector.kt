/*
 * Copies each emitted notice list into the ViewModel's notices flow, replacing the previous list
 * whole.
 */
package com.dalvania.ledger.ui

import com.dalvania.ledger.data.db.NoticeLogEntity
import kotlinx.coroutines.flow.FlowCollector

internal class NoticesCollector(
    private val model: LedgerViewModel,
) : FlowCollector<List<NoticeLogEntity>> {
    override suspend fun emit(notices: List<NoticeLogEntity>) {
        model._notices.value = notices
    }
}
