/*
 * Recognizes Chinese bank names and bank balance-change alert wording using a fixed name list and
 * regular expressions. isBankTitle and MerchantText.isGeneric both rely on nameIn, and
 * hasAlertPattern needs a money amount before it checks any account or direction keywords.
 */
package com.dalvania.core.parse

/** 银行 / 卡类的中文名识别 */
object Banks {
    /**
     * Sorted longest first so nameIn reports the most specific name, e.g. "中国工商银行" is returned
     * rather than the shorter "工商银行" it contains.
     */
    val NAMES: List<String> = listOf(
        "邮政储蓄银行", "中国工商银行", "中国建设银行", "中国农业银行", "中国银行",
        "招商银行", "工商银行", "建设银行", "农业银行", "交通银行", "平安银行",
        "邮储银行", "浦发银行", "民生银行", "兴业银行", "中信银行", "光大银行",
        "华夏银行", "广发银行", "北京银行", "上海银行", "江苏银行", "宁波银行",
        "南京银行", "杭州银行", "浙商银行", "渤海银行", "恒丰银行", "徽商银行",
        "长沙银行", "成都银行", "重庆银行", "北京农商银行", "上海农商银行",
        "农村商业银行", "农商银行", "掌上生活"
    ).sortedByDescending { it.length }

    fun nameIn(text: String): String? = NAMES.firstOrNull { text.contains(it) }

    /** 该标题是否像一家银行 */
    fun isBankTitle(title: String): Boolean {
        val t = title.trim()
        // Exclusions run before the name lookup, so a group-chat title that contains a bank name
        // is still rejected.
        if (t.isEmpty() || t == "服务通知" || t.contains("微信支付")) return false
        if (t.contains("群") || t.contains("聊天")) return false
        if (nameIn(t) != null) return true
        // The keyword fallback applies only to titles of at most 16 characters.
        return t.length <= 16 && Regex("银行|农信|信用社|信用卡|掌上生活").containsMatchIn(t)
    }

    /** 文本里是否出现动账通知的格式（金额 + 银行卡/账户 + 收支方向） */
    fun hasAlertPattern(text: String): Boolean {
        // Matches either a currency prefix, e.g. "¥1,234.50", or a "元" suffix, e.g. "88元"; without
        // one the method returns false whatever else the text says.
        val hasMoney = Regex("(?:人民币|RMB|CNY|¥|￥)\\s*\\d[\\d,]*(?:\\.\\d{1,2})?|\\d[\\d,]*(?:\\.\\d{1,2})?\\s*元")
            .containsMatchIn(text)
        if (!hasMoney) return false
        val hasAccount = Regex("尾号|储蓄卡|借记卡|信用卡|账户变动|动账|交易金额").containsMatchIn(text)
        val hasDirection = Regex("支出|消费|入账|收入|存入|转入|转出|扣款|退款").containsMatchIn(text)
        if (hasAccount && hasDirection) return true
        // 无收支方向但同时有「账户变动/动账」与「交易金额」
        if (Regex("账户变动|动账").containsMatchIn(text) && Regex("交易金额").containsMatchIn(text)) return true
        if (Regex("交易金额").containsMatchIn(text) && hasDirection) return true
        if (Regex("尾号").containsMatchIn(text) && hasDirection) return true
        return false
    }
}
