/*
 * Persists and edits ledger transactions, records received notices, and imports or exports bill
 * history through one lazily created singleton over the Room DAOs. The four ledger-changing
 * methods (insertParsed, updateDetails, setDuplicateStatus, delete) run under one Mutex, so each
 * call's candidate lookup, Deduper verdict and writes happen as one step. importBill sends each
 * parsed bill row through insertParsed. insertParsed skips rows whose source and external id
 * already exist, asks Deduper to decide, then stores either a plain row or a row joined with its
 * suspects into a shared duplicate group. Changes to a group's membership end with recomputeGroup,
 * which rewrites includeInTotals for that group's members.
 */
package com.dalvania.ledger.data

import android.content.Context
import com.dalvania.core.bill.BillParser
import com.dalvania.core.category.Categorizer
import com.dalvania.core.dedupe.DedupeDecision
import com.dalvania.core.dedupe.Deduper
import com.dalvania.core.dedupe.ExistingTxn
import com.dalvania.core.dedupe.GroupMember
import com.dalvania.core.dedupe.IncomingTxn
import com.dalvania.core.export.CsvExporter
import com.dalvania.core.export.ExportRow
import com.dalvania.core.model.BillKind
import com.dalvania.core.model.Direction
import com.dalvania.core.model.DuplicateStatus
import com.dalvania.core.model.ParsedCapture
import com.dalvania.core.model.PaySource
import com.dalvania.core.parse.MerchantText
import com.dalvania.ledger.data.db.AppDatabase
import com.dalvania.ledger.data.db.MerchantRuleEntity
import com.dalvania.ledger.data.db.NoticeLogEntity
import com.dalvania.ledger.data.db.TransactionEntity
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Arguments are passed by position, so their order has to follow IncomingTxn's constructor.
 */
private fun ParsedCapture.toIncoming() =
    IncomingTxn(amountCents, direction, merchant, source, occurredAt, rawText, externalId)

/**
 * Turns a stored row back into Deduper's view. The enum columns hold the .name written by
 * insertParsed, and valueOf throws IllegalArgumentException for any other text.
 */
private fun TransactionEntity.toExisting() = ExistingTxn(
    id = id,
    amountCents = amountCents,
    direction = Direction.valueOf(direction),
    merchant = merchant,
    source = PaySource.valueOf(source),
    occurredAt = occurredAt,
    rawText = rawText,
    externalId = externalId,
    duplicateGroupId = duplicateGroupId,
    duplicateStatus = DuplicateStatus.valueOf(duplicateStatus),
)

/**
 * 保存与修改账目的入口。这里用互斥锁把「检索候选 → 判定 → 算疑似 → 写入」做成临界区：
 * 两条同时到达的相似通知不会各自插入。
 */
class LedgerRepository private constructor(private val db: AppDatabase) {

    private val tx = db.transactions()
    private val rules = db.merchantRules()
    private val notices = db.noticeLogs()
    // Guards the read-decide-write sequences. A kotlinx Mutex is not reentrant, so code already
    // holding it calls recomputeGroup, which does not lock, rather than another locking method of
    // this class.
    private val gate = Mutex()

    // ---- 通知接收信箱 ----
    fun observeNotices(): Flow<List<NoticeLogEntity>> = notices.observe()

    // Runs without taking gate. Title, body and outcome are cut to at most 200, 4000 and 300
    // characters before insert, and trim runs after every insert.
    suspend fun logNotice(postedAtMillis: Long, packageName: String, title: String, dump: String, reason: String) {
        notices.insert(
            NoticeLogEntity(
                postedAt = postedAtMillis, packageName = packageName,
                title = title.take(200), body = dump.take(4000), outcome = reason.take(300),
            )
        )
        notices.trim()
    }

    // ---- 查询 ----
    fun observeMonth(start: Long, end: Long): Flow<List<TransactionEntity>> = tx.observeBetween(start, end)
    // merchantKey is the merchant_rules primary key, so each key maps to exactly one category.
    suspend fun merchantCategoryRules(): Map<String, String> = rules.all().associate { it.merchantKey to it.category }
    suspend fun find(id: Long): TransactionEntity? = tx.findById(id)

    // ---- 导出 ----
    suspend fun exportCsv(): String = CsvExporter.export(
        tx.listAll().map { e ->
            ExportRow(
                occurredAt = e.occurredAt,
                direction = Direction.valueOf(e.direction),
                amountCents = e.amountCents,
                merchant = e.merchant,
                category = e.category,
                source = PaySource.valueOf(e.source),
                paymentMethod = e.paymentMethod.orEmpty(),
                note = e.note,
                duplicateStatus = DuplicateStatus.valueOf(e.duplicateStatus),
                externalId = e.externalId.orEmpty(),
                rawText = e.rawText,
            )
        }
    )

