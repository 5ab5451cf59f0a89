/*
 * Implements MerchantRuleDao against a Room database. upsert writes one merchant_rules row through
 * an insert adapter built once in init, and all reads every row back into MerchantRuleEntity
 * objects. Both run through performSuspending: upsert as a read-write call inside a transaction,
 * all as a read-only call without one. The adapter's column list, its bind positions and the
 * column names read in all must all match the table.
 */
package com.dalvania.ledger.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST"])
public class MerchantRuleDao_Impl(
  __db: RoomDatabase,
) : MerchantRuleDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfMerchantRuleEntity: EntityInsertAdapter<MerchantRuleEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfMerchantRuleEntity = object : EntityInsertAdapter<MerchantRuleEntity>() {
      // INSERT OR REPLACE makes upsert overwrite the existing row when merchantKey, the primary
      // key, is already present, instead of failing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `merchant_rules` (`merchantKey`,`category`,`updatedAt`) VALUES (?,?,?)"

      // Positions 1 to 3 follow the column list in createQuery, so reordering one without the
      // other writes values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: MerchantRuleEntity) {
        statement.bindText(1, entity.merchantKey)
        statement.bindText(2, entity.category)
        statement.bindLong(3, entity.updatedAt)
      }
    }
  }

  public override suspend fun upsert(rule: MerchantRuleEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfMerchantRuleEntity.insert(_connection, rule)
  }

  public override suspend fun all(): List<MerchantRuleEntity> {
    val _sql: String = "SELECT * FROM merchant_rules"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Each column index is looked up by name once before the loop, and a missing column throws
        // rather than reading a wrong slot.
        val _columnIndexOfMerchantKey: Int = getColumnIndexOrThrow(_stmt, "merchantKey")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<MerchantRuleEntity> = mutableListOf()
        // step moves to the next row, so an empty table returns an empty list.
        while (_stmt.step()) {
          val _item: MerchantRuleEntity
          val _tmpMerchantKey: String
          _tmpMerchantKey = _stmt.getText(_columnIndexOfMerchantKey)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = MerchantRuleEntity(_tmpMerchantKey,_tmpCategory,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
