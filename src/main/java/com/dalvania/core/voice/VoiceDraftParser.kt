/*
 * Turns one recognised sentence into a VoiceDraft: parse strips whitespace and widens full-width
 * digits, and the amount, direction, day offset and merchant are all read from that one normalized
 * string. findAmount tries its patterns in a fixed order and keeps the first positive hit with its
 * span, which merchantOf cuts out before removing noise words. The timestamp moves back whole
 * calendar days in the given zone.
 */
package com.dalvania.core.voice

import com.dalvania.core.category.Categorizer
import com.dalvania.core.model.Direction
import com.dalvania.core.model.MoneyFormat
import com.dalvania.core.model.Zones
import java.time.Instant
import java.time.ZoneId

/**
 * 把一段自然语言（语音识别文本）解析成一条待人工确认的草稿。
 *
 * - 阿拉伯数字 + 元：12块、12.5元、12块3毛；中文读法：三十五块三毛 / 三十五块钱 / 三毛；裸数字：一百二十
 * - 全角数字：１２块５
 * - 日期词：昨天 / 前天（occurredAt 在给定时区内往前推相应天数）
 * - 方向：收入词与退款词取先出现者；都没有则为支出
 * - 商户：去掉金额、日期词、方向词和语气词后剩下的部分
 */
object VoiceDraftParser {

    fun parse(
        text: String,
        now: Long = System.currentTimeMillis(),
        zone: ZoneId = Zones.SHANGHAI,
        userRules: Map<String, String> = emptyMap(),
    ): VoiceDraft {
        val raw = text.trim()
        // Spaces are gone before any regex runs, so amount spans index this compacted text.
        val cleaned = raw.replace(WHITESPACE, "")
        val normalized = normalizeDigits(cleaned)

        val amount = findAmount(normalized)
        val direction = directionOf(normalized)
        // 前天 is tested first, so text containing both words counts as two days back.
        val daysAgo = when {
            normalized.contains("前天") -> 2
            normalized.contains("昨天") -> 1
            else -> 0
        }
        val merchant = merchantOf(normalized, amount?.span)
        val category = Categorizer.categorize(
            merchant = merchant,
            note = normalized,
            direction = direction,
            userRules = userRules,
            ruleId = "voice",
        )

        // note and rawText keep the trimmed input, with its spaces and full-width digits included.
        return VoiceDraft(
            amountCents = amount?.cents,
            direction = direction,
            merchant = merchant,
            category = category,
            occurredAt = shiftDays(now, daysAgo, zone),
            note = raw,
            rawText = raw,
            daysAgo = daysAgo,
        )
    }

    private fun directionOf(text: String): Direction {
        val incomeMatch = INCOME_WORDS.find(text)
        val refundMatch = REFUND_WORDS.find(text)
        return when {
            // The earlier word wins and a tie goes to income: 收到退款 has 收到 at 0 and 退款 at 2, so it
            // is INCOME.
            incomeMatch != null && (refundMatch == null || incomeMatch.range.first <= refundMatch.range.first) ->
                Direction.INCOME
            refundMatch != null -> Direction.REFUND
            else -> Direction.EXPENSE
        }
    }

    private data class AmountHit(val cents: Long, val span: IntRange)

    private fun findAmount(text: String): AmountHit? {
        /**
         * Later patterns run only if earlier ones found no positive amount, so unit-marked amounts
         * beat bare numbers. An unmatched jiao group is an empty string, so jiao defaults to 0.
         */
        ARABIC_UNIT.find(text)?.let { m ->
            val jiao = m.groupValues.getOrNull(2)?.firstOrNull()?.let(::jiaoDigit) ?: 0
            val cents = yuanTokenToCents(m.groupValues[1], jiao)
            if (cents != null && cents > 0) return AmountHit(cents, m.range)
        }
        CN_UNIT_JIAO.find(text)?.let { m ->
            val jiao = jiaoDigit(m.groupValues[2].first())
            // 三十五块三毛 fails ARABIC_UNIT and matches here with 三十五 and 三: 35 × 100 + 3 × 10 = 3530
            // cents.
            val cents = yuanTokenToCents(m.groupValues[1], jiao)
            if (cents != null && cents > 0) return AmountHit(cents, m.range)
        }
        MAO_ONLY.find(text)?.let { m ->
            val mao = wholeNumber(m.groupValues[1])
            // A mao is ten cents: 三毛 gives 3 × 10 = 30.
            if (mao != null && mao * 10 > 0) return AmountHit(mao * 10, m.range)
        }
        CN_UNIT.find(text)?.let { m ->
            val cents = yuanTokenToCents(m.groupValues[1])
            if (cents != null && cents > 0) return AmountHit(cents, m.range)
        }
        AMOUNT_AFTER_VERB.find(text)?.let { m ->
            val cents = yuanTokenToCents(m.groupValues[1])
            if (cents != null && cents > 0) return AmountHit(cents, m.range)
        }
        (BARE_DIGITS.find(text) ?: BARE_NUMBER.find(text))?.let { m ->
            val cents = yuanTokenToCents(m.groupValues[1])
            if (cents != null && cents > 0) return AmountHit(cents, m.range)
        }
        return null
    }

