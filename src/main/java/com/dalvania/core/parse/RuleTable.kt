/*
 * Holds the regex capture rules for payment notification texts, in four lists by source: WeChat,
 * Alipay, Douyin and bank SMS. Each CaptureRule pairs a rule ID and a Direction with a Regex whose
 * named group amount comes from the shared AMT fragment. Some rules also capture merchant, method
 * or tail groups. WeChatGate.isWeChatPay runs the wechat list with containsMatchIn over the title
 * and text joined by a newline. bank-amount-line is the one rule with a null direction.
 */
package com.dalvania.core.parse

import com.dalvania.core.model.Direction

// 写/ 改模板: 在对应 list 末尾追加 CaptureRule, 规则 ID 用 "wx-xxx" / "bank-xxx"

private const val AMT = """(?<amount>\d[\d,]*\.\d{1,2}|\d[\d,]*)"""

/**
 * Every amount group comes from AMT, which tries its decimal branch first. In "¥1,234.56元" it
 * captures "1,234.56"; in "35元" the decimal branch fails and the integer branch captures "35".
 * Commas are allowed anywhere after the first digit, so a captured amount can contain them.
 */
object RuleTable {

    /**
     * The gaps [^0-9¥￥]{0,8} and {0,12} let only a few non-digit characters sit between keyword
     * and amount, so a digit earlier in the text stops the match. In the merchant rules the lazy
     * group ends at the closing bracket: "向「某店」付款 ¥35.00元" gives merchant "某店" and amount "35.00".
     * wx-paid and wx-success need a ¥ or ￥ sign, unlike the other rules.
     */
    val wechat = listOf(
        CaptureRule(
            "wx-refund", Direction.REFUND,
            Regex("退款(?:成功|金额)?[^0-9¥￥]{0,8}[¥￥]?$AMT\\s*元"),
        ),
        CaptureRule(
            "wx-collect", Direction.INCOME,
            Regex("微信支付收款\\s*[¥￥]?$AMT\\s*元?"),
        ),
        CaptureRule(
            "wx-transfer-in", Direction.INCOME,
            Regex("收到一笔转账[^0-9¥￥]{0,12}(?:金额\\s*[:：]?\\s*)?[¥￥]?$AMT\\s*元?"),
        ),
        CaptureRule(
            "wx-hongbao-in", Direction.INCOME,
            Regex("领取.{0,12}红包[^0-9¥￥]{0,8}[¥￥]?$AMT\\s*元"),
        ),
        CaptureRule(
            "wx-pay-merchant", Direction.EXPENSE,
            Regex("向[「『\"“]?(?<merchant>[^」』\"”\\n]{1,30}?)[」』\"”]?\\s*付款\\s*[¥￥]?$AMT\\s*元?"),
        ),
        CaptureRule(
            "wx-transfer-out", Direction.EXPENSE,
            Regex("向[「『\"“]?(?<merchant>[^」』\"”\\n]{1,20}?)[」』\"”]?\\s*转账\\s*[¥￥]?$AMT\\s*元?"),
        ),
        CaptureRule(
            "wx-amount-block", Direction.EXPENSE,
            Regex(
                """付款金额\s*[:：]\s*[¥￥]?\s*$AMT\s*元?""" +
                    """[\s\S]{0,48}?收款方\s*[:：]\s*(?<merchant>[^\n]{1,30})""",
            ),
        ),
        CaptureRule(
            "wx-hongbao-out", Direction.EXPENSE,
            Regex("发出(?:一个)?红包[^0-9¥￥]{0,8}[¥￥]?$AMT\\s*元"),
        ),
        CaptureRule(
            "wx-paid", Direction.EXPENSE,
            Regex("""已支付\s*""" + """[¥￥]\s*$AMT"""),
        ),
        CaptureRule(
            "wx-success", Direction.EXPENSE,
            Regex("""支付成功[^0-9¥￥]{0,8}[¥￥]\s*$AMT"""),
        ),
    )

