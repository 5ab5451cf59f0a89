/*
 * Builds a LedgerViewModel from the Application for any requested class, the same way the
 * companion factory in LedgerViewModel does.
 */
package com.dalvania.ledger.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** 创建 [LedgerViewModel] 的显式 Factory。 */
internal class LedgerViewModelFactory(private val app: Application) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = LedgerViewModel(app) as T
}
