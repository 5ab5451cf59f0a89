/*
 * Turns one posted notification (package, title, text, post time) into a bookkeeping capture, or
 * into a reason why it was not recorded. diagnose trims the inputs and drops empty or irrelevant
 * notifications. It then sends each one to a single channel parser, chosen by package or by the
 * word 动账. Each channel narrows the text and picks a source, a rule list and an optional bank
 * name, and parseWith returns the capture from the first rule that works. Direction comes from the
 * rule or from inferDirection, and the time comes from a date in the text or else the post time.
 */
package com.dalvania.core.parse

import com.dalvania.core.model.Direction
import com.dalvania.core.model.MoneyFormat
import com.dalvania.core.model.ParsedCapture
import com.dalvania.core.model.PaySource
import com.dalvania.core.model.Zones
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

/** 把支付、银行和短信通知解析成记账条目。 */
object NotificationParser {

    /**
     * Returns only the capture part of diagnose, so both give the same capture for the same
     * inputs.
     */
    fun parse(
        packageName: String,
        title: String,
        text: String,
        postedAt: Long,
        zone: ZoneId = Zones.SHANGHAI,
    ): ParsedCapture? = diagnose(packageName, title, text, postedAt, zone).capture

    /** 解析并给出原因，便于排查“为什么没记账”。 */
    fun diagnose(
        packageName: String,
        title: String,
        text: String,
        postedAt: Long,
        zone: ZoneId = Zones.SHANGHAI,
    ): ParseDiagnosis {
        val pkg = packageName.trim()
        val t = title.trim()
        val body = text.trim()
        // An empty package, or a title and body that are both blank after trimming, stops here
        // before any channel check.
        if (pkg.isEmpty() || (t.isEmpty() && body.isEmpty())) {
            return ParseDiagnosis(null, "通知是空的，未记账")
        }
        if (!Channels.shouldInspect(pkg, t, body)) {
            return ParseDiagnosis(null, "不是支付、银行或短信通知，未记账")
        }

        // Branch order matters here. WeChat, Alipay and Douyin packages use their own parser even
        // when the text mentions 动账. SMS is tried only when no earlier branch applies. A null
        // result falls through to skipReason.
        val captured = when {
            Channels.isWeChat(pkg) -> parseWeChat(pkg, t, body, postedAt, zone)
            Channels.isAlipay(pkg) -> parseWith(
                PaySource.ALIPAY, RuleTable.alipay, pkg, t, body, postedAt, zone, null
            )
            Channels.isDouyin(pkg) -> parseWith(
                PaySource.DOUYIN, RuleTable.douyin, pkg, t, body, postedAt, zone, null
            )
            Channels.bankApps.containsKey(pkg) || t.contains("动账") || body.contains("动账") ->
                parseBankApp(pkg, t, body, postedAt, zone)
            Channels.isSms(pkg) -> parseSms(pkg, t, body, postedAt, zone)
            else -> null
        }
        if (captured != null) {
            val money = MoneyFormat.plain(captured.amountCents)
            return ParseDiagnosis(
                captured,
                "已记账：${captured.source.label}${captured.direction.label} $money 元，规则 ${captured.ruleId}",
            )
        }
        return ParseDiagnosis(null, skipReason(pkg, t, body))
    }

    /** 没解析出来时，给出未记账的原因。 */
    private fun skipReason(pkg: String, t: String, body: String): String {
        // For WeChat, the money and bank checks run on the same focused text that parseWeChat
        // used.
        val merged = if (Channels.isWeChat(pkg)) WeChatGate.focus(t, body) else body
        val all = t + "\n" + merged
        // Money counts only with a currency marker before the digits or 元 after them, as in
        // "¥12.50" or "1,200元". Bare digits such as a card tail do not count.
        val hasMoney = all.contains(Regex("(?:人民币|RMB|CNY|¥|￥)\\s*\\d[\\d,]*(?:\\.\\d{1,2})?|\\d[\\d,]*(?:\\.\\d{1,2})?\\s*元"))
        val hasBank = Banks.nameIn(all) != null || all.contains("微银行")
        if (Channels.isWeChat(pkg) && (t == "服务号" || t == "服务通知") && hasBank && !hasMoney) {
            return "服务号里有银行名字，但通知里没有金额，未记账"
        }
        if ((Channels.bankApps.containsKey(pkg) || t.contains("动账") || body.contains("动账")) && !hasMoney) {
            return "银行通知里没有金额，未记账"
        }
        if (Channels.isAlipay(pkg)) {
            return "支付宝通知没有匹配到金额或收支文案，未记账"
        }
        if (Channels.isWeChat(pkg)) {
            return "微信通知不是支付或带金额的银行动账，未记账"
        }
        return "没有匹配到支付或动账文案，未记账"
    }

