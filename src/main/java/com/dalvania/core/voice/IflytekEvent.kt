package com.dalvania.core.voice

/** 一帧服务端事件：错误码、可选文本增量、是否终帧。 */
data class IflytekEvent(val code: Int, val message: String, val piece: IflytekPiece?, val finished: Boolean)
