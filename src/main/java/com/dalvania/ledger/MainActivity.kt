/*
 * Hosts the Compose UI by turning on edge-to-edge drawing and then rendering RootScreen inside
 * LedgerTheme, driven by a LedgerViewModel.
 */
package com.dalvania.ledger

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalvania.ledger.ui.LedgerTheme
import com.dalvania.ledger.ui.LedgerViewModel
import com.dalvania.ledger.ui.RootScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            LedgerTheme {
                // viewModel() keeps one instance for this activity across recompositions and
                // configuration changes, and uses the factory only when none exists yet.
                val viewModel: LedgerViewModel = viewModel(factory = LedgerViewModel.factory(application))
                RootScreen(viewModel = viewModel)
            }
        }
    }
}
