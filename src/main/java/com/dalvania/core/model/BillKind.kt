package com.dalvania.core.model

/** 一条账单的来源。 */
enum class BillKind { WECHAT, ALIPAY, OWN }
