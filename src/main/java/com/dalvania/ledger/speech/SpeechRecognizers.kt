/*
 * Maps a provider id to a recognizer, and any id other than "iflytek" throws
 * IllegalStateException.
 */
package com.dalvania.ledger.speech

/**
 * 现在只有讯飞一家。
 */
object SpeechRecognizers {
    fun create(providerId: String = "iflytek"): SpeechRecognizer = when (providerId) {
        "iflytek" -> IflytekSpeechRecognizer()
        else -> error("还没有接入这个语音服务")
    }
}
