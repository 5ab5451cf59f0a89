/*
 * Lists the transaction-list filters, each holding its display label.
 */
package com.dalvania.ledger.ui

/** 交易列表的筛选维度。 */
enum class TxnFilter(val label: String) {
    ALL("全部"),
    EXPENSE("支出"),
    INCOME("收入"),
    REFUND("退款"),
    SUSPECTED("疑似重复"),
}
