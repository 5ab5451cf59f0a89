/*
 * Writes the open editor to the repository after saveEditor has checked the amount and merchant,
 * then closes the editor and reports success through the banner. The editor's id decides the path:
 * null inserts a new capture, and any other value updates the existing row's details.
 */
package com.dalvania.ledger.ui

import com.dalvania.core.model.ParsedCapture
import com.dalvania.core.model.PaySource
import kotlinx.coroutines.flow.update

/** 写入编辑器草稿：新记录走 insertParsed，已有记录走 updateDetails，完成后提示已保存。 */
internal suspend fun LedgerViewModel.persistEditor(editor: EditorState, cents: Long, merchant: String) {
    if (editor.id == null) {
        // Unknown labels fall back to MANUAL, and the rule id is "voice" only when the label equals
        // VOICE's.
        val source = PaySource.fromLabel(editor.sourceLabel) ?: PaySource.MANUAL
        val capture = ParsedCapture(
            amountCents = cents,
            direction = editor.direction,
            merchant = merchant,
            source = source,
            occurredAt = editor.occurredAt,
            rawText = editor.rawText,
            ruleId = if (editor.sourceLabel == PaySource.VOICE.label) "voice" else "manual",
            note = editor.note.trim(),
        )
        repo.insertParsed(capture, categoryHint = editor.category, rememberMerchant = editor.remember)
    } else {
        // Updates pass no source, payment method or raw text, so those keep their stored values;
        // only the fields below change.
        repo.updateDetails(
            id = editor.id,
            amountCents = cents,
            direction = editor.direction,
            merchant = merchant,
            category = editor.category,
            note = editor.note.trim(),
            occurredAt = editor.occurredAt,
            remember = editor.remember,
        )
    }
    // Runs only after the write returns. If the write throws, the editor stays open and no banner
    // is set.
    _state.update { it.copy(editor = null, askSpeechSetup = false, banner = "已保存") }
}
