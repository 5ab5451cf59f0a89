/*
 * Enumerates the payment sources, each carrying a Chinese display label.
 */
package com.dalvania.core.model

/** 支付来源。*/
enum class PaySource(val label: String) {
    WECHAT("微信支付"),
    ALIPAY("支付宝"),
    DOUYIN("抖音支付"),
    WECHAT_BANK("微信银行提醒"),
    BANK_APP("银行App"),
    BANK_SMS("银行短信"),
    WECHAT_BILL("微信账单"),
    ALIPAY_BILL("支付宝账单"),
    MANUAL("手动记账"),
    VOICE("语音记账"),
    ;

    companion object {
        /**
         * Only the argument is trimmed, not the stored labels; a label matching no entry returns
         * null.
         */
        fun fromLabel(label: String): PaySource? = entries.firstOrNull { it.label == label.trim() }
    }
}
