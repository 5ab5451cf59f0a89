package com.dalvania.core.parse

import com.dalvania.core.model.Direction

/** 捕获规则：规则 id、收支方向与匹配正则 */
data class CaptureRule(val id: String, val direction: Direction?, val regex: Regex)
