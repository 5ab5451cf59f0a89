/*
 * Holds the three provider credentials; complete() is true only when none is blank.
 */
package com.dalvania.ledger.speech

/** Credentials for a speech provider. */
data class SpeechCredentials(
    val appId: String,
    val apiKey: String,
    val apiSecret: String,
) {
    fun complete(): Boolean =
        appId.isNotBlank() && apiKey.isNotBlank() && apiSecret.isNotBlank()
}