    /** Converts a number token (arabic "12" / "12.5", or chinese "三十五") to cents. */
    private fun yuanTokenToCents(token: String, extraJiao: Int = 0): Long? {
        // Any digit sends the token to MoneyFormat.parseYuan; a purely Chinese token is parsed as
        // whole yuan and scaled by 100.
        if (token.any { it.isDigit() }) {
            val fen = MoneyFormat.parseYuan(token) ?: return null
            // A decimal token already carries its fraction, so extraJiao is ignored.
            return if (token.contains('.')) fen else extraJiao * 10L + fen
        }
        val yuan = parseChineseInteger(token) ?: return null
        return yuan * 100 + extraJiao * 10L
    }

    private fun wholeNumber(token: String): Long? {
        if (token.any { it.isDigit() }) return MoneyFormat.parseYuan(token)?.div(100)
        return parseChineseInteger(token)
    }

    /** 商户 = 去掉金额、日期、方向词、无意义语气词后的剩余主体。 */
    private fun merchantOf(text: String, amountSpan: IntRange?): String {
        var s = if (amountSpan != null) text.removeRange(amountSpan) else text
        // Longer words go first so 收到了 is removed whole rather than by its 收到 prefix.
        for (word in NOISE_WORDS.sortedByDescending { it.length }) {
            s = s.replace(word, "")
        }
        s = NOISE_FILLERS.replace(s, "").trim()
        // Blank leftovers become 语音记账, and any result is cut to 40 characters.
        return s.ifBlank { "语音记账" }.take(40)
    }

    private fun shiftDays(now: Long, daysAgo: Int, zone: ZoneId): Long {
        if (daysAgo == 0) return now
        // ZonedDateTime.minusDays steps back calendar days in zone and keeps the local time of
        // day.
        return Instant.ofEpochMilli(now).atZone(zone).minusDays(daysAgo.toLong()).toInstant().toEpochMilli()
    }

    private fun normalizeDigits(text: String): String = buildString(text.length) {
        for (ch in text) {
            // Full-width digits shift by offset, so １２块５ becomes 12块5.
            if (ch in '０'..'９') append('0' + (ch - '０')) else append(ch)
        }
    }

    /**
     * Any other character gives 0.
     */
    private fun jiaoDigit(ch: Char): Int = when (ch) {
        in '0'..'9' -> ch - '0'
        '一' -> 1
        '二', '两' -> 2
        '三' -> 3
        '四' -> 4
        '五' -> 5
        '六' -> 6
        '七' -> 7
        '八' -> 8
        '九' -> 9
        else -> 0
    }

    private const val CN = "[零〇一二两三四五六七八九十百千万]"
    private const val JIAO = "[0-9一二两三四五六七八九]"

    private val WHITESPACE = "\\s+".toRegex()
    private val INCOME_WORDS = "收到|工资|进账|报销|入账|收入".toRegex()
    private val REFUND_WORDS = "退款|退了".toRegex()

    /** 12 块 3 毛 / 12.5 块 / 12块钱，可带「块钱/块/元」。 */
    private val ARABIC_UNIT = "(\\d+(?:\\.\\d{1,2})?)\\s*(?:块钱|块|元)(?:\\s*([0-9一二两三四五六七八九])\\s*(?:毛|角)?)?".toRegex()

    /** 三十五块三毛 / 三十五块 3 毛。 */
    private val CN_UNIT_JIAO = "($CN+)\\s*(?:块钱|块|元)\\s*($JIAO)\\s*(?:毛|角)?".toRegex()
    /** 三毛 / 5毛钱（无「块」字）。 */
    private val MAO_ONLY = "($CN+|\\d+(?:\\.\\d{1,2})?)\\s*(?:毛|角)钱?".toRegex()
    /** 三十五块钱 / 三十五块（无毛位）。 */
    private val CN_UNIT = "($CN+)\\s*(?:块钱|块|元)".toRegex()
    /** 我花了12 / 付 1.00。 */
    private val AMOUNT_AFTER_VERB = "(?:花了|买了|付了|交了|收到了|收到|花|付|买|交)\\s*(\\d+(?:\\.\\d{1,2})?|$CN++(?!笔))".toRegex()
    /** 兜底：裸数字，阿拉伯数字优先（「万达影城50」取 50），没有才取中文数字；「一笔」的一不算金额。 */
    private val BARE_DIGITS = "(\\d+(?:\\.\\d{1,2})?)".toRegex()
    /**
     * Possessive ++ stops the numeral from shrinking to dodge the lookahead: in 十一笔 neither 十一 nor
     * 一 can match.
     */
    private val BARE_NUMBER = "($CN++(?!笔))".toRegex()

    private val NOISE_WORDS = listOf(
        "前天", "昨天", "今天", "早上", "中午", "晚上",
        "花了", "买了", "付了", "交了", "收到了", "收到", "进账", "报销了", "报销", "入账", "收入",
        "退款", "退了", "一下", "一笔", "人民币", "块钱",
    )
    private val NOISE_FILLERS = "[了的吗呀啊呢，。！？、,.]".toRegex()
}
