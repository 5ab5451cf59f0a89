/*
 * Turns one server JSON frame into an IflytekEvent, carrying the error code, an end flag and a
 * text piece built from the recognised words.
 */
package com.dalvania.core.voice

/**
 * 解析讯飞听写的一帧服务端 JSON。
 * 缺 code 则视为 -1。
 */
internal fun parseIflytekEvent(json: String): IflytekEvent {
    val root = MiniJson.parse(json).asObject()
    val code = root.int("code") ?: -1
    val message = root.str("message").orEmpty()
    val data = root.obj("data")
    val status = data?.int("status")
    val result = data?.obj("result")
    // A frame ends the stream when data.status is 2 or result.ls is true.
    val finished = status == 2 || result?.bool("ls") == true

    val piece = if (result != null) {
        // Only the first cw candidate of each ws entry is kept; a missing word adds an empty
        // string.
        val text = result.arr("ws").orEmpty().joinToString("") { ws ->
            ws.asObject().arr("cw").orEmpty().firstOrNull()?.asObject()?.str("w").orEmpty()
        }
        val rg = result.arr("rg")?.mapNotNull { it.asInt() }
        IflytekPiece(
            sn = result.int("sn") ?: 0,
            text = text,
            pgs = result.str("pgs"),
            replaceFrom = rg?.getOrNull(0),
            replaceTo = rg?.getOrNull(1),
        )
    } else null

    return IflytekEvent(code, message, piece, finished)
}
