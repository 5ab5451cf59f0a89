package com.dalvania.core.parse

import com.dalvania.core.model.ParsedCapture

/** 解析结果：要么抓到了，要么老老实实说为什么没抓。 */
data class ParseDiagnosis(
    val capture: ParsedCapture?,
    val reason: String,
)
