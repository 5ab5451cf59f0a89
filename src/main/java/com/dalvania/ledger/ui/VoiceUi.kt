/*
 * Defines two recording-overlay states, Listening and Recognizing, which share the transcript
 * through partial.
 */
package com.dalvania.ledger.ui

/** 录音层的界面状态。 */
interface VoiceUi {
    val partial: String

    /** 正在录音，partial 为当前的转写文稿。 */
    data class Listening(override val partial: String) : VoiceUi

    /** 正在识别，partial 为已有的部分结果。 */
    data class Recognizing(override val partial: String) : VoiceUi
}
