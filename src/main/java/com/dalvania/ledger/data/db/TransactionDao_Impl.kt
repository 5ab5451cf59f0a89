/*
 * Stores TransactionEntity objects as rows of the SQLite `transactions` table and reads them back,
 * through a RoomDatabase. Writes use two adapters built once in init. Each adapter pairs a fixed
 * SQL statement with a bind routine that fills its placeholders from an entity's fields by
 * position. insert, update and deleteById run on a writable connection inside a transaction. The
 * read methods all work the same way: prepare a SELECT, bind the arguments, look up each column
 * index by name, step through the rows building one entity per row, and close the statement in a
 * finally block. Only observeBetween returns a Flow that runs its query again when the table
 * changes; the other reads are one-shot suspend calls.
 */
package com.dalvania.ledger.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements TransactionDao over the given RoomDatabase. Its only state is the database reference
 * and the two write adapters, which every call reuses and none changes after init.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class TransactionDao_Impl(
  __db: RoomDatabase,
) : TransactionDao {
  /**
   * The one database handle; every read and write gets its connection from it through
   * performSuspending or createFlow.
   */
  private val __db: RoomDatabase

  /**
   * Used only by insert. Its bind routine must list fields in the same order as the INSERT column
   * list, because placeholders are filled by position, not by column name.
   */
  private val __insertAdapterOfTransactionEntity: EntityInsertAdapter<TransactionEntity>

  /**
   * Used only by update. It binds the 18 SET values and then the id once more for the WHERE
   * clause, 19 placeholders in all.
   */
  private val __updateAdapterOfTransactionEntity: EntityDeleteOrUpdateAdapter<TransactionEntity>
  /**
   * Assigns the database before building the adapters; neither adapter touches a connection until
   * a write method hands one in.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfTransactionEntity = object : EntityInsertAdapter<TransactionEntity>() {
      // nullif(?, 0) turns a bound id of 0 into NULL before it reaches the id column, so an entity
      // built with id 0 is never stored under key 0; any other id is written unchanged. OR ABORT
      // makes a constraint violation fail this statement with an exception instead of replacing or
      // skipping the existing row.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `transactions` (`id`,`amountCents`,`direction`,`merchant`,`category`,`source`,`sourcePackage`,`paymentMethod`,`occurredAt`,`rawText`,`note`,`externalId`,`duplicateStatus`,`duplicateGroupId`,`includeInTotals`,`ruleId`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Fills the 18 placeholders in the order of the INSERT column list; adding a column means
      // adding it to the SQL and a bind here at the matching position.
      protected override fun bind(statement: SQLiteStatement, entity: TransactionEntity) {
        // Position 1 feeds the nullif wrapper, so the value 0 here ends up as NULL in the stored
        // row.
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.amountCents)
        statement.bindText(3, entity.direction)
        statement.bindText(4, entity.merchant)
        statement.bindText(5, entity.category)
        statement.bindText(6, entity.source)
        // Each nullable field (sourcePackage, paymentMethod, externalId, duplicateGroupId) is
        // copied to a local so the null check smart-casts it for bindText; a null binds SQL NULL
        // at that position instead of text.
        val _tmpSourcePackage: String? = entity.sourcePackage
        if (_tmpSourcePackage == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpSourcePackage)
        }
        val _tmpPaymentMethod: String? = entity.paymentMethod
        if (_tmpPaymentMethod == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpPaymentMethod)
        }
        // occurredAt is bound as a plain long, the same number the read queries later filter and
        // sort on.
        statement.bindLong(9, entity.occurredAt)
        statement.bindText(10, entity.rawText)
        statement.bindText(11, entity.note)
        val _tmpExternalId: String? = entity.externalId
        if (_tmpExternalId == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpExternalId)
        }
        statement.bindText(13, entity.duplicateStatus)
        val _tmpDuplicateGroupId: String? = entity.duplicateGroupId
        if (_tmpDuplicateGroupId == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpDuplicateGroupId)
        }
        // SQLite has no boolean type, so includeInTotals is stored as 1 for true and 0 for false;
        // every reader below turns any non-zero value back into true.
        val _tmp: Int = if (entity.includeInTotals) 1 else 0
        statement.bindLong(15, _tmp.toLong())
        statement.bindText(16, entity.ruleId)
        // createdAt and updatedAt are written exactly as the entity holds them; nothing in this
        // class stamps the current time.
        statement.bindLong(17, entity.createdAt)
        statement.bindLong(18, entity.updatedAt)
      }
    }
    this.__updateAdapterOfTransactionEntity = object :
        EntityDeleteOrUpdateAdapter<TransactionEntity>() {
      // Overwrites every column of the row whose id equals the last placeholder. When no row has
      // that id, the statement changes nothing and raises no error. OR ABORT turns a constraint
      // violation into an exception.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `transactions` SET `id` = ?,`amountCents` = ?,`direction` = ?,`merchant` = ?,`category` = ?,`source` = ?,`sourcePackage` = ?,`paymentMethod` = ?,`occurredAt` = ?,`rawText` = ?,`note` = ?,`externalId` = ?,`duplicateStatus` = ?,`duplicateGroupId` = ?,`includeInTotals` = ?,`ruleId` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?"

      // Binds the same 18 values as the insert adapter, in the same order, and then appends the
      // key for the WHERE clause.
      protected override fun bind(statement: SQLiteStatement, entity: TransactionEntity) {
        // The SET id value and the WHERE id value at position 19 come from the same field, so the
        // matched row keeps its key.
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.amountCents)
        statement.bindText(3, entity.direction)
        statement.bindText(4, entity.merchant)
        statement.bindText(5, entity.category)
        statement.bindText(6, entity.source)
        // Optional columns get the same null handling as in the insert adapter; the two bind
        // routines have to change together when a column is added or removed.
        val _tmpSourcePackage: String? = entity.sourcePackage
        if (_tmpSourcePackage == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpSourcePackage)
        }
        val _tmpPaymentMethod: String? = entity.paymentMethod
        if (_tmpPaymentMethod == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpPaymentMethod)
        }
        // Positions 9 to 11 follow the SET list order: occurredAt, rawText, note.
        statement.bindLong(9, entity.occurredAt)
        statement.bindText(10, entity.rawText)
        statement.bindText(11, entity.note)
        val _tmpExternalId: String? = entity.externalId
        if (_tmpExternalId == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpExternalId)
        }
        statement.bindText(13, entity.duplicateStatus)
        val _tmpDuplicateGroupId: String? = entity.duplicateGroupId
        if (_tmpDuplicateGroupId == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpDuplicateGroupId)
        }
        // Same 1/0 encoding as the insert path, so a value written by either adapter reads back
        // the same.
        val _tmp: Int = if (entity.includeInTotals) 1 else 0
        statement.bindLong(15, _tmp.toLong())
        statement.bindText(16, entity.ruleId)
        statement.bindLong(17, entity.createdAt)
        statement.bindLong(18, entity.updatedAt)
        // This is the extra position 19 for WHERE id = ?. An unbound parameter is NULL in SQLite
        // and id = NULL matches no row, so without this bind every update would silently change
        // nothing.
        statement.bindLong(19, entity.id)
      }
    }
  }

  /**
   * The false, true flags ask for a writable connection inside a transaction. The result is the
   * row id SQLite reports for the new row. The passed entity is not modified, so a caller that
   * inserted an entity with id 0 learns the stored id only from this return value.
   */
  public override suspend fun insert(entity: TransactionEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    val _result: Long = __insertAdapterOfTransactionEntity.insertAndReturnId(_connection, entity)
    // The returned row id passes straight through; a failed insert throws out of performSuspending
    // instead of returning a value.
    _result
  }

  /**
   * Writable and transactional like insert. handle returns a count of affected rows, but this
   * method returns Unit, so a caller cannot tell whether any row had the entity's id.
   */
  public override suspend fun update(entity: TransactionEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfTransactionEntity.handle(_connection, entity)
  }

  /**
   * The time window is half-open: occurredAt >= start and < end. With start 1000 and end 2000, a
   * row at 1000 is included and a row at 2000 is left for the next window, so back-to-back windows
   * never count a row twice.
   */
  public override fun observeBetween(start: Long, end: Long): Flow<List<TransactionEntity>> {
    // Newest rows come first; id DESC orders rows that share one occurredAt, putting the higher id
    // first, so the list order is stable between emissions.
    val _sql: String =
        "SELECT * FROM transactions WHERE occurredAt >= ? AND occurredAt < ? ORDER BY occurredAt DESC, id DESC"
    // createFlow watches the "transactions" table and runs this block again after writes to it,
    // emitting a new list each time; the statement is prepared and closed anew on every run.
    return createFlow(__db, false, arrayOf("transactions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // _argIndex tracks the position of the next parameter; SQLite parameter positions start at
      // 1, not 0.
      var _argIndex: Int = 1
      // Everything after prepare sits inside try so the finally block closes the statement even
      // when binding or mapping throws.
      try {
        _stmt.bindLong(_argIndex, start)
        _argIndex = 2
        // The second placeholder takes end, matching the order of the two comparisons in the SQL.
        _stmt.bindLong(_argIndex, end)
        // Column positions are looked up by name on each run instead of being assumed from SELECT
        // *, so a different column order in the table still maps correctly. A missing column
        // throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAmountCents: Int = getColumnIndexOrThrow(_stmt, "amountCents")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfMerchant: Int = getColumnIndexOrThrow(_stmt, "merchant")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfSourcePackage: Int = getColumnIndexOrThrow(_stmt, "sourcePackage")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "paymentMethod")
        val _columnIndexOfOccurredAt: Int = getColumnIndexOrThrow(_stmt, "occurredAt")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "rawText")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfExternalId: Int = getColumnIndexOrThrow(_stmt, "externalId")
        val _columnIndexOfDuplicateStatus: Int = getColumnIndexOrThrow(_stmt, "duplicateStatus")
        val _columnIndexOfDuplicateGroupId: Int = getColumnIndexOrThrow(_stmt, "duplicateGroupId")
        val _columnIndexOfIncludeInTotals: Int = getColumnIndexOrThrow(_stmt, "includeInTotals")
        val _columnIndexOfRuleId: Int = getColumnIndexOrThrow(_stmt, "ruleId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        // Starts empty, so a window with no rows emits an empty list, never null.
        val _result: MutableList<TransactionEntity> = mutableListOf()
        // step returns true once per result row and false after the last, ending the loop.
        while (_stmt.step()) {
          val _item: TransactionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAmountCents: Long
          _tmpAmountCents = _stmt.getLong(_columnIndexOfAmountCents)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpMerchant: String
          _tmpMerchant = _stmt.getText(_columnIndexOfMerchant)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          // Nullable columns are checked with isNull before getText and yield a Kotlin null for
          // SQL NULL; the non-null text columns are read directly.
          val _tmpSourcePackage: String?
          if (_stmt.isNull(_columnIndexOfSourcePackage)) {
            _tmpSourcePackage = null
          } else {
            _tmpSourcePackage = _stmt.getText(_columnIndexOfSourcePackage)
          }
          val _tmpPaymentMethod: String?
          if (_stmt.isNull(_columnIndexOfPaymentMethod)) {
            _tmpPaymentMethod = null
          } else {
            _tmpPaymentMethod = _stmt.getText(_columnIndexOfPaymentMethod)
          }
          val _tmpOccurredAt: Long
          _tmpOccurredAt = _stmt.getLong(_columnIndexOfOccurredAt)
          val _tmpRawText: String
          _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpExternalId: String?
          if (_stmt.isNull(_columnIndexOfExternalId)) {
            _tmpExternalId = null
          } else {
            _tmpExternalId = _stmt.getText(_columnIndexOfExternalId)
          }
          val _tmpDuplicateStatus: String
          _tmpDuplicateStatus = _stmt.getText(_columnIndexOfDuplicateStatus)
          val _tmpDuplicateGroupId: String?
          if (_stmt.isNull(_columnIndexOfDuplicateGroupId)) {
            _tmpDuplicateGroupId = null
          } else {
            _tmpDuplicateGroupId = _stmt.getText(_columnIndexOfDuplicateGroupId)
          }
          val _tmpIncludeInTotals: Boolean
          val _tmp: Int
          // The stored 1/0 comes back as a long. Any non-zero value reads as true: 1 gives true, 0
          // gives false.
          _tmp = _stmt.getLong(_columnIndexOfIncludeInTotals).toInt()
          _tmpIncludeInTotals = _tmp != 0
          val _tmpRuleId: String
          _tmpRuleId = _stmt.getText(_columnIndexOfRuleId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // The constructor arguments are positional and must follow TransactionEntity's parameter
          // order. Swapping two String fields here would still compile but silently mix their
          // values.
          _item = TransactionEntity(_tmpId,_tmpAmountCents,_tmpDirection,_tmpMerchant,_tmpCategory,_tmpSource,_tmpSourcePackage,_tmpPaymentMethod,_tmpOccurredAt,_tmpRawText,_tmpNote,_tmpExternalId,_tmpDuplicateStatus,_tmpDuplicateGroupId,_tmpIncludeInTotals,_tmpRuleId,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        // The finished list is the block's value and becomes the next emission of the Flow.
        _result
      } finally {
        // Runs whether mapping succeeds or a column lookup throws, so no prepared statement is
        // left open between Flow runs.
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot read of the whole table, loaded into memory at once. It is ordered oldest first,
   * with id ASC breaking ties, the reverse of observeBetween.
   */
  public override suspend fun listAll(): List<TransactionEntity> {
    val _sql: String = "SELECT * FROM transactions ORDER BY occurredAt ASC, id ASC"
    // The true, false flags ask for a read-only connection with no transaction; the same pattern
    // is used by every read method below.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // There is nothing to bind, so column lookup follows prepare directly.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAmountCents: Int = getColumnIndexOrThrow(_stmt, "amountCents")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfMerchant: Int = getColumnIndexOrThrow(_stmt, "merchant")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfSourcePackage: Int = getColumnIndexOrThrow(_stmt, "sourcePackage")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "paymentMethod")
        val _columnIndexOfOccurredAt: Int = getColumnIndexOrThrow(_stmt, "occurredAt")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "rawText")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfExternalId: Int = getColumnIndexOrThrow(_stmt, "externalId")
        val _columnIndexOfDuplicateStatus: Int = getColumnIndexOrThrow(_stmt, "duplicateStatus")
        val _columnIndexOfDuplicateGroupId: Int = getColumnIndexOrThrow(_stmt, "duplicateGroupId")
        val _columnIndexOfIncludeInTotals: Int = getColumnIndexOrThrow(_stmt, "includeInTotals")
        val _columnIndexOfRuleId: Int = getColumnIndexOrThrow(_stmt, "ruleId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        // Rows are appended in query order, so the list keeps the oldest-first ordering from the
        // SQL.
        val _result: MutableList<TransactionEntity> = mutableListOf()
        // An empty table makes the first step return false and leaves the list empty.
        while (_stmt.step()) {
          val _item: TransactionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAmountCents: Long
          _tmpAmountCents = _stmt.getLong(_columnIndexOfAmountCents)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpMerchant: String
          _tmpMerchant = _stmt.getText(_columnIndexOfMerchant)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          // sourcePackage may be NULL in a row and maps to a Kotlin null here rather than to empty
          // text.
          val _tmpSourcePackage: String?
          if (_stmt.isNull(_columnIndexOfSourcePackage)) {
            _tmpSourcePackage = null
          } else {
            _tmpSourcePackage = _stmt.getText(_columnIndexOfSourcePackage)
          }
          val _tmpPaymentMethod: String?
          if (_stmt.isNull(_columnIndexOfPaymentMethod)) {
            _tmpPaymentMethod = null
          } else {
            _tmpPaymentMethod = _stmt.getText(_columnIndexOfPaymentMethod)
          }
          val _tmpOccurredAt: Long
          _tmpOccurredAt = _stmt.getLong(_columnIndexOfOccurredAt)
          val _tmpRawText: String
          _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpExternalId: String?
          if (_stmt.isNull(_columnIndexOfExternalId)) {
            _tmpExternalId = null
          } else {
            _tmpExternalId = _stmt.getText(_columnIndexOfExternalId)
          }
          val _tmpDuplicateStatus: String
          _tmpDuplicateStatus = _stmt.getText(_columnIndexOfDuplicateStatus)
          val _tmpDuplicateGroupId: String?
          if (_stmt.isNull(_columnIndexOfDuplicateGroupId)) {
            _tmpDuplicateGroupId = null
          } else {
            _tmpDuplicateGroupId = _stmt.getText(_columnIndexOfDuplicateGroupId)
          }
          val _tmpIncludeInTotals: Boolean
          val _tmp: Int
          // Same decoding as the other readers: any non-zero stored value becomes true.
          _tmp = _stmt.getLong(_columnIndexOfIncludeInTotals).toInt()
          _tmpIncludeInTotals = _tmp != 0
          val _tmpRuleId: String
          _tmpRuleId = _stmt.getText(_columnIndexOfRuleId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Built in the same positional order as in observeBetween; both must change together
          // with the entity's constructor.
          _item = TransactionEntity(_tmpId,_tmpAmountCents,_tmpDirection,_tmpMerchant,_tmpCategory,_tmpSource,_tmpSourcePackage,_tmpPaymentMethod,_tmpOccurredAt,_tmpRawText,_tmpNote,_tmpExternalId,_tmpDuplicateStatus,_tmpDuplicateGroupId,_tmpIncludeInTotals,_tmpRuleId,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        // The list is returned as the block's value and so becomes the result of
        // performSuspending.
        _result
      } finally {
        // Released on every path, including when a row fails to map.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the row with the given id, or null when none exists.
   */
  public override suspend fun findById(id: Long): TransactionEntity? {
    val _sql: String = "SELECT * FROM transactions WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The id is the single parameter, bound at position 1.
        _stmt.bindLong(_argIndex, id)
        // Columns are resolved by name even though at most one row is read, the same way as in the
        // list queries.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAmountCents: Int = getColumnIndexOrThrow(_stmt, "amountCents")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfMerchant: Int = getColumnIndexOrThrow(_stmt, "merchant")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfSourcePackage: Int = getColumnIndexOrThrow(_stmt, "sourcePackage")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "paymentMethod")
        val _columnIndexOfOccurredAt: Int = getColumnIndexOrThrow(_stmt, "occurredAt")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "rawText")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfExternalId: Int = getColumnIndexOrThrow(_stmt, "externalId")
        val _columnIndexOfDuplicateStatus: Int = getColumnIndexOrThrow(_stmt, "duplicateStatus")
        val _columnIndexOfDuplicateGroupId: Int = getColumnIndexOrThrow(_stmt, "duplicateGroupId")
        val _columnIndexOfIncludeInTotals: Int = getColumnIndexOrThrow(_stmt, "includeInTotals")
        val _columnIndexOfRuleId: Int = getColumnIndexOrThrow(_stmt, "ruleId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        // Declared without a value and assigned exactly once, in either branch of the step check
        // below.
        val _result: TransactionEntity?
        if (_stmt.step()) {
          // The first step decides the result: true means a row exists and is mapped here; later
          // rows, if any, are never read.
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAmountCents: Long
          _tmpAmountCents = _stmt.getLong(_columnIndexOfAmountCents)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpMerchant: String
          _tmpMerchant = _stmt.getText(_columnIndexOfMerchant)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpSourcePackage: String?
          if (_stmt.isNull(_columnIndexOfSourcePackage)) {
            _tmpSourcePackage = null
          } else {
            _tmpSourcePackage = _stmt.getText(_columnIndexOfSourcePackage)
          }
          val _tmpPaymentMethod: String?
          if (_stmt.isNull(_columnIndexOfPaymentMethod)) {
            _tmpPaymentMethod = null
          } else {
            _tmpPaymentMethod = _stmt.getText(_columnIndexOfPaymentMethod)
          }
          val _tmpOccurredAt: Long
          _tmpOccurredAt = _stmt.getLong(_columnIndexOfOccurredAt)
          val _tmpRawText: String
          _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpExternalId: String?
          if (_stmt.isNull(_columnIndexOfExternalId)) {
            _tmpExternalId = null
          } else {
            _tmpExternalId = _stmt.getText(_columnIndexOfExternalId)
          }
          val _tmpDuplicateStatus: String
          _tmpDuplicateStatus = _stmt.getText(_columnIndexOfDuplicateStatus)
          val _tmpDuplicateGroupId: String?
          if (_stmt.isNull(_columnIndexOfDuplicateGroupId)) {
            _tmpDuplicateGroupId = null
          } else {
            _tmpDuplicateGroupId = _stmt.getText(_columnIndexOfDuplicateGroupId)
          }
          val _tmpIncludeInTotals: Boolean
          val _tmp: Int
          // Non-zero stored values give true, exactly as in the list readers.
          _tmp = _stmt.getLong(_columnIndexOfIncludeInTotals).toInt()
          _tmpIncludeInTotals = _tmp != 0
          val _tmpRuleId: String
          _tmpRuleId = _stmt.getText(_columnIndexOfRuleId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // A found row becomes the result entity, built in the same field order as the other
          // readers.
          _result = TransactionEntity(_tmpId,_tmpAmountCents,_tmpDirection,_tmpMerchant,_tmpCategory,_tmpSource,_tmpSourcePackage,_tmpPaymentMethod,_tmpOccurredAt,_tmpRawText,_tmpNote,_tmpExternalId,_tmpDuplicateStatus,_tmpDuplicateGroupId,_tmpIncludeInTotals,_tmpRuleId,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          // No matching row gives null, not an exception.
          _result = null
        }
        // The nullable entity is the block's value and so the method's result.
        _result
      } finally {
        // Closes the statement whichever branch ran.
        _stmt.close()
      }
    }
  }

  /**
   * Looks for rows with the same amount and direction inside a time window.
   */
  public override suspend fun findCandidates(
    start: Long,
    end: Long,
    amount: Long,
    direction: String,
  ): List<TransactionEntity> {
    // Both ends of this window are inclusive, unlike observeBetween: with start 1000 and end 2000,
    // rows at 1000 and at 2000 both match. There is no ORDER BY, so result order is whatever
    // SQLite returns.
    val _sql: String =
        "SELECT * FROM transactions WHERE occurredAt >= ? AND occurredAt <= ? AND amountCents = ? AND direction = ?"
    // A one-shot read-only query, not a Flow; each call reflects the table at that moment.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Arguments are bound in placeholder order: start, end, amount, then direction.
        _stmt.bindLong(_argIndex, start)
        _argIndex = 2
        _stmt.bindLong(_argIndex, end)
        _argIndex = 3
        _stmt.bindLong(_argIndex, amount)
        _argIndex = 4
        // direction is compared with SQL = against the stored text, so the caller must pass it
        // spelled exactly as the writers stored it.
        _stmt.bindText(_argIndex, direction)
        // Column lookup happens only after all four arguments are bound.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAmountCents: Int = getColumnIndexOrThrow(_stmt, "amountCents")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfMerchant: Int = getColumnIndexOrThrow(_stmt, "merchant")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfSourcePackage: Int = getColumnIndexOrThrow(_stmt, "sourcePackage")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "paymentMethod")
        val _columnIndexOfOccurredAt: Int = getColumnIndexOrThrow(_stmt, "occurredAt")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "rawText")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfExternalId: Int = getColumnIndexOrThrow(_stmt, "externalId")
        val _columnIndexOfDuplicateStatus: Int = getColumnIndexOrThrow(_stmt, "duplicateStatus")
        val _columnIndexOfDuplicateGroupId: Int = getColumnIndexOrThrow(_stmt, "duplicateGroupId")
        val _columnIndexOfIncludeInTotals: Int = getColumnIndexOrThrow(_stmt, "includeInTotals")
        val _columnIndexOfRuleId: Int = getColumnIndexOrThrow(_stmt, "ruleId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        // No match yields an empty list, which callers can treat as "no candidates".
        val _result: MutableList<TransactionEntity> = mutableListOf()
        // Every matching row is collected; the query sets no limit on their number.
        while (_stmt.step()) {
          val _item: TransactionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAmountCents: Long
          _tmpAmountCents = _stmt.getLong(_columnIndexOfAmountCents)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpMerchant: String
          _tmpMerchant = _stmt.getText(_columnIndexOfMerchant)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpSourcePackage: String?
          if (_stmt.isNull(_columnIndexOfSourcePackage)) {
            _tmpSourcePackage = null
          } else {
            _tmpSourcePackage = _stmt.getText(_columnIndexOfSourcePackage)
          }
          val _tmpPaymentMethod: String?
          if (_stmt.isNull(_columnIndexOfPaymentMethod)) {
            _tmpPaymentMethod = null
          } else {
            _tmpPaymentMethod = _stmt.getText(_columnIndexOfPaymentMethod)
          }
          val _tmpOccurredAt: Long
          _tmpOccurredAt = _stmt.getLong(_columnIndexOfOccurredAt)
          val _tmpRawText: String
          _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpExternalId: String?
          if (_stmt.isNull(_columnIndexOfExternalId)) {
            _tmpExternalId = null
          } else {
            _tmpExternalId = _stmt.getText(_columnIndexOfExternalId)
          }
          val _tmpDuplicateStatus: String
          _tmpDuplicateStatus = _stmt.getText(_columnIndexOfDuplicateStatus)
          val _tmpDuplicateGroupId: String?
          if (_stmt.isNull(_columnIndexOfDuplicateGroupId)) {
            _tmpDuplicateGroupId = null
          } else {
            _tmpDuplicateGroupId = _stmt.getText(_columnIndexOfDuplicateGroupId)
          }
          val _tmpIncludeInTotals: Boolean
          val _tmp: Int
          // Decodes includeInTotals the same way: any non-zero value is true.
          _tmp = _stmt.getLong(_columnIndexOfIncludeInTotals).toInt()
          _tmpIncludeInTotals = _tmp != 0
          val _tmpRuleId: String
          _tmpRuleId = _stmt.getText(_columnIndexOfRuleId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Each candidate is a full entity, so callers can check duplicateStatus or
          // duplicateGroupId without another query.
          _item = TransactionEntity(_tmpId,_tmpAmountCents,_tmpDirection,_tmpMerchant,_tmpCategory,_tmpSource,_tmpSourcePackage,_tmpPaymentMethod,_tmpOccurredAt,_tmpRawText,_tmpNote,_tmpExternalId,_tmpDuplicateStatus,_tmpDuplicateGroupId,_tmpIncludeInTotals,_tmpRuleId,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        // The collected candidates become the method's result.
        _result
      } finally {
        // Closes the statement after the rows are collected or on failure.
        _stmt.close()
      }
    }
  }

  /**
   * Finds a row by its source and externalId pair.
   */
  public override suspend fun findByExternal(source: String, externalId: String):
      TransactionEntity? {
    // LIMIT 1 returns one row even if several share the pair, and with no ORDER BY which one is
    // not fixed. Rows whose externalId is NULL never match, because = NULL is never true in SQL.
    val _sql: String =
        "SELECT * FROM transactions WHERE source = ? AND externalId = ? LIMIT 1"
    // A one-shot read-only lookup; a caller that checks first and then inserts does so across two
    // separate database calls.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // source is bound first and externalId second, matching the order of the two conditions in
        // the WHERE clause.
        _stmt.bindText(_argIndex, source)
        _argIndex = 2
        _stmt.bindText(_argIndex, externalId)
        // Columns are resolved before the single step, as in findById.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAmountCents: Int = getColumnIndexOrThrow(_stmt, "amountCents")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfMerchant: Int = getColumnIndexOrThrow(_stmt, "merchant")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfSourcePackage: Int = getColumnIndexOrThrow(_stmt, "sourcePackage")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "paymentMethod")
        val _columnIndexOfOccurredAt: Int = getColumnIndexOrThrow(_stmt, "occurredAt")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "rawText")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfExternalId: Int = getColumnIndexOrThrow(_stmt, "externalId")
        val _columnIndexOfDuplicateStatus: Int = getColumnIndexOrThrow(_stmt, "duplicateStatus")
        val _columnIndexOfDuplicateGroupId: Int = getColumnIndexOrThrow(_stmt, "duplicateGroupId")
        val _columnIndexOfIncludeInTotals: Int = getColumnIndexOrThrow(_stmt, "includeInTotals")
        val _columnIndexOfRuleId: Int = getColumnIndexOrThrow(_stmt, "ruleId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        // Assigned once below: the mapped row, or null.
        val _result: TransactionEntity?
        if (_stmt.step()) {
          // A true step means the pair exists; only this first row is mapped.
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAmountCents: Long
          _tmpAmountCents = _stmt.getLong(_columnIndexOfAmountCents)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpMerchant: String
          _tmpMerchant = _stmt.getText(_columnIndexOfMerchant)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpSourcePackage: String?
          if (_stmt.isNull(_columnIndexOfSourcePackage)) {
            _tmpSourcePackage = null
          } else {
            _tmpSourcePackage = _stmt.getText(_columnIndexOfSourcePackage)
          }
          val _tmpPaymentMethod: String?
          if (_stmt.isNull(_columnIndexOfPaymentMethod)) {
            _tmpPaymentMethod = null
          } else {
            _tmpPaymentMethod = _stmt.getText(_columnIndexOfPaymentMethod)
          }
          val _tmpOccurredAt: Long
          _tmpOccurredAt = _stmt.getLong(_columnIndexOfOccurredAt)
          val _tmpRawText: String
          _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpExternalId: String?
          if (_stmt.isNull(_columnIndexOfExternalId)) {
            _tmpExternalId = null
          } else {
            _tmpExternalId = _stmt.getText(_columnIndexOfExternalId)
          }
          val _tmpDuplicateStatus: String
          _tmpDuplicateStatus = _stmt.getText(_columnIndexOfDuplicateStatus)
          val _tmpDuplicateGroupId: String?
          if (_stmt.isNull(_columnIndexOfDuplicateGroupId)) {
            _tmpDuplicateGroupId = null
          } else {
            _tmpDuplicateGroupId = _stmt.getText(_columnIndexOfDuplicateGroupId)
          }
          val _tmpIncludeInTotals: Boolean
          val _tmp: Int
          // Same stored 1/0 decoding for includeInTotals.
          _tmp = _stmt.getLong(_columnIndexOfIncludeInTotals).toInt()
          _tmpIncludeInTotals = _tmp != 0
          val _tmpRuleId: String
          _tmpRuleId = _stmt.getText(_columnIndexOfRuleId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Mapped in the same positional order as every other reader in this class.
          _result = TransactionEntity(_tmpId,_tmpAmountCents,_tmpDirection,_tmpMerchant,_tmpCategory,_tmpSource,_tmpSourcePackage,_tmpPaymentMethod,_tmpOccurredAt,_tmpRawText,_tmpNote,_tmpExternalId,_tmpDuplicateStatus,_tmpDuplicateGroupId,_tmpIncludeInTotals,_tmpRuleId,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          // No row with that source and externalId gives null.
          _result = null
        }
        _result
      } finally {
        // The statement is closed on both the found and the not-found paths.
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row that carries the given duplicateGroupId.
   */
  public override suspend fun findGroup(groupId: String): List<TransactionEntity> {
    // Rows with a NULL duplicateGroupId are never returned, since = NULL is never true. No ORDER
    // BY is given, so members come back in no guaranteed order.
    val _sql: String = "SELECT * FROM transactions WHERE duplicateGroupId = ?"
    // Read-only and outside a transaction, like the other one-shot reads.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The group id is the only parameter, bound as text at position 1.
        _stmt.bindText(_argIndex, groupId)
        // Columns are resolved by name before stepping, as in every other read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAmountCents: Int = getColumnIndexOrThrow(_stmt, "amountCents")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfMerchant: Int = getColumnIndexOrThrow(_stmt, "merchant")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfSourcePackage: Int = getColumnIndexOrThrow(_stmt, "sourcePackage")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "paymentMethod")
        val _columnIndexOfOccurredAt: Int = getColumnIndexOrThrow(_stmt, "occurredAt")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "rawText")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfExternalId: Int = getColumnIndexOrThrow(_stmt, "externalId")
        val _columnIndexOfDuplicateStatus: Int = getColumnIndexOrThrow(_stmt, "duplicateStatus")
        val _columnIndexOfDuplicateGroupId: Int = getColumnIndexOrThrow(_stmt, "duplicateGroupId")
        val _columnIndexOfIncludeInTotals: Int = getColumnIndexOrThrow(_stmt, "includeInTotals")
        val _columnIndexOfRuleId: Int = getColumnIndexOrThrow(_stmt, "ruleId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        // An unknown group id yields an empty list.
        val _result: MutableList<TransactionEntity> = mutableListOf()
        // Collects each member of the group; a group can have any number of rows, including one.
        while (_stmt.step()) {
          val _item: TransactionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAmountCents: Long
          _tmpAmountCents = _stmt.getLong(_columnIndexOfAmountCents)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpMerchant: String
          _tmpMerchant = _stmt.getText(_columnIndexOfMerchant)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpSourcePackage: String?
          if (_stmt.isNull(_columnIndexOfSourcePackage)) {
            _tmpSourcePackage = null
          } else {
            _tmpSourcePackage = _stmt.getText(_columnIndexOfSourcePackage)
          }
          val _tmpPaymentMethod: String?
          if (_stmt.isNull(_columnIndexOfPaymentMethod)) {
            _tmpPaymentMethod = null
          } else {
            _tmpPaymentMethod = _stmt.getText(_columnIndexOfPaymentMethod)
          }
          val _tmpOccurredAt: Long
          _tmpOccurredAt = _stmt.getLong(_columnIndexOfOccurredAt)
          val _tmpRawText: String
          _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpExternalId: String?
          if (_stmt.isNull(_columnIndexOfExternalId)) {
            _tmpExternalId = null
          } else {
            _tmpExternalId = _stmt.getText(_columnIndexOfExternalId)
          }
          val _tmpDuplicateStatus: String
          _tmpDuplicateStatus = _stmt.getText(_columnIndexOfDuplicateStatus)
          val _tmpDuplicateGroupId: String?
          if (_stmt.isNull(_columnIndexOfDuplicateGroupId)) {
            _tmpDuplicateGroupId = null
          } else {
            _tmpDuplicateGroupId = _stmt.getText(_columnIndexOfDuplicateGroupId)
          }
          val _tmpIncludeInTotals: Boolean
          val _tmp: Int
          // Non-zero stored values map to true.
          _tmp = _stmt.getLong(_columnIndexOfIncludeInTotals).toInt()
          _tmpIncludeInTotals = _tmp != 0
          val _tmpRuleId: String
          _tmpRuleId = _stmt.getText(_columnIndexOfRuleId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Each member is rebuilt as a full entity so callers can compare fields across the
          // group.
          _item = TransactionEntity(_tmpId,_tmpAmountCents,_tmpDirection,_tmpMerchant,_tmpCategory,_tmpSource,_tmpSourcePackage,_tmpPaymentMethod,_tmpOccurredAt,_tmpRawText,_tmpNote,_tmpExternalId,_tmpDuplicateStatus,_tmpDuplicateGroupId,_tmpIncludeInTotals,_tmpRuleId,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        // The list of members becomes the result.
        _result
      } finally {
        // Closed however the block exits.
        _stmt.close()
      }
    }
  }

  /**
   * Deletes by key on a writable connection inside a transaction. Deleting an id that does not
   * exist changes nothing and raises no error, and the number of deleted rows is not reported.
   */
  public override suspend fun deleteById(id: Long) {
    // Matches on id only, so this removes at most the rows with that id and leaves other members
    // of a duplicate group in place.
    val _sql: String = "DELETE FROM transactions WHERE id = ?"
    // The false, true flags are the same as for insert and update: writable, inside a transaction.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The id goes to the single placeholder at position 1.
        _stmt.bindLong(_argIndex, id)
        // One step runs the DELETE; its return value is ignored because DELETE produces no result
        // rows.
        _stmt.step()
      } finally {
        // Releases the statement even when the delete throws.
        _stmt.close()
      }
    }
  }

  /**
   * Holds the converter list that goes with this DAO.
   */
  public companion object {
    /**
     * Returns an empty list: every field maps directly to a SQLite long or text, and the boolean
     * is converted inline, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
