package com.dalvania.core.model

/** Direction: does money leave you, arrive, get refunded, or not count at all? */
enum class Direction(val label: String) {
    EXPENSE("支出"),
    INCOME("收入"),
    REFUND("退款"),
    TRANSFER("不计收支");

    /**
     * TRANSFER's label is 不计收支, not Category's 转账; fromLabel needs that exact text after trimming.
     */
    companion object {
        /** Null for an unrecognized label — callers must handle it. */
        fun fromLabel(label: String): Direction? = entries.firstOrNull { it.label == label.trim() }
    }
}
