package com.dalvania.ledger.data

/** Result of attempting to persist one capture. */
sealed interface InsertResult {
    /** Inserted with the new row [id]; [suspected] tells whether it was flagged as suspected. */
    data class Inserted(val id: Long, val suspected: Boolean) : InsertResult
    /**
     * Nothing was persisted for this capture, so no row id exists.
     */
    data object Skipped : InsertResult
}
