/*
 * Calls LedgerRepository.get with the application as soon as the process starts.
 */
package com.dalvania.ledger

import android.app.Application
import com.dalvania.ledger.data.LedgerRepository

class LedgerApp : Application() {
    override fun onCreate() {
        super.onCreate()
        LedgerRepository.get(this)
    }
}
