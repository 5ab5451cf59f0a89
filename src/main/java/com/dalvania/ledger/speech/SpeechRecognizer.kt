/*
 * Declares what a speech provider must implement, and turns provider error codes into messages for
 * the user.
 */
package com.dalvania.ledger.speech

import kotlinx.coroutines.channels.ReceiveChannel

interface SpeechRecognizer {
    val providerId: String

    /**
     * 从 audio 收音频，推给服务。
     * 返回整句识别结果，中间结果交给 onPartial。
     */
    suspend fun recognize(
        credentials: SpeechCredentials,
        audio: ReceiveChannel<ByteArray>,
        onPartial: (String) -> Unit,
    ): String

    /**
     * 用这组密钥试一次连接，看能不能连上。
     */
    suspend fun testConnection(credentials: SpeechCredentials)
}

/** 把讯飞的错误码翻成人话。 */
fun explainSpeechError(code: Int, raw: String): String = when (code) {
    // Codes that share an arm get the same message, so 10106 gives the key text. Unlisted codes
    // show raw, or a network hint when raw is blank.
    10105, 10106, 10313 -> "密钥好像不对。请核对 APPID、APIKey、APISecret。"
    11200 -> "讯飞拒绝了。请确认这个应用已经开通「语音听写（流式版）」，并且三个密钥都填对了。"
    401, 403 -> "没有通过讯飞的校验。请核对密钥，并确认手机时间是准的。"
    10114, 10163 -> "讯飞超时了，请再按住说一次。"
    else -> if (raw.isBlank()) "没有连上讯飞，请检查网络后再试。" else "讯飞没有接受：$raw"
}
