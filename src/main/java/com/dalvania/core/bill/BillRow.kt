package com.dalvania.core.bill

import com.dalvania.core.model.DuplicateStatus
import com.dalvania.core.model.ParsedCapture

/** 账单里的一行：解析结果，加上备份里带的分类与重复标记。 */
data class BillRow(
    val capture: ParsedCapture,
    val categoryHint: String?,
    val duplicateStatus: DuplicateStatus,
)
