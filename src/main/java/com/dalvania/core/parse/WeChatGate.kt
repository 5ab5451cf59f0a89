/*
 * Decides whether a notification is a WeChat payment, after ruling out bank alerts first. For the
 * service-bundle titles, focus cuts the merged text down to bank or transaction lines, and
 * isBankAlert checks the sender and Banks.hasAlertPattern on that cut text. isWeChatPay rejects
 * bank alerts, then needs a WeChat marker in the title or text, then any RuleTable.wechat match.
 */
package com.dalvania.core.parse

object WeChatGate {
    fun isServiceBundle(title: String): Boolean {
        val t = title.trim()
        return t == "服务通知" || t == "服务号"
    }

    // 服务通知合并栏里塞了好多无关通告, 只留银行/微银行/交易类行
    fun focus(title: String, text: String): String {
        if (!isServiceBundle(title)) return text
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.size <= 1) return text
        // A line is kept if it looks like a bank line or a transaction line; all other lines are
        // dropped.
        val keep = lines.filterNot { ln ->
            val isBank = Banks.nameIn(ln) != null || "微银行" in ln
            val isTxn = "交易" in ln || "动账" in ln || "尾号" in ln ||
                "支出" in ln || "收入" in ln || Regex("""[¥￥]\s*\d|\d[\d,]*(?:\.\d{1,2})?\s*元""").containsMatchIn(ln)
            !isBank && !isTxn
        }
        // If no line survives, the original text is returned.
        return keep.joinToString("\n").ifBlank { text }
    }

    // True only for bank alerts. Evaluated before the WeChat rules.
    fun isBankAlert(title: String, text: String): Boolean {
        val scan = focus(title, text)
        val blob = "$title\n$scan"
        val senderOk = if (isServiceBundle(title)) {
            Banks.nameIn(blob) != null || "微银行" in blob
        } else {
            Banks.isBankTitle(title)
        }
        return senderOk && Banks.hasAlertPattern(blob)
    }

    // 银行提醒先排除; 标题或正文须有微信侧标识, 再匹配微信规则。
    fun isWeChatPay(title: String, text: String): Boolean {
        if (isBankAlert(title, text)) return false
        val titleHit = "微信支付" in title || "微信收款" in title || title == "微信" || title == "服务通知"
        val textHit = "微信支付" in text || "付款金额" in text || "微信支付收款" in text
        if (!titleHit && !textHit) return false
        val all = """$title
$text"""
        return RuleTable.wechat.any { it.regex.containsMatchIn(all) }
    }
}
