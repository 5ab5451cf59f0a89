/*
 * Turns an exported bill file into import rows. parse detects an Excel (ZIP) or text payload,
 * reads it into a table of string cells, and sends it either to the reader for the app's own
 * backup or to the shared WeChat/Alipay reader. Both readers take the first row that looks like a
 * header, map column names to indices, and turn each later row into a ParsedCapture inside a
 * BillRow, counting the rows they drop. A run that yields no rows is reported as a failure, not as
 * an empty success.
 */
package com.dalvania.core.bill

import com.dalvania.core.model.BillKind
import com.dalvania.core.model.Direction
import com.dalvania.core.model.DuplicateStatus
import com.dalvania.core.model.MoneyFormat
import com.dalvania.core.model.ParsedCapture
import com.dalvania.core.model.PaySource
import com.dalvania.core.model.Zones
import com.dalvania.core.parse.MerchantText
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.math.absoluteValue
import kotlin.math.roundToInt
import kotlin.text.Charsets

object BillParser {

    /**
     * Problems come back as failure results rather than exceptions. The XLSX read is wrapped so
     * that a corrupt archive also becomes a failure. The zone turns the bill's wall-clock times
     * into epoch milliseconds.
     */
    fun parse(kind: BillKind, bytes: ByteArray, zone: ZoneId = Zones.SHANGHAI): BillParseResult {
        if (bytes.isEmpty()) return BillParseResult.failure("文件是空的")

        val table = when {
            bytes.isZip() -> {
                // Own backups are expected as CSV, so any ZIP input of that kind is rejected
                // before it is read.
                if (kind == BillKind.OWN) {
                    return BillParseResult.failure("本应用的备份是 CSV，不是表格")
                }
                runCatching { XlsxReader.read(bytes) }.getOrElse {
                    return BillParseResult.failure("没能读出这个 Excel 文件")
                }
            }
            else -> CsvTable.parse(decodeText(bytes))
        }
        if (table.isEmpty()) return BillParseResult.failure("文件里没有内容")

        return when (kind) {
            BillKind.OWN -> parseOwn(table, zone)
            BillKind.WECHAT -> parseChannel(table, zone, PaySource.WECHAT_BILL, wechat = true)
            BillKind.ALIPAY -> parseChannel(table, zone, PaySource.ALIPAY_BILL, wechat = false)
        }
    }

    // --- 自家 CSV 备份 ---
    private fun parseOwn(table: List<List<String>>, zone: ZoneId): BillParseResult {
        // The header row is the first row whose normalised cells include the time, direction and
        // amount names exactly. Any preamble rows above it are ignored.
        val headerAt = table.indexOfFirst { row ->
            val h = row.map(::normHeader)
            "时间" in h && "收支" in h && "金额" in h
        }
        if (headerAt < 0) return BillParseResult.failure("这不是荷包酱导出的备份")

        val header = table[headerAt].map(::normHeader)
        // A missing column gives index -1, which getOrElse turns into an empty string, so absent
        // optional columns read as blank. Values are trimmed and lose a leading BOM.
        fun at(row: List<String>, name: String) =
            row.getOrElse(header.indexOf(name)) { "" }.trim().trim('\t').removePrefix("\uFEFF")

        val rows = mutableListOf<BillRow>()
        var discarded = 0
        for (row in table.drop(headerAt + 1)) {
            val occurredAt = parseBillTime(at(row, "时间"), zone)
            // The sign is dropped, so "-12.50" and "12.50" give the same amount; the direction
            // comes only from the direction column.
            val amount = MoneyFormat.parseYuan(at(row, "金额"))?.absoluteValue
            val direction = Direction.fromLabel(at(row, "收支"))
            // A row without a parseable time, a positive amount or a known direction label is
            // counted as discarded and skipped silently.
            if (occurredAt == null || amount == null || amount <= 0 || direction == null) {
                discarded++
                continue
            }
            // A blank merchant falls back to a placeholder name, and an unknown source label falls
            // back to MANUAL.
            val merchant = at(row, "商户").ifBlank { "未命名" }
            val source = PaySource.fromLabel(at(row, "来源")) ?: PaySource.MANUAL
            val capture = ParsedCapture(
                amountCents = amount,
                direction = direction,
                merchant = merchant,
                source = source,
                occurredAt = occurredAt,
                rawText = at(row, "原始内容").take(1000),
                ruleId = "own-backup",
                paymentMethod = at(row, "支付方式").ifBlank { null },
                note = at(row, "备注"),
                externalId = at(row, "外部单号").ifBlank { null },
            )
            // The category hint and duplicate status from the backup are carried through only on
            // this path; channel rows get null and NONE.
            rows += BillRow(
                capture = capture,
                categoryHint = at(row, "分类").ifBlank { null },
                duplicateStatus = DuplicateStatus.fromLabel(at(row, "重复标记")),
            )
        }
        if (rows.isEmpty()) return BillParseResult.failure("备份里没有能导入的记录")
        return BillParseResult(rows, discarded, null)
    }

