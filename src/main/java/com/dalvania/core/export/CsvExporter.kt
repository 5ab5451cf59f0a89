/*
 * Turns export rows into one CSV string: a BOM, a header line, then one line per row, with every
 * cell quoted by cell.
 */
package com.dalvania.core.export

import com.dalvania.core.model.MoneyFormat
import com.dalvania.core.model.TimeFormat

object CsvExporter {
    /**
     * Column titles; their order must match the field list that export builds for each row.
     */
    val headers = listOf(
        "时间", "收支", "金额", "商户", "分类", "来源", "支付方式", "备注", "重复标记", "外部单号", "原始内容"
    )

    fun export(rows: List<ExportRow>): String = buildString {
        // BOM so spreadsheet apps detect UTF-8
        append('\uFEFF')
        appendLine(headers.joinToString(",") { cell(it) })
        rows.forEach { row ->
            appendLine(
                listOf(
                    TimeFormat.dateTime(row.occurredAt),
                    row.direction.label,
                    MoneyFormat.plain(row.amountCents),
                    row.merchant,
                    row.category,
                    row.source.label,
                    row.paymentMethod,
                    row.note,
                    row.duplicateStatus.label,
                    row.externalId,
                    row.rawText
                ).joinToString(",") { cell(it) }
            )
        }
    }

    /**
     * Quotes every value and doubles inner quotes, so a"b becomes "a""b", and commas or line
     * breaks stay inside one cell.
     */
    fun cell(value: String): String = "\"${value.replace("\"", "\"\"")}\""
}
