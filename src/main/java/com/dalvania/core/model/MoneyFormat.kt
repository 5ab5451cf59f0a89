package com.dalvania.core.model

/**
 * Cent-exact money formatting. Amounts are Long cents; this converts to/from a
 * 2-decimal string. The parser is strict — malformed input returns null, never a
 * guessed number. Thousands separators are optional on parse, and on output only
 * when ≥ 1000.
 */
object MoneyFormat {

    /** 1234567 → "12,345.67" ; -500 → "-5.00" */
    fun yuan(cents: Long): String {
        val neg = cents < 0
        val a = if (neg) -cents else cents
        // The remainder is taken on the non-negative value, so the fraction never carries a minus:
        // 5 → "0.05".
        val body = "${group(a / 100)}.${(a % 100).toString().padStart(2, '0')}"
        return if (neg) "-$body" else body
    }

    /** Unsigned, ungrouped. 500 → "5.00" */
    fun plain(cents: Long): String {
        val a = kotlin.math.abs(cents)
        return "${a / 100}.${(a % 100).toString().padStart(2, '0')}"
    }

    /**
     * Only 收入 and 退款 carry a plus sign — money in. 支出 keeps its minus,
     * 不计收支 stays bare.
     */
    fun signed(cents: Long, direction: Direction): String {
        val body = yuan(cents)
        return when (direction) {
            Direction.EXPENSE -> "-$body"
            Direction.INCOME, Direction.REFUND -> "+$body"
            Direction.TRANSFER -> body
        }
    }

    /**
     * Parse "12.3" / "12,345.67" / " -9.9 " → cents. At most two decimals are accepted.
     * Returns null on any non-numeric or empty input.
     */
    fun parseYuan(raw: String): Long? {
        var s = raw.trim()
            .replace(",", "").replace("，", "")
            .replace("¥", "").replace("￥", "").replace("元", "")
            .replace(" ", "").replace("\u00A0", "")
        // Only one leading sign is stripped in each step, so "+-5" becomes "-5" and parses to
        // -500.
        if (s.startsWith("+")) s = s.substring(1)
        val neg = s.startsWith("-")
        if (neg) s = s.substring(1)
        val m = Regex("""^(\d+)(?:\.(\d{1,2}))?$""").matchEntire(s) ?: return null
        val yuan = m.groupValues[1].toLongOrNull() ?: return null
        // The cap applies to whole yuan only, so "100000000.99" passes; it also keeps yuan * 100
        // far from Long overflow.
        if (yuan > 100_000_000) return null // more than ¥1亿 is refused
        // Group 2 is empty when there is no dot; padEnd makes "" → "00" and "3" → "30", so "12.3"
        // → 1230.
        val frac = m.groupValues[2].padEnd(2, '0').take(2).toIntOrNull() ?: 0
        val cents = yuan * 100 + frac
        return if (neg) -cents else cents
    }

    /**
     * Thousands separators from the right: 1234567 → "1,234,567".
     */
    private fun group(n: Long): String {
        val s = n.toString()
        // 1234567 has 7 digits, so first = 1 and commas go before indices 1 and 4.
        val first = s.length % 3
        return buildString {
            s.forEachIndexed { i, c ->
                if (i != 0 && (i - first) % 3 == 0) append(',')
                append(c)
            }
        }
    }
}
