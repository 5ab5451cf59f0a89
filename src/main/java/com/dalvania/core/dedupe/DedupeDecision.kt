/*
 * Outcome of one dedupe check: skip with the matched id, or save with suspect ids.
 */
package com.dalvania.core.dedupe

/** 入库去重判定结果。 */
sealed interface DedupeDecision {
    data class SkipHard(val matchId: Long) : DedupeDecision
    data class SkipRepost(val matchId: Long) : DedupeDecision
    data class Save(val suspectIds: List<Long>) : DedupeDecision
}