    /**
     * 导入账单历史。全部走 [insertParsed]：外部单号幂等去重 + 与其它记录的疑似比对。
     * @return 人可读的导入摘要（新增 / 跳过 / 疑似）。
     */
    suspend fun importBill(kind: BillKind, bytes: ByteArray): String {
        val parsed = BillParser.parse(kind, bytes)
        // A parser error becomes the returned summary only when no rows came through. With at
        // least one row, the error is dropped and the rows are imported.
        parsed.error?.takeIf { parsed.rows.isEmpty() }?.let { return it }
        var inserted = 0
        // Rows the parser already rejected are counted as skipped, together with duplicates found
        // below.
        var skipped = parsed.skipped
        var suspected = 0
        for (row in parsed.rows) {
            // Each row takes and releases the lock on its own, so other writes can interleave
            // between rows. Merchant rules are never learned from imports.
            when (val r = insertParsed(row.capture, categoryHint = row.categoryHint, preferredStatus = row.duplicateStatus, rememberMerchant = false)) {
                is InsertResult.Inserted -> { inserted++; if (r.suspected) suspected++ }
                InsertResult.Skipped -> skipped++
            }
        }
        // Example: 10 rows with parser skipped = 1, where 2 rows hit an existing external id and 3
        // of the other 8 get suspects, reports 8 added, 3 skipped and 3 suspected.
        return "导入完成：新增 $inserted 笔，跳过 $skipped 笔，疑似重复 $suspected 笔"
    }

    /**
     * 写入一条解析结果：外部单号幂等去重 → 判定 → 计算疑似 → 入库。
     * @param preferredStatus 没有疑似记录时采用的状态。
     * @param rememberMerchant 为 true 时记住商户分类规则。
     */
    suspend fun insertParsed(
        parsed: ParsedCapture,
        categoryHint: String? = null,
        preferredStatus: DuplicateStatus = DuplicateStatus.NONE,
        rememberMerchant: Boolean = false,
    ): InsertResult = gate.withLock {
        // 幂等去重：外部单号已存在就跳过
        val externalId = parsed.externalId?.takeIf { it.isNotBlank() }
        // A blank external id counts as absent, so rows without one always go on to the Deduper
        // check.
        if (externalId != null && tx.findByExternal(parsed.source.name, externalId) != null) {
            return@withLock InsertResult.Skipped
        }

        // 候选：前后 15 分钟内同金额、同方向的记录
        val candidates = tx.findCandidates(
            start = parsed.occurredAt - Deduper.LOOKUP_WINDOW_MS,
            end = parsed.occurredAt + Deduper.LOOKUP_WINDOW_MS,
            amount = parsed.amountCents,
            direction = parsed.direction.name,
        )
        // Candidates share amount and direction and lie within LOOKUP_WINDOW_MS on either side.
        // For example, occurredAt T searches [T - window, T + window].
        val verdict = Deduper.decide(parsed.toIncoming(), candidates.map { it.toExisting() })
        if (verdict is DedupeDecision.SkipHard || verdict is DedupeDecision.SkipRepost) {
            return@withLock InsertResult.Skipped
        }
        // Any decision other than the two skips is cast to Save. A further DedupeDecision subtype
        // would throw ClassCastException here.
        val saved = verdict as DedupeDecision.Save

        val now = System.currentTimeMillis()
        val ruleMap = rules.all().associate { it.merchantKey to it.category }
        // A non-blank hint, as passed by importBill, wins over Categorizer. Otherwise the current
        // merchant rules feed categorisation.
        val category = categoryHint?.takeIf { it.isNotBlank() }
            ?: Categorizer.categorize(parsed.merchant, parsed.note, parsed.direction, ruleMap, parsed.ruleId)
        val merchantKey = MerchantText.key(parsed.merchant)
        // A rule is never stored under a blank merchant key.
        if (rememberMerchant && merchantKey.isNotBlank()) rules.upsert(MerchantRuleEntity(merchantKey, category, now))

        // Suspect ids that no longer resolve to a row are dropped, so suspected is false when none
        // remain.
        val suspectEntities = saved.suspectIds.mapNotNull { tx.findById(it) }
        val suspected = suspectEntities.isNotEmpty()
        // Reuses the first existing group id among the suspects, else a fresh UUID. Example: with
        // suspect A in g1 and B ungrouped, the group is g1 and B joins it. With A in g1 and B in
        // g2, the group is g1 and g2 is handled below as a prior group.
        val group = if (suspected) suspectEntities.firstNotNullOfOrNull { it.duplicateGroupId } ?: UUID.randomUUID().toString() else null
        // Without suspects, the caller's preferred status is kept, for example a status carried by
        // an imported bill row.
        val status = if (suspected) DuplicateStatus.SUSPECTED else preferredStatus

        // For grouped rows this includeInTotals is provisional, because recomputeGroup below
        // rewrites it from Deduper.includeFlags.
        val newId = tx.insert(
            TransactionEntity(
                amountCents = parsed.amountCents,
                direction = parsed.direction.name,
                merchant = parsed.merchant,
                category = category,
                source = parsed.source.name,
                sourcePackage = parsed.sourcePackage,
                paymentMethod = parsed.paymentMethod,
                occurredAt = parsed.occurredAt,
                rawText = parsed.rawText,
                note = parsed.note,
                externalId = externalId,
                duplicateStatus = status.name,
                duplicateGroupId = group,
                includeInTotals = !suspected && status != DuplicateStatus.CONFIRMED_DUP,
                ruleId = parsed.ruleId,
                createdAt = now,
                updatedAt = now,
            )
        )
        // 把疑似组内的旧记录一并对齐到同一组号，并重算它们原先所在的组
        if (group != null) {
            // These are groups the suspects belonged to before being pulled into this one. They
            // lose members, so their flags need recomputing as well.
            val priorGroups = suspectEntities.mapNotNull { it.duplicateGroupId }.filter { it != group }.toSet()
            // Moves each suspect into the shared group. Rows still at NONE become SUSPECTED, and
            // rows with any other status keep it.
            suspectEntities.forEach { old ->
                tx.update(
                    old.copy(
                        duplicateStatus = if (old.duplicateStatus == DuplicateStatus.NONE.name) DuplicateStatus.SUSPECTED.name else old.duplicateStatus,
                        duplicateGroupId = group,
                        updatedAt = now,
                    )
                )
            }
            // Runs after all updates so the group it reads includes the new row and every moved
            // suspect.
            recomputeGroup(group)
            priorGroups.forEach { recomputeGroup(it) }
        }
        InsertResult.Inserted(newId, suspected)
    }

