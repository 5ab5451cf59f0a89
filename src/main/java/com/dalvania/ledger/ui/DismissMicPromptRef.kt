/*
 * Function object whose every call forwards to the view model's dismissSpeechPrompts.
 */
package com.dalvania.ledger.ui

internal class DismissMicPromptRef(private val model: LedgerViewModel) : () -> Unit {
    override fun invoke() {
        model.dismissSpeechPrompts()
    }
}
