/*
 * Keeps text pieces keyed by sn in ascending order, so the transcript is their concatenation in
 * sequence order.
 */
package com.dalvania.core.voice

/**
 * 把讯飞 sn 分片聚合成完整转写文本；替换（rpl）时先剔除被覆盖的区间再写入新片。
 */
internal class IflytekTranscript {
    private val parts = sortedMapOf<Int, String>()

    /** 加入一帧，返回当前完整文本。 */
    fun add(piece: IflytekPiece): String {
        if (piece.pgs == "rpl" && piece.replaceFrom != null && piece.replaceTo != null) {
            // For example, rg [2,3] with sn 4 removes pieces 2 and 3, then stores piece 4.
            parts.keys.filter { it in piece.replaceFrom..piece.replaceTo }.forEach(parts::remove)
        }
        parts[piece.sn] = piece.text
        return text()
    }

    fun text(): String = parts.values.joinToString("")
}
