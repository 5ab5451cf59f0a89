/*
 * Declares the Room database over the transaction, merchant-rule and notice-log tables at schema
 * version 2. It hands out one process-wide instance built on the application context. Version 1
 * files reach version 2 through MIGRATION_1_2, which adds the notice_logs table.
 */
package com.dalvania.ledger.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [TransactionEntity::class, MerchantRuleEntity::class, NoticeLogEntity::class],
    version = 2,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun transactions(): TransactionDao
    abstract fun merchantRules(): MerchantRuleDao
    abstract fun noticeLogs(): NoticeLogDao

    companion object {
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // These columns must match the notice_logs shape checked when the database opens,
                // or schema validation fails after migrating.
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS notice_logs (
    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
    postedAt INTEGER NOT NULL,
    packageName TEXT NOT NULL,
    title TEXT NOT NULL,
    body TEXT NOT NULL,
    outcome TEXT NOT NULL
)""",
                )
            }
        }

        @Volatile private var INSTANCE: AppDatabase? = null
        fun get(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                // Using applicationContext keeps the singleton from holding on to any Activity.
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "ledger.db")
                    .addMigrations(MIGRATION_1_2)
                    .build().also { INSTANCE = it }
            }
    }
}
