package com.dalvania.core.voice

/**
 * 讯飞结果片段。pgs=rpl 时 [replaceFrom..replaceTo] 是被覆盖的 sn 区间。
 */
data class IflytekPiece(
    val sn: Int,
    val text: String,
    val pgs: String?,
    val replaceFrom: Int?,
    val replaceTo: Int?,
)
