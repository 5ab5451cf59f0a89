package com.dalvania.ledger.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class NoticeLogDao_Impl(
  __db: RoomDatabase,
) : NoticeLogDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfNoticeLogEntity: EntityInsertAdapter<NoticeLogEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfNoticeLogEntity = object : EntityInsertAdapter<NoticeLogEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `notice_logs` (`id`,`postedAt`,`packageName`,`title`,`body`,`outcome`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: NoticeLogEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.postedAt)
        statement.bindText(3, entity.packageName)
        statement.bindText(4, entity.title)
        statement.bindText(5, entity.body)
        statement.bindText(6, entity.outcome)
      }
    }
  }

  public override suspend fun insert(entity: NoticeLogEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    val _result: Long = __insertAdapterOfNoticeLogEntity.insertAndReturnId(_connection, entity)
    _result
  }

  public override fun observe(): Flow<List<NoticeLogEntity>> {
    val _sql: String = "SELECT * FROM notice_logs ORDER BY postedAt DESC LIMIT 300"
    return createFlow(__db, false, arrayOf("notice_logs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPostedAt: Int = getColumnIndexOrThrow(_stmt, "postedAt")
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "packageName")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfOutcome: Int = getColumnIndexOrThrow(_stmt, "outcome")
        val _result: MutableList<NoticeLogEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: NoticeLogEntity = NoticeLogEntity(_stmt.getLong(_columnIndexOfId),
              _stmt.getLong(_columnIndexOfPostedAt), _stmt.getText(_columnIndexOfPackageName),
              _stmt.getText(_columnIndexOfTitle), _stmt.getText(_columnIndexOfBody),
              _stmt.getText(_columnIndexOfOutcome))
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun trim() {
    val _sql: String =
        "DELETE FROM notice_logs WHERE id NOT IN (SELECT id FROM notice_logs ORDER BY postedAt DESC LIMIT 300)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
