package com.dalvania.ledger.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room generate the key, which insert returns.
 */
@Entity(tableName = "notice_logs")
data class NoticeLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val postedAt: Long,
    val packageName: String,
    val title: String,
    val body: String,
    val outcome: String,
)
