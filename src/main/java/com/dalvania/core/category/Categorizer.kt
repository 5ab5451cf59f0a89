/*
 * Maps a transaction to a category label string through a fixed chain of checks, returning at the
 * first one that decides. A merchant-keyed user rule wins, then income direction, then a rule id
 * naming transfer or hongbao, then the first keyword found in the merchant and note text, and
 * finally a fallback chosen by direction. The keyword table is sorted once when the object is
 * initialised, longest keyword first, so a longer, more specific keyword is tried before any
 * shorter one it contains.
 */
package com.dalvania.core.category

import com.dalvania.core.model.Category
import com.dalvania.core.model.Direction
import com.dalvania.core.parse.MerchantText

/**
 * 分类引擎：用户规则优先（商家文本匹配），其次入账、内置 skill、关键词、兜底。
 * 纯 JVM，可单测。
 */
object Categorizer {

    // 按关键词长度降序排列，长词优先命中
    private val keywords: List<Pair<String, Category>> = listOf(
        // 饮食
        "美团外卖" to Category.FOOD,
        "美团买菜" to Category.SHOPPING,
        "美团单车" to Category.TRANSPORT,
        "饿了么" to Category.FOOD,
        "星巴克" to Category.FOOD,
        "瑞幸" to Category.FOOD,
        "麦当劳" to Category.FOOD,
        "肯德基" to Category.FOOD,
        "必胜客" to Category.FOOD,
        "海底捞" to Category.FOOD,
        "喜茶" to Category.FOOD,
        "奈雪" to Category.FOOD,
        "蜜雪冰城" to Category.FOOD,
        "茶百道" to Category.FOOD,
        "霸王茶姬" to Category.FOOD,
        "华莱士" to Category.FOOD,
        "沙县" to Category.FOOD,
        "咖啡" to Category.FOOD,
        "奶茶" to Category.FOOD,
        "餐厅" to Category.FOOD,
        "饭店" to Category.FOOD,
        "美食" to Category.FOOD,
        "火锅" to Category.FOOD,
        "烧烤" to Category.FOOD,
        "食堂" to Category.FOOD,
        "外卖" to Category.FOOD,
        "面包" to Category.FOOD,
        "烘焙" to Category.FOOD,
        "美团" to Category.FOOD,
        "早饭" to Category.FOOD,
        "午饭" to Category.FOOD,
        "晚饭" to Category.FOOD,
        "早餐" to Category.FOOD,
        "午餐" to Category.FOOD,
        "晚餐" to Category.FOOD,
        "夜宵" to Category.FOOD,
        // 出行（及买药）
        "打车" to Category.TRANSPORT,
        "买药" to Category.MEDICAL,
        "药费" to Category.MEDICAL,
        "滴滴" to Category.TRANSPORT,
        "高德打车" to Category.TRANSPORT,
        "曹操出行" to Category.TRANSPORT,
        "t3出行" to Category.TRANSPORT,
        "地铁" to Category.TRANSPORT,
        "公交" to Category.TRANSPORT,
        "12306" to Category.TRANSPORT,
        "铁路" to Category.TRANSPORT,
        "高铁" to Category.TRANSPORT,
        "机票" to Category.TRANSPORT,
        "加油" to Category.TRANSPORT,
        "中石油" to Category.TRANSPORT,
        "中石化" to Category.TRANSPORT,
        "停车" to Category.TRANSPORT,
        "etc" to Category.TRANSPORT,
        "哈啰" to Category.TRANSPORT,
        "青桔" to Category.TRANSPORT,
        "共享单车" to Category.TRANSPORT,
        "充电桩" to Category.TRANSPORT,
        "出行" to Category.TRANSPORT,
        // 购物
        "淘宝" to Category.SHOPPING,
        "天猫" to Category.SHOPPING,
        "京东" to Category.SHOPPING,
        "拼多多" to Category.SHOPPING,
        "唯品会" to Category.SHOPPING,
        "盒马" to Category.SHOPPING,
        "山姆" to Category.SHOPPING,
        "沃尔玛" to Category.SHOPPING,
        "家乐福" to Category.SHOPPING,
        "永辉" to Category.SHOPPING,
        "超市" to Category.SHOPPING,
        "便利店" to Category.SHOPPING,
        "全家" to Category.SHOPPING,
        "罗森" to Category.SHOPPING,
        "旗舰店" to Category.SHOPPING,
        "优衣库" to Category.SHOPPING,
        "名创优品" to Category.SHOPPING,
        // 娱乐
        "电影" to Category.FUN,
        "猫眼" to Category.FUN,
        "淘票票" to Category.FUN,
        "腾讯视频" to Category.FUN,
        "爱奇艺" to Category.FUN,
        "优酷" to Category.FUN,
        "哔哩哔哩" to Category.FUN,
        "bilibili" to Category.FUN,
        "网易云" to Category.FUN,
        "qq音乐" to Category.FUN,
        "游戏" to Category.FUN,
        "steam" to Category.FUN,
        "ktv" to Category.FUN,
        // 生活缴费
        "电费" to Category.BILLS,
        "水费" to Category.BILLS,
        "燃气" to Category.BILLS,
        "话费" to Category.BILLS,
        "中国移动" to Category.BILLS,
        "中国联通" to Category.BILLS,
        "中国电信" to Category.BILLS,
        "物业" to Category.BILLS,
        "房租" to Category.BILLS,
        "宽带" to Category.BILLS,
        "生活缴费" to Category.BILLS,
        "国家电网" to Category.BILLS,
        // 医疗
        "医院" to Category.MEDICAL,
        "药房" to Category.MEDICAL,
        "药店" to Category.MEDICAL,
        "门诊" to Category.MEDICAL,
        "医保" to Category.MEDICAL,
        "诊所" to Category.MEDICAL,
        "大参林" to Category.MEDICAL,
        "体检" to Category.MEDICAL,
        "挂号" to Category.MEDICAL,
        // 转账 / 红包
        "转账" to Category.TRANSFER,
        "红包" to Category.TRANSFER,
        "还款" to Category.TRANSFER,
    ).sortedByDescending { it.first.length }