    /**
     * 编辑一条已入账的记录：金额／方向／商户／分类／备注／时间。
     * 「记住商户规则」开启时，把新分类记到该商户名下，下回再见自动归类。
     */
    suspend fun updateDetails(
        id: Long,
        amountCents: Long,
        direction: Direction,
        merchant: String,
        category: String,
        note: String,
        occurredAt: Long,
        remember: Boolean,
    ) = gate.withLock {
        // An unknown id is ignored.
        val cur = tx.findById(id) ?: return@withLock
        val now = System.currentTimeMillis()
        // Only the listed fields change. Duplicate status, group and includeInTotals stay as
        // stored, and no group is recomputed.
        tx.update(
            cur.copy(
                amountCents = amountCents,
                direction = direction.name,
                merchant = merchant,
                category = category,
                occurredAt = occurredAt,
                note = note,
                updatedAt = now,
            )
        )
        // The rule is keyed by the new merchant text, so the learned category applies to that
        // name.
        val key = MerchantText.key(merchant)
        if (remember && key.isNotBlank()) {
            rules.upsert(MerchantRuleEntity(key, category, now))
        }
    }

    /** 设置一笔的重复状态：属于疑似组时重算整组，否则按状态直接决定是否计入合计。 */
    suspend fun setDuplicateStatus(id: Long, status: DuplicateStatus) = gate.withLock {
        val cur = tx.findById(id) ?: return@withLock
        val now = System.currentTimeMillis()
        // The status is saved first so that recomputeGroup reads it back together with the rest of
        // the group.
        tx.update(cur.copy(duplicateStatus = status.name, updatedAt = now))
        val group = cur.duplicateGroupId
        if (group != null) {
            recomputeGroup(group)
        } else {
            // Outside a group the flag follows the status alone, so only CONFIRMED_DUP is left out
            // of totals.
            tx.update(cur.copy(duplicateStatus = status.name, includeInTotals = status != DuplicateStatus.CONFIRMED_DUP, updatedAt = now))
        }
    }

    suspend fun delete(id: Long) = gate.withLock {
        val cur = tx.findById(id) ?: return@withLock
        // Recomputes after deleting, so the remaining members are weighed without the removed row.
        // A group left empty returns early in recomputeGroup.
        tx.deleteById(id)
        cur.duplicateGroupId?.let { recomputeGroup(it) }
    }

    /** 按 Deduper.includeFlags 重算组内每条记录的 includeInTotals，未给出的默认计入。 */
    private suspend fun recomputeGroup(group: String) {
        val members = tx.findGroup(group)
        if (members.isEmpty()) return
        val flags = Deduper.includeFlags(
            members.map { GroupMember(it.id, it.occurredAt, DuplicateStatus.valueOf(it.duplicateStatus)) }
        )
        for (m in members) {
            // Members missing from the flags map stay counted. Only rows whose flag changes are
            // written, and their updatedAt is left unchanged.
            val include = flags[m.id] ?: true
            if (m.includeInTotals != include) tx.update(m.copy(includeInTotals = include))
        }
    }

    companion object {
        @Volatile private var instance: LedgerRepository? = null
        /**
         * Double-checked locking: the volatile read skips synchronization once the instance is
         * set, and the second check inside synchronized stops two threads from building separate
         * instances.
         */
        fun get(context: Context): LedgerRepository = instance ?: synchronized(this) {
            instance ?: LedgerRepository(AppDatabase.get(context)).also { instance = it }
        }
    }
}
