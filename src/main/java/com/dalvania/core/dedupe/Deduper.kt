/*
 * Decides whether one incoming transaction is stored by testing it against existing nearby records
 * in a fixed order: external id, exact bill match, identical reposted text, then loose suspect
 * matching. The first skip test that hits returns at once, so the later tests never run.
 * includeFlags works separately on a duplicate group's members and marks which ones count in
 * totals.
 */
package com.dalvania.core.dedupe

import com.dalvania.core.model.DuplicateStatus
import com.dalvania.core.model.PaySource
import com.dalvania.core.parse.MerchantText
import kotlin.math.abs

/**
 * 双重去重引擎（纯函数）。
 *
 * - 硬去重 / 软去重命中 → 跳过，不入库；疑似去重入库并记下命中的疑似 id。
 * - 计入口径：NONE / CONFIRMED_KEEP 一律计入，CONFIRMED_DUP 排除；
 *   组内未确认（SUSPECTED）只计入未被确认重复的成员中最早的一笔，其余排除。
 */
object Deduper {
    const val LOOKUP_WINDOW_MS = 15 * 60_000L      // 查询时间窗
    const val SAME_SOURCE_WINDOW_MS = 3 * 60_000L  // 同源疑似触发窗
    const val CROSS_WINDOW_MS = 15 * 60_000L       // 跨源疑似触发窗
    const val REPOST_WINDOW_MS = 10 * 60_000L      // 软去重时间窗

    fun decide(incoming: IncomingTxn, existing: List<ExistingTxn>): DedupeDecision {
        // ── 硬去重：默认直接丢弃新记录 ──
        val ext = incoming.externalId?.takeIf { !it.isNullOrBlank() }
        if (ext != null) {
            // With several matches, the first in list order supplies the returned id.
            val hit = existing.firstOrNull {
                it.source == incoming.source && it.externalId == ext
            }
            if (hit != null) return DedupeDecision.SkipHard(hit.id)
        }
        // 账单源：来源 + 金额 + 方向 + 时间戳 + 商户键全一致才认定为同源重复。
        if (incoming.source == PaySource.WECHAT_BILL ||
            incoming.source == PaySource.ALIPAY_BILL
        ) {
            val hit = existing.firstOrNull {
                it.source == incoming.source &&
                    it.amountCents == incoming.amountCents &&
                    it.direction == incoming.direction &&
                    it.occurredAt == incoming.occurredAt &&
                    MerchantText.key(it.merchant) == MerchantText.key(incoming.merchant)
            }
            if (hit != null) return DedupeDecision.SkipHard(hit.id)
        }
        // 软去重：同源同额同向、时间窗内且去空白后原文相同 → 视为重复转发
        val norm = normalize(incoming.rawText)
        // Empty or whitespace-only text skips this test, so two blank texts never count as a
        // repost.
        if (norm.isNotEmpty()) {
            val hit = existing.firstOrNull {
                it.source == incoming.source &&
                    it.amountCents == incoming.amountCents &&
                    it.direction == incoming.direction &&
                    abs(it.occurredAt - incoming.occurredAt) <= REPOST_WINDOW_MS &&
                    normalize(it.rawText) == norm
            }
            if (hit != null) return DedupeDecision.SkipRepost(hit.id)
        }

        // ── 疑似去重：入库，记下命中的疑似 id ──
        val suspects = existing.filter { e ->
            if (e.amountCents != incoming.amountCents) return@filter false
            if (e.direction != incoming.direction) return@filter false
            val dt = abs(e.occurredAt - incoming.occurredAt)
            // Example: records 4 minutes apart are 240000 ms apart, so they are rejected for the
            // same source (limit 180000) but kept across sources (limit 900000).
            val window = if (e.source == incoming.source) SAME_SOURCE_WINDOW_MS
            else CROSS_WINDOW_MS
            if (dt > window) return@filter false
            // 商户相容才保留疑似标记——同金额同方向但商户明显不同的不算重复。
            MerchantText.compatible(incoming.merchant, e.merchant)
        }.map { it.id }
        return DedupeDecision.Save(suspects)
    }

    /** 组内成员 + 去重状态 → 成员 id 到计入统计判定的映射（计入口径见类注释）。 */
    fun includeFlags(members: List<GroupMember>): Map<Long, Boolean> {
        // 组内计入基准：未被确认抹掉的最早一笔
        val primary = members.filter { it.status != DuplicateStatus.CONFIRMED_DUP }
            .minWithOrNull(compareBy({ it.occurredAt }, { it.id }))
        return members.associate { m ->
            m.id to when (m.status) {
                DuplicateStatus.CONFIRMED_DUP -> false
                DuplicateStatus.NONE,
                DuplicateStatus.CONFIRMED_KEEP,
                -> true
                // A suspected member counts only when it is the primary, so if an earlier NONE or
                // CONFIRMED_KEEP member exists, no suspected member counts.
                DuplicateStatus.SUSPECTED -> primary?.id == m.id
            }
        }
    }

    /**
     * Removes every whitespace run, so "a b c" and "abc" compare equal.
     */
    fun normalize(raw: String): String = raw.replace(Regex("""\s+"""), "")
}
