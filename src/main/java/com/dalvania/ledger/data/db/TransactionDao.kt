/*
 * Room DAO for the transactions table. It covers single-row insert, update and delete, lookups by
 * id or by source and externalId, a live Flow over a time window, and queries used for matching by
 * amount, direction and duplicate group.
 */
package com.dalvania.ledger.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface TransactionDao {
    @Insert
    suspend fun insert(entity: TransactionEntity): Long

    @Update
    suspend fun update(entity: TransactionEntity)

    /**
     * Deleting an id that has no row changes nothing.
     */
    @Query("DELETE FROM transactions WHERE id = :id")
    suspend fun deleteById(id: Long)

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM transactions WHERE id = :id")
    suspend fun findById(id: Long): TransactionEntity?

    @Query("SELECT * FROM transactions WHERE occurredAt BETWEEN :start AND :end ORDER BY occurredAt DESC")
    fun observeBetween(start: Long, end: Long): Flow<List<TransactionEntity>>

    /**
     * BETWEEN includes both bounds, and amount and direction must match exactly. At most 30 rows
     * come back, newest first.
     */
    @Query("SELECT * FROM transactions WHERE occurredAt BETWEEN :start AND :end AND amountCents = :amount AND direction = :direction ORDER BY occurredAt DESC LIMIT 30")
    suspend fun findCandidates(start: Long, end: Long, amount: Long, direction: String): List<TransactionEntity>

    @Query("SELECT * FROM transactions WHERE duplicateGroupId = :groupId ORDER BY occurredAt DESC")
    suspend fun findGroup(groupId: String): List<TransactionEntity>

    @Query("SELECT * FROM transactions ORDER BY updatedAt DESC")
    suspend fun listAll(): List<TransactionEntity>

    /**
     * LIMIT 1 returns a single row even if several share source and externalId, and with no ORDER
     * BY it is not fixed which one.
     */
    @Query("SELECT * FROM transactions WHERE source = :source AND externalId = :externalId LIMIT 1")
    suspend fun findByExternal(source: String, externalId: String): TransactionEntity?
}