    /** 微信渠道：能识别的分支按优先级，识别不了就返回 null（不猜）。 */
    private fun parseWeChat(
        pkg: String, t: String, body: String, postedAt: Long, zone: ZoneId,
    ): ParsedCapture? {
        val focus = WeChatGate.focus(t, body)
        // 微信服务号里的银行动账通知：银行名先从标题找，找不到再从聚焦后的正文找
        if (WeChatGate.isBankAlert(t, focus)) {
            // A bank name in the title takes precedence over one found in the focused body.
            val bankName = Banks.nameIn(t) ?: Banks.nameIn(focus)
            // The rules see the focused text, not the full body.
            return parseWith(PaySource.WECHAT_BANK, RuleTable.bank, pkg, t, focus, postedAt, zone, bankName)
        }
        // 个人微信支付通知
        if (!WeChatGate.isWeChatPay(t, body)) return null
        return parseWith(PaySource.WECHAT, RuleTable.wechat, pkg, t, body, postedAt, zone, null)
    }

    private fun parseBankApp(
        pkg: String, t: String, body: String, postedAt: Long, zone: ZoneId,
    ): ParsedCapture? {
        val all = "$t\n$body"
        // 必须像一条动账通知才继续
        if (!Banks.hasAlertPattern(all)) return null
        // 正文里认不出银行名时，用应用对应的银行名
        val bankName = Banks.nameIn(all) ?: Channels.bankApps[pkg]
        return parseWith(PaySource.BANK_APP, RuleTable.bank, pkg, t, body, postedAt, zone, bankName)
    }

    private fun parseSms(
        pkg: String, t: String, body: String, postedAt: Long, zone: ZoneId,
    ): ParsedCapture? {
        val all = "$t\n$body"
        if (!Banks.hasAlertPattern(all)) return null
        // 要能看出是银行发的：认出银行名，或【】签名里带银行字样
        val named = Banks.nameIn(all)
        // Takes the first 【…】 signature of 2 to 16 characters. If it contains 银行, 农信 or 信用社, it
        // qualifies even when Banks does not know the name.
        val bracket = Regex("【([^】]{2,16})】").find(all)?.groupValues?.get(1)
        val bankish = named != null || (bracket != null && Regex("银行|农信|信用社").containsMatchIn(bracket))
        if (!bankish) return null
        // A recognised bank name is preferred over the raw bracket text as the hint.
        return parseWith(PaySource.BANK_SMS, RuleTable.bank, pkg, t, body, postedAt, zone, named ?: bracket)
    }

    private fun parseWith(
        source: PaySource,
        rules: List<CaptureRule>,
        packageName: String,
        title: String,
        body: String,
        postedAt: Long,
        zone: ZoneId,
        bankHint: String?,
    ): ParsedCapture? {
        // Blank parts are dropped, so a missing title adds no leading newline. The newline join
        // lets a rule span both title and body.
        val content = listOf(title, body).filter { it.isNotBlank() }.joinToString("\n")
        // Rules are tried in list order and the first usable one wins. A match with a missing,
        // unparsable or zero amount, or with no decidable direction, moves on to the next rule.
        for (rule in rules) {
            val m = rule.regex.find(content) ?: continue
            val amountRaw = m.opt("amount") ?: continue
            // The sign is discarded, so a parsed value of -3500 becomes 3500, because direction is
            // decided separately.
            val cents = MoneyFormat.parseYuan(amountRaw)?.let { kotlin.math.abs(it) } ?: continue
            if (cents <= 0) continue

            val direction = rule.direction ?: inferDirection(content) ?: continue // 拿不准收支就跳过这条规则
            // The merchant fallback order is: the rule's merchant group, then labelled text in the
            // content, then the bank hint, then the per-source default. Each step is cleaned, and
            // a blank result moves to the next step.
            val merchant = MerchantText.clean(m.opt("merchant").orEmpty())
                .ifBlank { MerchantText.clean(searchMerchant(content).orEmpty()) }
                .ifBlank { bankHint?.let(MerchantText::clean).orEmpty() }
                .ifBlank { defaultMerchant(source) }
            val tail = Regex("尾号\\s*(\\d{3,6})").find(content)?.groupValues?.get(1)
            // Without a method group, the method joins the bank hint and the card tail, giving
            // e.g. "<bank> 尾号1234". It is null when neither exists.
            val method = m.opt("method") ?: listOfNotNull(bankHint?.takeIf(String::isNotBlank), tail?.let { "尾号$it" })
                .joinToString(" ").ifBlank { null }
            // If the date in the text is invalid, such as month 13 (which makes ZonedDateTime
            // throw), the post time is used instead. rawText keeps at most 1000 characters.
            return ParsedCapture(
                amountCents = cents,
                direction = direction,
                merchant = merchant,
                source = source,
                occurredAt = runCatching { extractOccurredAt(content, postedAt, zone) }.getOrDefault(postedAt),
                rawText = content.take(1000),
                ruleId = rule.id,
                paymentMethod = method,
                sourcePackage = packageName,
            )
        }
        return null
    }

    private fun defaultMerchant(source: PaySource): String = when (source) {
        PaySource.WECHAT -> "微信支付"
        PaySource.ALIPAY -> "支付宝"
        PaySource.DOUYIN -> "抖音支付"
        PaySource.WECHAT_BANK, PaySource.BANK_APP, PaySource.BANK_SMS -> "银行卡"
        else -> "未命名"
    }

