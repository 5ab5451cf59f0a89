/*
 * Tests NotificationParser.diagnose, which takes a notification's package, title, text and posting
 * time. It returns either a capture or a reason string saying why nothing was recorded. check()
 * compares amount, direction, merchant, source, rule id and package in one list, so a failure
 * shows every field at once. Every case uses the same posting time, which decides how dates
 * written without a year are resolved.
 */
package com.dalvania.core

import com.dalvania.core.model.Direction
import com.dalvania.core.model.PaySource
import com.dalvania.core.model.Zones
import com.dalvania.core.parse.NotificationParser
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NotificationParserTest {
    /**
     * Fixed posting instant. Times written in a notice's text are resolved against it.
     */
    private val posted = ZonedDateTime.of(2026, 10, 8, 12, 40, 0, 0, Zones.SHANGHAI).toInstant().toEpochMilli()

    private fun parse(pkg: String, title: String, text: String) =
        NotificationParser.diagnose(pkg, title, text, posted).capture!!

    private fun check(pkg: String, title: String, text: String, cents: Long, dir: Direction, merchant: String, source: PaySource, rule: String) {
        val c = parse(pkg, title, text)
        assertEquals(listOf(cents, dir, merchant, source, rule, pkg), listOf(c.amountCents, c.direction, c.merchant, c.source, c.ruleId, c.sourcePackage))
    }

    @Test
    fun eachChannelBecomesACapture() {
        // The merchant is taken from between the corner brackets in the text.
        check("com.tencent.mm", "微信支付", "你已向「星巴克」付款32.50元", 3250, Direction.EXPENSE, "星巴克", PaySource.WECHAT, "wx-pay-merchant")
        // The text names no payee, so the merchant falls back to the channel's name.
        check("com.eg.android.AlipayGphone", "支付宝", "你有一笔12.00元的支出", 1200, Direction.EXPENSE, "支付宝", PaySource.ALIPAY, "ali-you-have-expense")
        check("com.ss.android.ugc.aweme", "抖音", "已使用抖音支付付款8.80元", 880, Direction.EXPENSE, "抖音支付", PaySource.DOUYIN, "dy-used")
        check("com.icbc", "工商银行", "您尾号1234的储蓄卡10月8日12:30消费支出人民币100.00元", 10000, Direction.EXPENSE, "工商银行", PaySource.BANK_APP, "bank-expense")
        // For SMS, the bank name comes from the bracketed tag in the body, not from the sender
        // number in the title.
        check("com.android.mms", "95555", "【招商银行】您尾号1234账户收入人民币500.00元", 50000, Direction.INCOME, "招商银行", PaySource.BANK_SMS, "bank-income")
        // An amount inside parentheses with a currency code still parses, down to a single cent.
        check("com.android.mms", "95588", "【工商银行】您尾号1234卡收入(CNY 0.01元)", 1, Direction.INCOME, "工商银行", PaySource.BANK_SMS, "bank-income")
        check("com.android.mms", "95588", "【工商银行】您尾号1234卡退款(人民币) 0.02元", 2, Direction.REFUND, "工商银行", PaySource.BANK_SMS, "bank-refund")
        // A bank alert relayed through the chat app: the bank name comes from the first line, the
        // source becomes WECHAT_BANK, and the rule is the same bank-expense rule.
        check("com.tencent.mm", "服务通知", "招商银行\n交易提醒\n您尾号1234的信用卡消费人民币66.00元", 6600, Direction.EXPENSE, "招商银行", PaySource.WECHAT_BANK, "bank-expense")
    }

    @Test
    fun bankAlertKeepsCardAndTimeFromItsText() {
        val c = parse("com.icbc", "工商银行", "您尾号1234的储蓄卡10月8日12:30消费支出人民币100.00元")
        // The payment method joins the bank name with the card tail found in the text. occurredAt
        // is the time written in the text, 12:30, not the posting time of 12:40.
        assertEquals("工商银行 尾号1234", c.paymentMethod)
        assertEquals(ZonedDateTime.of(2026, 10, 8, 12, 30, 0, 0, Zones.SHANGHAI).toInstant().toEpochMilli(), c.occurredAt)
    }

    @Test
    fun notACaptureSaysWhy() {
        val chat = NotificationParser.diagnose("com.tencent.mm", "张三", "晚上一起吃饭吗", posted)
        assertNull(chat.capture)
        assertEquals("微信通知不是支付或带金额的银行动账，未记账", chat.reason)
        assertEquals("不是支付、银行或短信通知，未记账", NotificationParser.diagnose("com.example.news", "新闻", "今日头条", posted).reason)
        assertEquals("银行通知里没有金额，未记账", NotificationParser.diagnose("com.icbc", "工商银行", "您的账户有动账", posted).reason)
        // Only the start of the message is pinned. It names the channel, the direction and the
        // amount with two decimals.
        assertTrue(NotificationParser.diagnose("com.tencent.mm", "微信支付", "微信支付收款88.00元", posted).reason.startsWith("已记账：微信支付收入 88.00 元"))
    }

    @Test
    fun directionFollowsTheWording() {
        assertEquals(Direction.REFUND, parse("com.tencent.mm", "微信支付", "退款成功 ¥20.00元").direction)
        // The text holds both an incoming word and a spending word, and the result is INCOME.
        assertEquals(Direction.INCOME, NotificationParser.inferDirection("您的账户转入100元，随后消费20元"))
        // With no direction word the result is null, not a default direction.
        assertNull(NotificationParser.inferDirection("您的账户变动100元"))
    }

    @Test
    fun dateWithoutYearLaterThanPostingIsLastYear() {
        // The written month-day falls later in the year than the posting time, so it is placed one
        // year before the posting year.
        val at = NotificationParser.extractOccurredAt("12月30日 08:00 消费", posted, Zones.SHANGHAI)
        assertEquals(ZonedDateTime.of(2025, 12, 30, 8, 0, 0, 0, Zones.SHANGHAI).toInstant().toEpochMilli(), at)
    }
}
