/*
 * Function object that opens diagnostics on the held view model whenever invoked.
 */
package com.dalvania.ledger.ui

internal class OpenDiagnosticsRef(private val model: LedgerViewModel) : () -> Unit {
    override fun invoke() {
        model.openDiagnostics()
    }
}
