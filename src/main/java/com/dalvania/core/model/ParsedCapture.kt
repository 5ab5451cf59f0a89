package com.dalvania.core.model

/**
 * 解析结果。
 *
 * - [externalId]：外部单号，可为空。
 * - [sourcePackage]：来源包名，可为空。
 */
data class ParsedCapture(
    val amountCents: Long,
    val direction: Direction,
    val merchant: String,
    val source: PaySource,
    val occurredAt: Long,
    val rawText: String,
    val ruleId: String,
    val paymentMethod: String? = null,
    val note: String = "",
    val externalId: String? = null,
    val sourcePackage: String? = null,
)
