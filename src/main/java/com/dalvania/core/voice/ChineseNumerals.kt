/*
 * Converts spoken Chinese numerals to a Long in one left-to-right pass: a digit sets the pending
 * value, 十, 百 and 千 multiply it into the current section, and 万 folds the section into total. A
 * digit left at the end without a unit is scaled one unit below the last one, unless a 零 came
 * before it.
 */
package com.dalvania.core.voice

/** 解析常见中文数词（零〇一二两三四五六七八九 十 百 千 万），结果超过一亿时返回 null。*/
fun parseChineseInteger(raw: String): Long? {
    if (raw.isEmpty()) return null
    var total = 0L      // 已完成的「万」及以上段
    var section = 0L    // 当前「万」段内累积
    var number = 0L     // 当前待乘的个位值
    var hasNumber = false
    var lastUnit = 1L
    var sawUnit = false
    var pendingZero = false

    for (ch in raw) {
        val digit = chineseDigit(ch)
        if (digit != null) {
            if (digit == 0) {
                pendingZero = true
                hasNumber = false
                number = 0
            } else {
                number = digit.toLong()
                hasNumber = true
            }
            continue
        }
        val unit = when (ch) {
            '十' -> 10L
            '百' -> 100L
            '千' -> 1000L
            '万' -> 10_000L
            else -> return null
        }
        if (unit == 10_000L) {
            // 「万」前没有数时按一万计
            val piece = section + if (hasNumber) number else 0L
            total += (if (piece != 0L) piece else 1L) * unit
            section = 0L
            number = 0L
            hasNumber = false
            lastUnit = unit
            sawUnit = true
            pendingZero = false
        } else {
            // A unit with no digit before it counts once, so 十二 gives 10 + 2 = 12.
            if (hasNumber) section += number * unit else section += unit
            number = 0L
            hasNumber = false
            lastUnit = unit
            sawUnit = true
            pendingZero = false
        }
    }
    // pendingZero keeps tail at 1, so 三百零五 gives 300 + 5 = 305 instead of 350.
    if (hasNumber) {
        // 省略末位单位：「三百五」按 350 计，末位数乘以上一单位的十分之一。
        val tail = if (!pendingZero && sawUnit && lastUnit >= 100) lastUnit / 10 else 1L
        section += number * tail
    }
    // Input of only 零 characters leaves every flag unset and returns null rather than 0.
    if (total == 0L && section == 0L && !sawUnit && !hasNumber) return null
    val result = total + section
    return if (result > 100_000_000) null else result
}

private fun chineseDigit(ch: Char): Int? = when (ch) {
    '零', '〇' -> 0
    '一' -> 1
    '二', '两' -> 2
    '三' -> 3
    '四' -> 4
    '五' -> 5
    '六' -> 6
    '七' -> 7
    '八' -> 8
    '九' -> 9
    else -> null
}
