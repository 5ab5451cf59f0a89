package com.dalvania.ledger.ui

import com.dalvania.core.model.ParsedCapture
import com.dalvania.core.model.PaySource
import kotlinx.coroutines.flow.update

/** 写入编辑器草稿：新记录走 insertParsed，已有记录走 updateDetails，完成后提示已保存。 */
internal suspend fun LedgerViewModel.persistEditor(e: EditorState, cents: Long, merchant: String) {
    // A null id means a new draft; otherwise the existing row is updated.
    if (e.id == null) {
        // Unknown labels fall back to MANUAL, and the rule id is "voice" only when the label equals
        // VOICE's.
        val source = PaySource.fromLabel(e.sourceLabel) ?: PaySource.MANUAL
        val capture = ParsedCapture(
            amountCents = cents,
            direction = e.direction,
            merchant = merchant,
            source = source,
            occurredAt = e.occurredAt,
            rawText = e.rawText,
            ruleId = if (e.sourceLabel == PaySource.VOICE.label) "voice" else "manual",
            note = e.note.trim(),
        )
        repo.insertParsed(capture, categoryHint = e.category, rememberMerchant = e.remember)
    } else {
        repo.updateDetails(
            id = e.id,
            amountCents = cents,
            direction = e.direction,
            merchant = merchant,
            category = e.category,
            note = e.note.trim(),
            occurredAt = e.occurredAt,
            remember = e.remember,
        )
    }
    // This runs only after the write returns, so a thrown error leaves the editor open.
    _state.update { it.copy(editor = null, askSpeechSetup = false, banner = "已保存") }
}