    // --- 微信 / 支付宝 导出账单 ---
    private fun parseChannel(
        table: List<List<String>>,
        zone: ZoneId,
        source: PaySource,
        wechat: Boolean,
    ): BillParseResult {
        // For channel bills, the header needs a cell with a time-like name or exactly the
        // trade-number name, plus a cell containing the amount name.
        val headerAt = table.indexOfFirst { row ->
            val h = row.map(::normHeader)
            h.any { "交易时间" in it || "付款时间" in it || it == "交易号" } && h.any { "金额" in it }
        }
        if (headerAt < 0) {
            return BillParseResult.failure(
                "没有找到${if (wechat) "微信" else "支付宝"}账单的表头。" +
                    "请选原始导出的文件，不要选改过列名的表。",
            )
        }
        val header = table[headerAt].map(::normHeader)
        // Every alias is tried for an exact match before any alias is tried as a substring. So an
        // exact match on a later column beats a containment match on an earlier column, and alias
        // order sets priority. Returns -1 when nothing matches.
        fun pick(vararg names: String): Int {
            for (n in names) {
                val i = header.indexOfFirst { it == n }
                if (i >= 0) return i
            }
            for (n in names) {
                val i = header.indexOfFirst { n in it }
                if (i >= 0) return i
            }
            return -1
        }
        // An index of -1 or one past the end of a short row yields an empty string.
        fun at(row: List<String>, i: Int) =
            if (i < 0 || i >= row.size) "" else row[i].trim().trim('\t').removePrefix("\uFEFF")

        // 两种账单的列名不一样，按别名找列：先找完全相同的，再找包含的
        val timeCol = pick(
            *(if (wechat) arrayOf("交易时间") else arrayOf("付款时间", "交易创建时间", "交易时间")),
        )
        val amountCol = pick("金额(元)", "金额")
        val directionCol = pick("收/支")
        val merchantCol = pick("交易对方")
        val goodsCol = pick("商品名称", "商品说明", "商品")
        val statusCol = pick("当前状态", "交易状态")
        val idCol = pick(
            *(if (wechat) arrayOf("交易单号", "交易号") else arrayOf("交易号", "交易订单号", "交易单号")),
        )
        val methodCol = pick("支付方式", "收/付款方式")
        val typeCol = pick("交易类型", "交易分类", "类型")
        val noteCol = pick("备注")

        // Only time and amount are required; every other column may be -1 and then reads as blank.
        if (timeCol < 0 || amountCol < 0) {
            return BillParseResult.failure("表头里缺少时间或金额")
        }

        val rows = mutableListOf<BillRow>()
        var discarded = 0
        for (row in table.drop(headerAt + 1)) {
            // Fully blank rows are skipped without being counted as discarded.
            if (row.all { it.isBlank() }) continue
            val status = at(row, statusCol)
            val type = at(row, typeCol)
            val dirText = at(row, directionCol)

            // Closed, failed, cancelled and unpaid transactions are counted as discarded before
            // anything else is parsed.
            if (shouldSkipStatus(status)) {
                discarded++
                continue
            }

            // Checks run in order. A refund mention in status or type wins unless the direction
            // text says expense; next come expense and income. Anything else, including a blank
            // direction, ends as TRANSFER. Example: a refund status with direction "收入" gives
            // REFUND.
            val direction = when {
                (status.contains("退款") || type.contains("退款")) && "支出" !in dirText -> Direction.REFUND
                "支出" in dirText -> Direction.EXPENSE
                "收入" in dirText -> Direction.INCOME
                "不计" in dirText || dirText == "/" || dirText == "／" -> Direction.TRANSFER
                "提现" in type || "充值" in type || "零钱通" in type -> Direction.TRANSFER
                else -> Direction.TRANSFER
            }
            // “收/支”是空的，也算作转账

            val occurredAt = parseBillTime(at(row, timeCol), zone)
            val amount = MoneyFormat.parseYuan(at(row, amountCol))?.absoluteValue
            if (direction == null || occurredAt == null || amount == null || amount <= 0) {
                discarded++
                continue
            }

            // A lone slash in the goods column counts as empty.
            val goods = at(row, goodsCol).let { if (it == "/") "" else it }
            // The merchant falls back from the cleaned counterparty to the cleaned goods text,
            // then to the channel's fixed name.
            val merchant = MerchantText.clean(at(row, merchantCol)).ifBlank { MerchantText.clean(goods) }
                .ifBlank { if (wechat) "微信支付" else "支付宝" }

            // Joins goods, type and note with spaces, dropping blanks, slashes and exact repeats.
            // Example: goods "Coffee", type "Coffee" and an empty note give "Coffee".
            val note = listOf(goods, type, at(row, noteCol)).map { it.trim() }
                .filter { it.isNotBlank() && it != "/" }
                .distinct().joinToString(" ")

            // rawText keeps the whole row joined by " | ", capped at 500 characters, and ruleId
            // records which channel produced the row.
            val capture = ParsedCapture(
                amountCents = amount,
                direction = direction,
                merchant = merchant,
                source = source,
                occurredAt = occurredAt,
                rawText = row.joinToString(" | ").take(500),
                ruleId = if (wechat) "wechat-bill" else "alipay-bill",
                paymentMethod = at(row, methodCol).ifBlank { null },
                note = note,
                externalId = at(row, idCol).ifBlank { null },
            )
            rows += BillRow(capture, categoryHint = null, duplicateStatus = DuplicateStatus.NONE)
        }
        if (rows.isEmpty()) {
            return BillParseResult.failure("没有导入任何记录。文件可能只有说明，没有明细。")
        }
        return BillParseResult(rows, discarded, null)
    }

