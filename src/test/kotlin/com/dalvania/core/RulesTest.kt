/*
 * Unit tests for the pure rules behind the ledger. They cover Deduper's decision for an incoming
 * transaction against existing ones, and which members of a duplicate group count toward totals.
 * They also cover Categorizer's choice, MoneyFormat's cent-exact parsing and formatting, Chinese
 * numeral parsing, VoiceDraftParser, and Summary's totals and percentages. incoming and existing
 * both fix 3250 cents and EXPENSE, so each dedupe case varies only source, merchant, time, raw
 * text and external id.
 */
package com.dalvania.core

import com.dalvania.core.category.Categorizer
import com.dalvania.core.dedupe.DedupeDecision
import com.dalvania.core.dedupe.Deduper
import com.dalvania.core.dedupe.ExistingTxn
import com.dalvania.core.dedupe.GroupMember
import com.dalvania.core.dedupe.IncomingTxn
import com.dalvania.core.model.CategorySlice
import com.dalvania.core.model.CountedEntry
import com.dalvania.core.model.Direction
import com.dalvania.core.model.DuplicateStatus
import com.dalvania.core.model.MoneyFormat
import com.dalvania.core.model.PaySource
import com.dalvania.core.model.Zones
import com.dalvania.core.summary.Summary
import com.dalvania.core.voice.VoiceDraftParser
import com.dalvania.core.voice.parseChineseInteger
import java.time.Instant
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RulesTest {
    /**
     * Arbitrary fixed base time in epoch milliseconds. Offsets are in milliseconds, so 60_000 is
     * one minute and 600_000 is ten.
     */
    private val t0 = 1_760_000_000_000L
    private fun incoming(source: PaySource, merchant: String, at: Long = t0, raw: String = "raw", ext: String? = null) =
        IncomingTxn(3250, Direction.EXPENSE, merchant, source, at, raw, ext)
    private fun existing(id: Long, source: PaySource, merchant: String, at: Long = t0, raw: String = "old", ext: String? = null) =
        ExistingTxn(id, 3250, Direction.EXPENSE, merchant, source, at, raw, ext, null, DuplicateStatus.NONE)

    @Test
    fun dedupeDecisions() {
        // A matching external id gives a hard skip even though the merchants differ.
        assertEquals(DedupeDecision.SkipHard(1), Deduper.decide(incoming(PaySource.WECHAT, "星巴克", ext = "A1"), listOf(existing(1, PaySource.WECHAT, "x", ext = "A1"))))
        // Same source, one minute apart, and raw texts that differ only in spaces: the incoming
        // one is treated as a repost of row 2.
        assertEquals(DedupeDecision.SkipRepost(2), Deduper.decide(incoming(PaySource.WECHAT, "星巴克", t0 + 60_000, raw = "向 星巴克 付款"), listOf(existing(2, PaySource.WECHAT, "星巴克", raw = "向星巴克付款"))))
        // The merchants are equal once trimmed, and the bill source and instant are the same, so
        // it is a hard skip.
        assertEquals(DedupeDecision.SkipHard(3), Deduper.decide(incoming(PaySource.WECHAT_BILL, "星巴克"), listOf(existing(3, PaySource.WECHAT_BILL, " 星巴克 "))))
        // cross-source within 15 minutes and a compatible merchant is suspected; same source needs 3 minutes
        assertEquals(DedupeDecision.Save(listOf(4L)), Deduper.decide(incoming(PaySource.BANK_SMS, "招商银行", t0 + 600_000), listOf(existing(4, PaySource.WECHAT, "星巴克"))))
        // Same source, ten minutes later: this is outside the three-minute same-source window, so
        // it is saved with no suspects.
        assertEquals(DedupeDecision.Save(emptyList()), Deduper.decide(incoming(PaySource.WECHAT, "星巴克", t0 + 600_000), listOf(existing(5, PaySource.WECHAT, "星巴克"))))
        // Different sources at the same instant, but this bank name is not compatible with that
        // merchant, so nothing is suspected.
        assertEquals(DedupeDecision.Save(emptyList()), Deduper.decide(incoming(PaySource.BANK_SMS, "肯德基"), listOf(existing(6, PaySource.WECHAT, "星巴克"))))
    }

    @Test
    fun onlyTheEarliestUnsettledDuplicateCounts() {
        // Member 2 is confirmed a duplicate and excluded. Of the two suspected members, 3 at t0+1
        // is earlier than 1 at t0+5, so only 3 counts. The confirmed-keep member 4 counts as well.
        val flags = Deduper.includeFlags(listOf(
            GroupMember(1, t0 + 5, DuplicateStatus.SUSPECTED),
            GroupMember(2, t0, DuplicateStatus.CONFIRMED_DUP),
            GroupMember(3, t0 + 1, DuplicateStatus.SUSPECTED),
            GroupMember(4, t0 + 9, DuplicateStatus.CONFIRMED_KEEP),
        ))
        assertEquals(mapOf(1L to false, 2L to false, 3L to true, 4L to true), flags)
    }

    @Test
    fun categoryChoice() {
        // The user rule keyed by merchant beats the built-in keywords, and the trailing space in
        // the merchant does not stop the match.
        assertEquals("娱乐", Categorizer.categorize("星巴克 ", "", Direction.EXPENSE, mapOf("星巴克" to "娱乐")))
        assertEquals("收入", Categorizer.categorize("红包", "", Direction.INCOME, emptyMap()))
        // The rule id alone selects the transfer category, whatever the merchant.
        assertEquals("转账", Categorizer.categorize("张三", "", Direction.EXPENSE, emptyMap(), "wx-transfer-out"))
        assertEquals("购物", Categorizer.categorize("美团买菜", "", Direction.EXPENSE, emptyMap()))
        assertEquals("娱乐", Categorizer.categorize("Steam", "", Direction.EXPENSE, emptyMap()))
        // An expense that matches nothing falls back to the catch-all category.
        assertEquals("其他", Categorizer.categorize("某店", "", Direction.EXPENSE, emptyMap()))
    }

    @Test
    fun moneyIsCentExact() {
        // A currency sign, a thousands separator, surrounding spaces and a single decimal digit
        // are all accepted: 1,234.5 gives 123450 cents.
        assertEquals(123450L, MoneyFormat.parseYuan(" ¥1,234.5 "))
        assertEquals(-990L, MoneyFormat.parseYuan("-9.9元"))
        // Three decimals cannot be cent-exact, so the result is null rather than a rounded value.
        assertNull(MoneyFormat.parseYuan("12.345"))
        assertNull(MoneyFormat.parseYuan("abc"))
        assertEquals("12,345.67", MoneyFormat.yuan(1234567))
        // A negative amount under one yuan keeps its sign and a leading zero.
        assertEquals("-0.05", MoneyFormat.yuan(-5))
        // EXPENSE prints with a minus sign, REFUND with a plus, and TRANSFER unsigned.
        assertEquals(listOf("-5.00", "+5.00", "5.00"), listOf(Direction.EXPENSE, Direction.REFUND, Direction.TRANSFER).map { MoneyFormat.signed(500, it) })
    }

    @Test
    fun chineseNumbers() {
        // 三百五 gives 350, so a bare digit after 百 is read as tens. 一万零五 treats 零 as a gap and gives
        // 10005. 零 on its own gives null, not zero.
        assertEquals(listOf(35L, 350L, 10005L, 2000L, 120000L, null), listOf("三十五", "三百五", "一万零五", "两千", "十二万", "零").map(::parseChineseInteger))
    }

    @Test
    fun voiceDrafts() {
        val now = ZonedDateTime.of(2026, 10, 8, 9, 0, 0, 0, Zones.SHANGHAI).toInstant().toEpochMilli()
        // 前天 sets daysAgo to 2, so from the morning of day 8 the draft lands on day 6. 三十五块三毛 is
        // 35 yuan and 3 jiao, which is 3530 cents.
        val lunch = VoiceDraftParser.parse("前天 午饭 三十五块三毛", now)
        assertEquals(listOf(3530L, Direction.EXPENSE, "午饭", "餐饮", 2), listOf(lunch.amountCents, lunch.direction, lunch.merchant, lunch.category, lunch.daysAgo))
        assertEquals(6, Instant.ofEpochMilli(lunch.occurredAt).atZone(Zones.SHANGHAI).dayOfMonth)
        // The user rule maps the merchant to its own category, replacing the default one.
        val pay = VoiceDraftParser.parse("收到工资5000块", now, userRules = mapOf("工资" to "奖金"))
        assertEquals(listOf(500000L, Direction.INCOME, "工资", "奖金"), listOf(pay.amountCents, pay.direction, pay.merchant, pay.category))
        // A digit after 块 is read as jiao: 12块3 gives 1230 cents.
        assertEquals(1230L, VoiceDraftParser.parse("打车12块3", now).amountCents)
        // A trailing number with no unit is read as yuan: 50 gives 5000 cents.
        assertEquals(5000L, VoiceDraftParser.parse("万达影城50", now).amountCents)
        assertEquals(500000L, VoiceDraftParser.parse("收到一笔工资5000", now).amountCents)
        assertEquals(Direction.REFUND, VoiceDraftParser.parse("淘宝退款二十", now).direction)
        // When no amount is found, amountCents is null rather than zero.
        assertNull(VoiceDraftParser.parse("买了点东西", now).amountCents)
    }

    @Test
    fun summaryCountsOnlyIncludedRows() {
        fun e(cents: Long, dir: Direction, cat: String, inc: Boolean = true, st: DuplicateStatus = DuplicateStatus.NONE) = CountedEntry(cents, dir, cat, inc, st)
        // One expense is parked with include=false and SUSPECTED. It is left out of the expense
        // total but counted in parkedDuplicates.
        val s = Summary.of(listOf(
            e(100, Direction.EXPENSE, "餐饮"), e(100, Direction.EXPENSE, "交通"), e(100, Direction.EXPENSE, "购物"),
            e(100, Direction.EXPENSE, "餐饮", inc = false, st = DuplicateStatus.SUSPECTED),
            e(1000, Direction.INCOME, "收入"), e(50, Direction.REFUND, "购物"),
        ))
        // Net is 1000 income plus 50 refund minus 300 expense, which is 750.
        assertEquals(listOf(300L, 1000L, 50L, 750L), listOf(s.expenseCents, s.incomeCents, s.refundCents, s.netCents))
        assertEquals(1, s.parkedDuplicates)
        // Three equal 100-cent slices split 100 percent as 34, 33 and 33. The rounding keeps the
        // sum at 100, with the extra point going to the first slice here.
        assertEquals(listOf(CategorySlice("餐饮", 100, 34), CategorySlice("交通", 100, 33), CategorySlice("购物", 100, 33)), s.slices)
        // All-zero input gives zero percentages instead of dividing by zero.
        assertEquals(listOf(0, 0), Summary.percents(listOf(0, 0)))
    }
}
