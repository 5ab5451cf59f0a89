/*
 * Plain function value that dismisses the view model's speech prompts each time it is called.
 */
package com.dalvania.ledger.ui

internal class DismissSpeechPromptsRef(private val model: LedgerViewModel) : () -> Unit {
    override fun invoke() {
        model.dismissSpeechPrompts()
    }
}