    /**
     * Patterns are tried in order, and the first non-blank cleaned group wins. For example,
     * "商户：便利店" yields 便利店 before cleaning.
     */
    private fun searchMerchant(text: String): String? {
        val patterns = listOf(
            Regex("(?:收款方|收款商户|商户名称|商户|对方户名|交易对象|对方)\\s*[:：]\\s*([^\\n。，,]{1,40})"),
            Regex("(?:财付通|支付宝|抖音支付)\\s*[-—－]\\s*([\\u4e00-\\u9fa5A-Za-z0-9]{2,20})"),
            Regex("在([\\u4e00-\\u9fa5A-Za-z0-9]{2,20})(?:消费|支付)"),
        )
        for (pattern in patterns) {
            val candidate = pattern.find(text)?.groupValues?.getOrNull(1)
            val cleaned = candidate?.let(MerchantText::clean).orEmpty()
            if (cleaned.isNotBlank()) return cleaned
        }
        return null
    }

    fun inferDirection(text: String): Direction? {
        // 先读“交易类型：消费支出”这类写明收支的字段。
        val structured = Regex("交易类型\\s*[:：]\\s*(消费支出|消费|支出|扣款|转出|退款|入账|收入|存入|转入)")
            .find(text)?.groupValues?.get(1)
        // An explicit 交易类型 field overrides any keyword position found later in the text.
        if (structured != null) {
            return when (structured) {
                "入账", "存入", "收入", "转入" -> Direction.INCOME
                "退款" -> Direction.REFUND
                else -> Direction.EXPENSE
            }
        }

        // Each group reports the earliest position of any of its keywords, or -1.
        val incomeAt = indexOfAny(text, listOf("收入", "入账", "存入", "转入"))
        val expenseAt = indexOfAny(text, listOf("消费支出", "支出", "消费", "扣款", "转出"))
        val refundAt = text.indexOf("退款")
        // 退款 counts only when no income or expense keyword appears anywhere in the text.
        if (refundAt >= 0 && expenseAt < 0 && incomeAt < 0) return Direction.REFUND
        return when {
            // When both kinds appear, the earlier one decides. "转入…支出" gives INCOME, while "支出…转入"
            // gives EXPENSE.
            incomeAt >= 0 && (expenseAt < 0 || incomeAt < expenseAt) -> Direction.INCOME
            expenseAt >= 0 -> Direction.EXPENSE
            refundAt >= 0 -> Direction.REFUND
            else -> null
        }
    }

    private fun indexOfAny(text: String, values: List<String>): Int {
        var best = -1
        values.forEach { value ->
            val idx = text.indexOf(value)
            if (idx >= 0 && (best < 0 || idx < best)) best = idx
        }
        return best
    }

    fun extractOccurredAt(text: String, postedAt: Long, zone: ZoneId): Long {
        // Matches year-first dates with - / or 年月日 separators and a time, such as "2023/7/8 9:05".
        // Missing seconds default to 0.
        val full = Regex("(20\\d{2})[-/年](\\d{1,2})[-/月](\\d{1,2})日?\\s*(\\d{1,2})[:：](\\d{2})(?::(\\d{2}))?")
        full.find(text)?.let { m ->
            val p = m.groupValues
            return zoned(p[1].toInt(), p[2].toInt(), p[3].toInt(), p[4].toInt(), p[5].toInt(), p[6].toIntOrNull() ?: 0, zone)
        }
        // A month-day date with no year takes its year from postedAt, read in the given zone.
        val md = Regex("(\\d{1,2})月(\\d{1,2})日\\s*(\\d{1,2})[:：时](\\d{2})")
        md.find(text)?.let { m ->
            val currentYear = Instant.ofEpochMilli(postedAt).atZone(zone).year
            val p = m.groupValues
            var candidate = zoned(currentYear, p[1].toInt(), p[2].toInt(), p[3].toInt(), p[4].toInt(), 0, zone)
            // 比通知时间晚两天以上，视为去年的日期
            if (candidate > postedAt + 2 * 86_400_000L) {
                // If a notification posted in early January cites a late-December time, that time
                // would be months ahead this year, so it is moved to the previous year.
                candidate = zoned(currentYear - 1, p[1].toInt(), p[2].toInt(), p[3].toInt(), p[4].toInt(), 0, zone)
            }
            return candidate
        }
        // Without a recognisable date the post time is returned unchanged.
        return postedAt
    }

    private fun zoned(
        year: Int,
        month: Int,
        day: Int,
        hour: Int,
        minute: Int,
        second: Int,
        zone: ZoneId,
    ): Long = ZonedDateTime.of(year, month, day, hour, minute, second, 0, zone).toInstant().toEpochMilli()

    /**
     * Looking up a group name the regex does not define throws IllegalArgumentException. Here that
     * becomes null, so rules may omit the merchant or method groups. Whitespace-only values also
     * become null.
     */
    private fun MatchResult.opt(name: String): String? =
        try {
            groups[name]?.value?.trim()?.ifEmpty { null }
        } catch (e: IllegalArgumentException) {
            null
        }
}
