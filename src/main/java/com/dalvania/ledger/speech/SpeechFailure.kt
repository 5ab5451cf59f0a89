/*
 * An exception carrying a provider error code, with its message built by explainSpeechError.
 */
package com.dalvania.ledger.speech

class SpeechFailure(val code: Int, raw: String) : Exception(explainSpeechError(code, raw))