    /**
     * Returns a Category label, or the user's mapped string unchanged. userRules is looked up by
     * MerchantText.key(merchant), so its keys must be built with that same function. A blank
     * mapped value is ignored and evaluation continues. The empty default ruleId contains neither
     * "transfer" nor "hongbao", so it never triggers the transfer shortcut.
     */
    fun categorize(
        merchant: String,
        note: String,
        direction: Direction,
        userRules: Map<String, String>,
        ruleId: String = "",
    ): String {
        // 用户规则：按商家文本匹配，非空即采用
        userRules[MerchantText.key(merchant)]?.let { if (it.isNotBlank()) return it }

        // Income returns before the ruleId and keyword checks, so an income row whose text
        // mentions 红包 or 转账 still gets the INCOME label.
        if (direction == Direction.INCOME) return Category.INCOME.label

        // skill 已精确分好的（转账 / 红包）
        if (ruleId.contains("transfer") || ruleId.contains("hongbao")) return Category.TRANSFER.label

        // Merchant and note are lowercased so ASCII keywords such as "steam" or "qq音乐" match any
        // letter case. No keyword contains a space, so none can match across the joining space
        // between the two fields.
        val hay = "$merchant $note".lowercase()
        // The scan follows the length-sorted list. For "美团买菜", the 4-character "美团买菜" is tested
        // before the 2-character "美团", so the result is SHOPPING rather than FOOD.
        // sortedByDescending is stable, so keywords of equal length keep their listed order, and
        // the earlier one wins when both match.
        keywords.firstOrNull { hay.contains(it.first.lowercase()) }?.let { return it.second.label }

        // With no keyword hit, TRANSFER direction falls back to TRANSFER and every other
        // non-income direction falls back to OTHER.
        return if (direction == Direction.TRANSFER) Category.TRANSFER.label else Category.OTHER.label
    }
}