    // 关闭、失败、取消、未支付的交易不导入
    private fun shouldSkipStatus(status: String): Boolean {
        // Spaces are removed before substring matching, and a blank status never causes a skip.
        val s = status.replace(" ", "")
        if (s.isBlank()) return false
        return listOf(
            "交易关闭", "已关闭", "支付失败", "付款失败",
            "已取消", "交易取消",
            "未支付", "待支付",
        ).any { it in s }
    }

    /**
     * 账单里的时间都是本地时间。空串、斜杠、不认识的格式返回 null，
     * 算坏行丢掉，不能拿 0 顶上，0 是 1970 年。
     */
    fun parseBillTime(raw: String, zone: ZoneId): Long? {
        val s = raw.trim()
        if (s.isEmpty() || s == "/") return null
        // Both patterns need a four-digit year starting with 20; the time and the seconds are
        // optional. find matches anywhere in the text, so "2024/3/5 9:07" gives 2024-03-05
        // 09:07:00 local time.
        val r1 = Regex("(20\\d{2})[-/](\\d{1,2})[-/](\\d{1,2})(?:\\s+(\\d{1,2}):(\\d{2})(?::(\\d{2}))?)?")
        val r2 = Regex("(20\\d{2})年(\\d{1,2})月(\\d{1,2})日(?:\\s*(\\d{1,2}):(\\d{2})(?::(\\d{2}))?)?")
        for (r in listOf(r1, r2)) {
            val m = r.find(s) ?: continue
            // Groups that did not match are empty strings, so toIntOrNull falls back to 0 and a
            // date-only value means midnight.
            val (y, mo, d, h, mi, se) = m.destructured
            // Only the first pattern that finds a match is used. An impossible date such as month
            // 13 makes ZonedDateTime throw, and the result is null without trying the serial path.
            return runCatching {
                ZonedDateTime.of(
                    y.toInt(), mo.toInt(), d.toInt(),
                    h.toIntOrNull() ?: 0, mi.toIntOrNull() ?: 0, se.toIntOrNull() ?: 0,
                    0, zone,
                ).toInstant().toEpochMilli()
            }.getOrNull()
        }
        // Excel 有时把日期存成天数
        val serial = s.toDoubleOrNull()
        // Numbers inside this range are read as Excel day serials; any other value falls through
        // to null.
        if (serial != null && serial in 20_000.0..80_000.0) {
            val days = serial.toLong()
            // The day fraction becomes seconds: 45000.5 gives 43200, which is 12:00:00. The clamp
            // keeps rounding from reaching 86400, which ofSecondOfDay rejects.
            val secFrac = ((serial - days) * 86400.0).roundToInt().coerceIn(0, 86399)
            val date = LocalDate.of(1899, 12, 30).plusDays(days)
            return ZonedDateTime.of(date, LocalTime.ofSecondOfDay(secFrac.toLong()), zone)
                .toInstant().toEpochMilli()
        }
        return null
    }

