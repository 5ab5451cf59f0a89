/*
 * One merchant_rules row, keyed by merchantKey, holding a category and an updatedAt time.
 */
package com.dalvania.ledger.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "merchant_rules")
data class MerchantRuleEntity(
    @PrimaryKey val merchantKey: String,
    val category: String,
    val updatedAt: Long,
)
