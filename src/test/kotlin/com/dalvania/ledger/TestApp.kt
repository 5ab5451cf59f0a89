package com.dalvania.ledger

import android.os.Looper
import com.dalvania.ledger.data.LedgerRepository
import com.dalvania.ledger.data.db.AppDatabase
import org.robolectric.Shadows.shadowOf

/** Robolectric keeps one class loader across tests, so the app's singletons would outlive a test's files: drop them. */
fun resetSingletons() {
    val db = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (db.get(null) as AppDatabase?)?.close()
    db.set(null, null)
    LedgerRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}

/** Runs the main looper until [done] holds (the database and the model work on other threads). */
fun awaitMain(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}