    /**
     * Removes the BOM and spaces, and maps full-width parentheses and slash to ASCII so aliases
     * match either width.
     */
    private fun normHeader(value: String) = value
        .trim().removePrefix("\uFEFF").replace(" ", "")
        .replace("（", "(").replace("）", ")")
        .replace("／", "/")

    /**
     * Compares the first two bytes with the ZIP signature "PK" that XLSX files start with.
     */
    private fun ByteArray.isZip(): Boolean =
        size >= 4 && this[0].toInt() == 0x50 && this[1].toInt() == 0x4B

    /** 带 BOM 按 UTF-8 读；否则严格 UTF-8 和 GB18030 各解一次，取能认出表头的那个。 */
    fun decodeText(bytes: ByteArray): String {
        val start = if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() &&
            bytes[2] == 0xBF.toByte()
        ) 3 else 0
        // With a UTF-8 BOM, the bytes after it are decoded as UTF-8 without any other check.
        if (start == 3) return String(bytes.copyOfRange(3, bytes.size), Charsets.UTF_8)
        // The strict UTF-8 decode returns null on any malformed byte, while the GB18030 decode
        // always yields text.
        val utf8 = bytes.decodeStrict(Charsets.UTF_8)
        val gb = String(bytes, Charset.forName("GB18030"))
        // Preference order: valid UTF-8 showing header words, then GB18030 showing them, then any
        // valid UTF-8, then GB18030.
        return when {
            utf8 != null && utf8.decodeTextUseful() -> utf8
            gb.decodeTextUseful() -> gb
            utf8 != null -> utf8
            else -> gb
        }
    }

    /**
     * Only channel-bill header words are looked for. Text without them is decided by UTF-8
     * validity alone.
     */
    private fun String.decodeTextUseful(): Boolean =
        "交易时间" in this || "交易号" in this || "收/支" in this

    /**
     * The REPORT actions make decode throw CharacterCodingException on bad input, and that
     * exception is turned into null.
     */
    private fun ByteArray.decodeStrict(charset: Charset): String? = try {
        charset.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(this))
            .toString()
    } catch (_: CharacterCodingException) {
        null
    }
}