    /**
     * The three ali-you-have rules share one prefix and differ only in the suffix (支出, 收入 or 收款,
     * 转账), which sets EXPENSE, INCOME or TRANSFER. ali-block crosses line breaks through [\s\S].
     * ali-paren takes the merchant from the brackets after the amount, full-width or half-width.
     */
    val alipay = listOf(
        CaptureRule(
            "ali-you-have-expense", Direction.EXPENSE,
            Regex("你有一笔\\s*[¥￥]?$AMT\\s*元的支出"),
        ),
        CaptureRule(
            "ali-you-have-income", Direction.INCOME,
            Regex("你有一笔\\s*[¥￥]?$AMT\\s*元的(?:收入|收款)"),
        ),
        CaptureRule(
            "ali-you-have-transfer", Direction.TRANSFER,
            Regex("你有一笔\\s*[¥￥]?$AMT\\s*元的转账"),
        ),
        CaptureRule(
            "ali-refund", Direction.REFUND,
            Regex("退款(?:成功)?[^0-9¥￥]{0,12}(?:已退回\\s*)?[¥￥]?$AMT\\s*元"),
        ),
        CaptureRule(
            "ali-scan", Direction.INCOME,
            Regex("(?<merchant>\\S{1,20}?)通过扫码向你付款\\s*[¥￥]?$AMT\\s*元"),
        ),
        CaptureRule(
            "ali-collect", Direction.INCOME,
            Regex("成功收款\\s*[¥￥]?$AMT\\s*元"),
        ),
        CaptureRule(
            "ali-pay", Direction.EXPENSE,
            Regex("向(?<merchant>.{1,40}?)付款(?:成功)?\\s*[¥￥]?$AMT\\s*元"),
        ),
        CaptureRule(
            "ali-block", Direction.EXPENSE,
            Regex(
                """付款成功[\s\S]{0,24}?金额\s*[:：]\s*[¥￥]?$AMT\s*元""" +
                    """[\s\S]{0,40}?收款方\s*[:：]\s*(?<merchant>[^\n]{1,30})""",
            ),
        ),
        CaptureRule(
            "ali-paren", Direction.EXPENSE,
            Regex("""支出\s*[¥￥]\s*$AMT\s*元?\s*[（(](?<merchant>[^)）]{1,30})[)）]"""),
        ),
    )

    /**
     * dy-merchant reads the four card digits after 尾号 into tail, then the amount, then a merchant
     * that stops at a newline or "。". The gaps between these parts are capped at 48 and 40
     * characters.
     */
    val douyin = listOf(
        CaptureRule(
            "dy-card", Direction.EXPENSE,
            Regex("使用绑定的(?<method>.{2,30}?)支付了\\s*[¥￥]?$AMT\\s*元?"),
        ),
        CaptureRule(
            "dy-merchant", Direction.EXPENSE,
            Regex(
                """尾号(?<tail>\d{4})[\s\S]{0,48}?""" +
                    """支付人民币\s*$AMT\s*元""" +
                    """[\s\S]{0,40}?收款商户\s*[:：]?\s*(?<merchant>[^\n。]{1,30})""",
            ),
        ),
        CaptureRule(
            "dy-month", Direction.EXPENSE,
            Regex(
                """抖音月付[\s\S]{0,20}?消费\s*[¥￥]?$AMT\s*元""",
            ),
        ),
        CaptureRule(
            "dy-used", Direction.EXPENSE,
            Regex(
                """已使用抖音支付付款\s*[¥￥]?$AMT\s*元?""",
            ),
        ),
        CaptureRule(
            "dy-success", Direction.EXPENSE,
            Regex("""抖音支付(?:成功)?[^0-9¥￥]{0,6}[¥￥]\s*$AMT"""),
        ),
    )

    // 银行短信: 退款/收入/支出 + 交易金额行。
    // 顺序：退款在收入之前、收入在支出之前，避免"退款(人民币)"被支出规则误吞。
    val bank = listOf(
        CaptureRule(
            "bank-refund", Direction.REFUND,
            // 退款人民币 / RMB / CNY + 币种括注(「退款(人民币) 0.02元」)
            Regex("退款(?:人民币|RMB|CNY)?\\s*(?:[（(]\\s*(?:CNY|RMB|人民币)\\s*[)）])?\\s*[¥￥]?$AMT\\s*元"),
        ),
        CaptureRule(
            "bank-income", Direction.INCOME,
            // 收入(CNY 0.01元)/收入(人民币 0.01元) 括注兼容 (+ 括注内容){0,12}
            Regex("(?:收入|入账|存入|转入)(?:[（(][^)）]{0,12}[)）])?[（(]?(?:人民币|RMB|CNY)?\\s*(?:[（(]\\s*(?:CNY|RMB)\\s*[)）])?\\s*[¥￥]?$AMT\\s*元"),
        ),
        CaptureRule(
            "bank-expense", Direction.EXPENSE,
            // 允许 消费(CNY 0.01元)/消费支出 括注 + 中间夹境外交易文字
            Regex("(?:消费支出|支出|消费|扣款|转出)(?:[（(][^)）]{0,12}[)）])?[\\s\\S]{0,40}?(?:人民币|RMB|CNY)?\\s*(?:[（(]\\s*(?:CNY|RMB)\\s*[)）])?\\s*[¥￥]?$AMT\\s*元"),
        ),
        CaptureRule(
            "bank-amount-line", null,    // 交易金额: 100.00元 / 交易金额: RMB0.01元
            Regex("交易金额\\s*[:：]?\\s*(?:人民币|RMB|CNY)?\\s*[¥￥]?$AMT\\s*元"),
        ),
    )
}
