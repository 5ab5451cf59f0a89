/*
 * Holds one immutable snapshot of what the ledger screen shows: the month's transactions and
 * summary, plus flags for dialogs, permissions, import progress and the speech setup flow.
 */
package com.dalvania.ledger.ui

import com.dalvania.core.model.MonthSummary
import java.time.YearMonth

/**
 * Only onboardingDone and month must be given; the filter defaults to ALL, and every other field
 * starts empty, null or false.
 */
data class LedgerUiState(
    val onboardingDone: Boolean,
    val month: YearMonth,
    val filter: TxnFilter = TxnFilter.ALL,
    val transactions: List<TxnUi> = emptyList(),
    val summary: MonthSummary = MonthSummary.EMPTY,
    val listenerEnabled: Boolean = false,
    val batteryIgnored: Boolean = false,
    val importing: Boolean = false,
    val banner: String? = null,
    val editor: EditorState? = null,
    val confirmDelete: Boolean = false,
    val speechReady: Boolean = false,
    val voice: VoiceUi? = null,
    val askSpeechSetup: Boolean = false,
    val askMicPermission: Boolean = false,
    val openSpeechSettings: Boolean = false,
    val speechTesting: Boolean = false,
    val speechTestMessage: String? = null,
    val showDiagnostics: Boolean = false,
)
