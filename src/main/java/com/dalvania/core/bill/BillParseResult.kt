package com.dalvania.core.bill

/** 账单解析结果：能导入的行、解析时丢掉的行数，以及一行都没有时的原因。 */
data class BillParseResult(
    val rows: List<BillRow>,
    val skipped: Int,
    val error: String?,
) {
    companion object {
        fun failure(message: String) = BillParseResult(emptyList(), 0, message)
    }
}
