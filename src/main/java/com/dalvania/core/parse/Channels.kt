/*
 * Maps a notification's package name to a source channel (SMS, Alipay, WeChat, Douyin or a bank
 * app) and decides whether the notification is worth parsing. shouldInspect passes every
 * recognised channel package without looking at the content. Any other package passes only when
 * its title and text contain balance-change alert keywords.
 */
package com.dalvania.core.parse

/**
 * 渠道识别：包名 → 渠道；以及「该通知是否值得解析」的判断。
 */
object Channels {

    /**
     * This exact list is only the first test; isSms also accepts unlisted vendor packages by
     * substring.
     */
    val smsPackages = setOf(
        "com.android.mms",
        "com.google.android.apps.messaging",
        "com.android.messaging",
        "com.samsung.android.messaging",
        "com.miui.mms",
        "com.huawei.mms",
        "com.hihonor.mms",
        "com.coloros.mms",
        "com.oplus.mms",
        "com.vivo.mms",
        "com.oneplus.mms",
        "com.sonyericsson.conversations",
        "com.android.phone"
    )

    val douyin = setOf(
        "com.ss.android.ugc.aweme",
        "com.ss.android.ugc.aweme.lite",
        "com.ss.android.ugc.live"
    )

    /** 银行 App 包名 → 银行简称 */
    val bankApps: Map<String, String> = mapOf(
        "com.icbc" to "工商银行",
        "com.chinamworld.main" to "建设银行",
        "com.android.bankabc" to "农业银行",
        "com.chinamworld.bocmbci" to "中国银行",
        "cmb.pb" to "招商银行",
        "com.bankcomm.Bankcomm" to "交通银行",
        "com.yitong.mbank.psbc" to "邮储银行",
        "cn.com.spdb.mobilebank.per" to "浦发银行",
        "cn.com.cmbc.newmbank" to "民生银行",
        "com.cib.cibmb" to "兴业银行",
        "com.cib.xyk" to "兴业银行",
        "com.ecitic.bank.mobile" to "中信银行",
        "com.cebbank.mobile.cemb" to "光大银行",
        "com.pingan.paces.ccms" to "平安银行",
        "com.unionpay" to "云闪付",
        "com.cmbchina.ccd.pluto.cmbActivity" to "掌上生活",
    )

    /**
     * Case-insensitive substring fallback, e.g. "com.example.Messaging" lowercases to contain
     * "messaging" and counts as SMS.
     */
    fun isSms(packageName: String): Boolean =
        packageName in smsPackages || packageName.lowercase().let { "mms" in it || "messaging" in it }

    /**
     * Any package beginning with this name counts, including suffixed variants.
     */
    fun isAlipay(packageName: String): Boolean =
        packageName == "com.eg.android.AlipayGphone" || packageName.startsWith("com.eg.android.AlipayGphone")

    fun isWeChat(packageName: String): Boolean = packageName == "com.tencent.mm"

    fun isDouyin(packageName: String): Boolean = packageName in douyin

    /**
     * 是否值得解析该通知：白名单包名直接放行；其他包名在文本含「动账通知/动账提醒」，
     * 或含「交易提醒」且提及银行/借记卡/储蓄卡/信用卡时放行。
     */
    fun shouldInspect(packageName: String, title: String, text: String): Boolean {
        if (isWeChat(packageName) || isAlipay(packageName) ||
            isDouyin(packageName) || isSms(packageName)
        ) return true
        // Only the map keys are checked here; the bank short names are not used by this method.
        if (packageName in bankApps) return true
        // Title and text are joined so that a keyword in either one is found.
        val combined = "$title\n$text"
        if ("动账通知" in combined || "动账提醒" in combined) return true
        // Both conditions are required: e.g. title "交易提醒" with text "您的信用卡消费…" passes, while
        // "交易提醒" alone does not.
        return "交易提醒" in combined && Regex("银行|借记卡|储蓄卡|信用卡").containsMatchIn(combined)
    }
}
