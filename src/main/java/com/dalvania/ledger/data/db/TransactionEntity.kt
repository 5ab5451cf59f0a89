/*
 * One transactions row holding a Long amount with a direction, merchant, category, source details,
 * timing, raw text and note, duplicate status and group, and whether it counts toward totals.
 */
package com.dalvania.ledger.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "transactions")
data class TransactionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val amountCents: Long,
    val direction: String,
    val merchant: String,
    val category: String,
    val source: String,
    val sourcePackage: String?,
    val paymentMethod: String?,
    val occurredAt: Long,
    val rawText: String,
    val note: String,
    val externalId: String?,
    val duplicateStatus: String,
    val duplicateGroupId: String?,
    val includeInTotals: Boolean,
    val ruleId: String,
    val createdAt: Long,
    val updatedAt: Long,
)
