package com.dalvania.core.model

/**
 * A transaction category: what the money was spent on.
 */
enum class Category(val label: String) {
    FOOD("餐饮"),
    TRANSPORT("交通"),
    SHOPPING("购物"),
    FUN("娱乐"),
    BILLS("生活缴费"),
    MEDICAL("医疗"),
    TRANSFER("转账"),
    INCOME("收入"),
    OTHER("其他");

    /**
     * labels follows enum declaration order, so reordering entries reorders every list built from
     * it.
     */
    companion object {
        /** All labels, in declaration order. */
        val labels: List<String> = entries.map { it.label }
    }
}
