/*
 * Room DAO for notice_logs. observe streams the 300 newest entries by postedAt, insert adds one
 * row, and trim deletes every row outside those same 300.
 */
package com.dalvania.ledger.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface NoticeLogDao {
    @Query("SELECT * FROM notice_logs ORDER BY postedAt DESC LIMIT 300")
    fun observe(): Flow<List<NoticeLogEntity>>

    @Insert
    suspend fun insert(entity: NoticeLogEntity): Long

    @Query("DELETE FROM notice_logs WHERE id NOT IN (SELECT id FROM notice_logs ORDER BY postedAt DESC LIMIT 300)")
    suspend fun trim()
}
