package com.dalvania.core.model

/** One category's share within the month. */
data class CategorySlice(val category: String, val amountCents: Long, val percent: Int)
