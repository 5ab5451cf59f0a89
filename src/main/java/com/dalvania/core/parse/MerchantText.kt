/*
 * Cleans merchant strings taken from notification text and decides whether two merchant names
 * could describe the same transaction. clean extracts a candidate, key builds a comparison form,
 * and isGeneric flags weak names with the help of Banks.nameIn. compatible combines all three.
 */
package com.dalvania.core.parse

/**
 * 商户文案清洗与可信度判断。
 */
object MerchantText {
    /** 归一化比较键：去首尾空白、转小写、去掉所有空白。 */
    fun key(merchant: String): String =
        merchant.trim().lowercase().replace(Regex("\\s+"), "")

    /**
     * 清洗一段原始文本为商户候选；不合格返回空串。
     * 全由数字与「.」「,」「，」组成的串也丢弃。
     */
    fun clean(raw: String): String {
        // Only the first non-trimmed line is kept.
        var s = raw.trim().lineSequence().firstOrNull()?.trim().orEmpty()
        s = s.trim('「', '」', '『', '』', '"', '“', '”', '\'', ' ', '：', ':', '，', ',', '。', '、')
        for (prefix in listOf(
            "财付通-", "财付通—", "财付通－", "支付宝-", "支付宝—", "抖音支付-", "抖音支付—",
        )) {
            // Prefixes are tried in list order, each at most once.
            if (s.startsWith(prefix)) s = s.removePrefix(prefix)
        }
        // 长度 4–10 的串去掉末尾的「平台」
        if (s.endsWith("平台") && s.length in 4..10) s = s.removeSuffix("平台")
        s = s.trim()
        if (s.length < 2) return ""
        // Numeric-looking strings such as "1,234.00" are rejected.
        if (s.all { it.isDigit() || it == '.' || it == ',' || it == '，' }) return ""
        if (s in listOf("人民币", "余额", "元")) return ""
        return s.take(40)
    }

    /** 判断商户名是否是含义很弱的通用值。 */
    fun isGeneric(merchant: String): Boolean {
        val k = key(merchant)
        if (k.isBlank()) return true
        val generics = listOf(
            "微信支付",
            "支付宝",
            "抖音支付",
            "银行卡",
            "储蓄卡",
            "借记卡",
            "信用卡",
            "微信银行提醒",
            "未知商户",
            "未命名",
            "收款",
            "云闪付",
            "掌上生活"
        )
        if (generics.any { k == key(it) }) return true
        // A bank name plus at most 4 more characters is generic, e.g. "工商银行储蓄卡": 7 - 4 = 3.
        if (Banks.nameIn(merchant) != null) {
            val restLen = k.length - key(Banks.nameIn(merchant)!!).length
            if (restLen <= 4) return true
        }
        // Catches longer bank phrases, e.g. "招商银行信用卡中心": restLen is 5, but the length is 9 ≤ 12.
        if ("银行" in k && k.length <= 12) return true
        return false
    }

    /**
     * 两个商户名是否匹配同一笔：任一为空或通用值时不约束，
     * 具体值相等或互为子串也算匹配。
     */
    fun compatible(left: String, right: String): Boolean {
        // Falls back to the raw text when clean rejects it, so short or numeric names are still
        // compared by key.
        val l = key(clean(left).ifBlank { left })
        val r = key(clean(right).ifBlank { right })
        if (l.isBlank() || r.isBlank()) return true
        if (isGeneric(left) || isGeneric(right)) return true
        if (l == r) return true
        // Containment match, e.g. "星巴克" and "星巴克咖啡".
        return l.length >= 2 && r.length >= 2 && (l.contains(r) || r.contains(l))
    }
}
