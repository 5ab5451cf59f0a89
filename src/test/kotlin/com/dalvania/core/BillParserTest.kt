/*
 * Runs BillParser end to end on in-memory files: a hand-built .xlsx for BillKind.WECHAT, a
 * GB18030-encoded CSV for BillKind.ALIPAY, and CsvExporter output for BillKind.OWN, which must
 * parse back to the same ExportRow. Each import test checks both the captured rows and the skipped
 * count. Separate tests pin the error strings returned for unreadable files. Expected times all
 * come from at(), so results are compared as epoch milliseconds in Zones.SHANGHAI.
 */
package com.dalvania.core

import com.dalvania.core.bill.BillParser
import com.dalvania.core.export.CsvExporter
import com.dalvania.core.export.ExportRow
import com.dalvania.core.model.BillKind
import com.dalvania.core.model.Direction
import com.dalvania.core.model.DuplicateStatus
import com.dalvania.core.model.PaySource
import com.dalvania.core.model.Zones
import java.io.ByteArrayOutputStream
import java.time.ZonedDateTime
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BillParserTest {
    /**
     * Year and month are fixed and only day, hour and minute vary. Converting through
     * Zones.SHANGHAI makes the expectations agree with parseBillTime, which the tests also call
     * with that zone.
     */
    private fun at(d: Int, h: Int, m: Int) = ZonedDateTime.of(2026, 10, d, h, m, 0, 0, Zones.SHANGHAI).toInstant().toEpochMilli()

    /** A minimal .xlsx: shared strings for the text cells, a number cell, and a gap between columns. */
    private fun xlsx(rows: List<List<String>>): ByteArray {
        // Every non-empty cell that does not parse as a number enters the shared-string table
        // once. Its index in this distinct list is the value written into the text cell.
        val shared = rows.flatten().filter { it.toDoubleOrNull() == null && it.isNotEmpty() }.distinct()
        val sheet = rows.mapIndexed { r, row ->
            row.mapIndexedNotNull { c, v ->
                val ref = "${'A' + c}${r + 1}"
                // Empty cells are left out entirely, so a row with a blank column has a gap in its
                // cell references that the parser must step over. Numbers go inline; text cells
                // point into the shared table.
                when {
                    v.isEmpty() -> null
                    v.toDoubleOrNull() != null -> "<c r=\"$ref\"><v>$v</v></c>"
                    else -> "<c r=\"$ref\" t=\"s\"><v>${shared.indexOf(v)}</v></c>"
                }
            }.joinToString("", "<row r=\"${r + 1}\">", "</row>")
        }.joinToString("")
        val ns = "xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\""
        val out = ByteArrayOutputStream()
        // Only two entries are written, the shared strings and the first worksheet, so the parser
        // has to manage with just these.
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("xl/sharedStrings.xml"))
            zip.write("<sst $ns>${shared.joinToString("") { "<si><t>$it</t></si>" }}</sst>".toByteArray())
            zip.putNextEntry(ZipEntry("xl/worksheets/sheet1.xml"))
            zip.write("<worksheet $ns><sheetData>$sheet</sheetData></worksheet>".toByteArray())
        }
        return out.toByteArray()
    }

    @Test
    fun weChatXlsx() {
        // Two title lines come before the header, so the parser cannot assume the header is the
        // first row.
        val bytes = xlsx(listOf(
            listOf("微信支付账单明细"),
            listOf("----------------------微信支付账单明细列表--------------------"),
            listOf("交易时间", "交易类型", "交易对方", "商品", "收/支", "金额(元)", "支付方式", "当前状态", "交易单号", "商户单号", "备注"),
            listOf("2026-10-08 12:30:00", "商户消费", "星巴克", "拿铁", "支出", "32.5", "零钱", "支付成功", "4200001", "", "/"),
            listOf("2026-10-08 13:00:00", "转账", "张三", "/", "收入", "¥100.00", "/", "已收钱", "4200002", "", "/"),
            listOf("2026-10-08 14:00:00", "商户消费", "某店", "/", "支出", "¥5.00", "零钱", "已关闭", "4200003", "", "/"),
        ))
        val result = BillParser.parse(BillKind.WECHAT, bytes)
        // The third data row, whose status marks it closed, is the one skipped. The other two come
        // back in file order.
        assertEquals(1, result.skipped)
        val (coffee, transfer) = result.rows.map { it.capture }
        // The plain 32.5 becomes 3250 cents. The note joins the goods column and the transaction
        // type with a space, and ruleId marks the row as coming from this bill format.
        assertEquals(listOf(3250L, Direction.EXPENSE, "星巴克", PaySource.WECHAT_BILL, at(8, 12, 30), "零钱", "拿铁 商户消费", "4200001", "wechat-bill"),
            listOf(coffee.amountCents, coffee.direction, coffee.merchant, coffee.source, coffee.occurredAt, coffee.paymentMethod, coffee.note, coffee.externalId, coffee.ruleId))
        // The transfer amount carries a currency sign and still gives 10000 cents.
        assertEquals(listOf(10000L, Direction.INCOME, "张三"), listOf(transfer.amountCents, transfer.direction, transfer.merchant))
    }

    @Test
    fun alipayCsvInGb18030() {
        // Lines are joined with CRLF and each ends with a comma. The order numbers carry a
        // trailing tab, which the assertions on externalId below show must be stripped.
        val csv = listOf(
            "支付宝交易明细",
            "导出时间：[2026-10-09 10:00:00]",
            "交易时间,交易分类,交易对方,对方账号,商品说明,收/支,金额,收/付款方式,交易状态,交易订单号,商家订单号,备注,",
            "2026-10-07 09:15:00,餐饮美食,肯德基,ken***@x.com,早餐套餐,支出,25.00,花呗,交易成功,2026100722001\t,T123\t,,",
            "2026-10-07 10:00:00,日用百货,超市,,,支出,10.00,余额,交易关闭,2026100722002\t,,,",
            "2026-10-07 11:00:00,退款,京东,,退款-耳机,不计收支,99.00,余额,退款成功,2026100722003\t,,,",
        ).joinToString("\r\n")
        // The bytes are GB18030, not UTF-8, so a parse that got the charset wrong would not match
        // the Chinese header.
        val result = BillParser.parse(BillKind.ALIPAY, csv.toByteArray(charset("GB18030")))
        // The closed transaction is skipped. The refund row is marked neither income nor expense,
        // yet it is still kept and comes back as REFUND.
        assertEquals(1, result.skipped)
        val (kfc, refund) = result.rows.map { it.capture }
        assertEquals(listOf(2500L, Direction.EXPENSE, "肯德基", at(7, 9, 15), "花呗", "2026100722001", "alipay-bill"),
            listOf(kfc.amountCents, kfc.direction, kfc.merchant, kfc.occurredAt, kfc.paymentMethod, kfc.externalId, kfc.ruleId))
        assertEquals(listOf(9900L, Direction.REFUND, PaySource.ALIPAY_BILL), listOf(refund.amountCents, refund.direction, refund.source))
    }

    @Test
    fun ownBackupReadsBackWhatWasExported() {
        // The raw text holds a quote, a comma and a newline, so the round trip only passes if the
        // exporter escapes them and the parser undoes that.
        val row = ExportRow(at(8, 12, 30), Direction.EXPENSE, 3250, "星巴克", "餐饮", PaySource.WECHAT, "零钱",
            "和同事", DuplicateStatus.CONFIRMED_KEEP, "4200001", "向\"星巴克\"付款, 32.50元\n第二行")
        val result = BillParser.parse(BillKind.OWN, CsvExporter.export(listOf(row)).toByteArray())
        val back = result.rows.single()
        val c = back.capture
        // The test rebuilds an ExportRow from the parsed result and compares it with the original.
        // This checks every exported column, including the category hint and the duplicate status,
        // which sit beside the capture rather than in it.
        assertEquals(row, ExportRow(c.occurredAt, c.direction, c.amountCents, c.merchant, back.categoryHint!!, c.source,
            c.paymentMethod!!, c.note, back.duplicateStatus, c.externalId!!, c.rawText))
        assertEquals("own-backup", c.ruleId)
    }

    @Test
    fun unreadableFilesSayWhy() {
        // An unreadable file gives an error string instead of rows. The cases are: no bytes at
        // all, a spreadsheet given as a backup, CSV without the backup header, an export missing
        // its expected header, and a backup with no usable row.
        assertEquals("文件是空的", BillParser.parse(BillKind.WECHAT, ByteArray(0)).error)
        assertEquals("本应用的备份是 CSV，不是表格", BillParser.parse(BillKind.OWN, xlsx(listOf(listOf("时间")))).error)
        // Only the prefix of this message is pinned, so the rest of its wording can change without
        // breaking the test.
        assertTrue(BillParser.parse(BillKind.OWN, "a,b\n1,2".toByteArray()).error!!.startsWith("这不是"))
        assertEquals("没有找到支付宝账单的表头。请选原始导出的文件，不要选改过列名的表。", BillParser.parse(BillKind.ALIPAY, "a,b\n1,2".toByteArray()).error)
        // The only row has a slash for its time and a zero amount, so nothing can be imported.
        assertEquals("备份里没有能导入的记录", BillParser.parse(BillKind.OWN, "时间,收支,金额\n/,支出,0".toByteArray()).error)
    }

    @Test
    fun billTimesInTheirWrittenForms() {
        // A written Chinese date without leading zeros is accepted, and so is a bare number; the
        // test pins that number to 12:00 on day 8.
        assertEquals(at(8, 12, 30), BillParser.parseBillTime("2026年10月8日 12:30", Zones.SHANGHAI))
        assertEquals(at(8, 12, 0), BillParser.parseBillTime("46303.5", Zones.SHANGHAI))
        // Month 13 gives null, not an exception.
        assertEquals(null, BillParser.parseBillTime("2026-13-01", Zones.SHANGHAI))
    }
}
