/*
 * Implements AppDatabase for Room. It supplies the three DAO objects, creates and drops the
 * tables, checks an opened database's schema, and tells Room which tables to watch for changes. On
 * a fresh database, createAllTables builds the schema. When upgrading, onPreMigrate runs before
 * the migrations and onValidateSchema checks each table against its expected shape. onOpen then
 * starts invalidation tracking, which Flow queries rely on. Table names, column lists and the
 * identity string here must stay consistent with each other and with the entities, because any
 * mismatch makes validation fail on open.
 */
package com.dalvania.ledger.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/** Kotlin can't name the Java facades SQLite and DBUtil; these forward to their top-level functions. */
private object SQLite { fun execSQL(connection: SQLiteConnection, sql: String) = connection.execSQL(sql) }
private object DBUtil { fun dropFtsSyncTriggers(connection: SQLiteConnection) = androidx.room.util.dropFtsSyncTriggers(connection) }

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * lazy defaults to synchronized initialisation, so concurrent first calls still share one DAO
   * per database instance. The same holds for the two DAOs below.
   */
  private val _transactionDao: Lazy<TransactionDao> = lazy {
    TransactionDao_Impl(this)
  }

  private val _merchantRuleDao: Lazy<MerchantRuleDao> = lazy {
    MerchantRuleDao_Impl(this)
  }

  private val _noticeLogDao: Lazy<NoticeLogDao> = lazy {
    NoticeLogDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version must match the @Database version in AppDatabase. The first identity string is
    // the one createAllTables writes into room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "1de095add57b6d1d614155f7fafbe179", "8a93984c91fbec2e35ded8af66da7a2c") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // includeInTotals is stored as INTEGER and the enum fields as TEXT. sourcePackage,
        // paymentMethod, externalId and duplicateGroupId are the only nullable columns.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `transactions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `amountCents` INTEGER NOT NULL, `direction` TEXT NOT NULL, `merchant` TEXT NOT NULL, `category` TEXT NOT NULL, `source` TEXT NOT NULL, `sourcePackage` TEXT, `paymentMethod` TEXT, `occurredAt` INTEGER NOT NULL, `rawText` TEXT NOT NULL, `note` TEXT NOT NULL, `externalId` TEXT, `duplicateStatus` TEXT NOT NULL, `duplicateGroupId` TEXT, `includeInTotals` INTEGER NOT NULL, `ruleId` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)")
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_transactions_occurredAt` ON `transactions` (`occurredAt`)")
        // Non-unique index over the pair the repository passes to findByExternal. The database
        // accepts a repeated external id; only the repository's check skips it.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_transactions_source_externalId` ON `transactions` (`source`, `externalId`)")
        // Indexes duplicateGroupId, the column the repository groups suspected duplicates by.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_transactions_duplicateGroupId` ON `transactions` (`duplicateGroupId`)")
        // merchantKey is the primary key, which is what makes the REPLACE insert in
        // MerchantRuleDao overwrite an existing rule.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `merchant_rules` (`merchantKey` TEXT NOT NULL, `category` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`merchantKey`))")
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `notice_logs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `postedAt` INTEGER NOT NULL, `packageName` TEXT NOT NULL, `title` TEXT NOT NULL, `body` TEXT NOT NULL, `outcome` TEXT NOT NULL)")
        // Room reads this identity back on later opens to confirm the file matches this schema.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1de095add57b6d1d614155f7fafbe179')")
      }

      // Drops only the three entity tables; room_master_table is kept.
      public override fun dropAllTables(connection: SQLiteConnection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `transactions`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `merchant_rules`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `notice_logs`")
      }

      // No seed data is inserted when the database is created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts the tracker that lets Flow queries such as observeMonth and observeNotices emit
        // again after writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Clears FTS sync triggers before migrating. No FTS tables are declared here, consistent
        // with the empty shadow-table map below.
        DBUtil.dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // Column arguments are name, SQL type, notNull, primary-key position (0 when the column is
        // not in the key) and default value. This map has to match the CREATE TABLE statement
        // above.
        val _columnsTransactions: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsTransactions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTransactions.put("amountCents", TableInfo.Column("amountCents", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransactions.put("direction", TableInfo.Column("direction", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTransactions.put("merchant", TableInfo.Column("merchant", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTransactions.put("category", TableInfo.Column("category", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTransactions.put("source", TableInfo.Column("source", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // notNull false marks a nullable column, matching the absent NOT NULL in the CREATE TABLE.
        _columnsTransactions.put("sourcePackage", TableInfo.Column("sourcePackage", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransactions.put("paymentMethod", TableInfo.Column("paymentMethod", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransactions.put("occurredAt", TableInfo.Column("occurredAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransactions.put("rawText", TableInfo.Column("rawText", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTransactions.put("note", TableInfo.Column("note", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTransactions.put("externalId", TableInfo.Column("externalId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTransactions.put("duplicateStatus", TableInfo.Column("duplicateStatus", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransactions.put("duplicateGroupId", TableInfo.Column("duplicateGroupId", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransactions.put("includeInTotals", TableInfo.Column("includeInTotals", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransactions.put("ruleId", TableInfo.Column("ruleId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTransactions.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTransactions.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTransactions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTransactions: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are name, unique flag, columns and their sort orders. All three indexes
        // are non-unique and ascending.
        _indicesTransactions.add(TableInfo.Index("index_transactions_occurredAt", false,
            listOf("occurredAt"), listOf("ASC")))
        _indicesTransactions.add(TableInfo.Index("index_transactions_source_externalId", false,
            listOf("source", "externalId"), listOf("ASC", "ASC")))
        _indicesTransactions.add(TableInfo.Index("index_transactions_duplicateGroupId", false,
            listOf("duplicateGroupId"), listOf("ASC")))
        val _infoTransactions: TableInfo = TableInfo("transactions", _columnsTransactions,
            _foreignKeysTransactions, _indicesTransactions)
        // read loads the live table's columns, foreign keys and indexes from the connection for
        // comparison.
        val _existingTransactions: TableInfo = read(connection, "transactions")
        // Validation stops at the first table that differs and reports the expected and found
        // text; later tables are not checked.
        if (!_infoTransactions.equals(_existingTransactions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |transactions(com.dalvania.ledger.data.db.TransactionEntity).
              | Expected:
              |${_infoTransactions}
              | Found:
              |${_existingTransactions}
              """.trimMargin())
        }
        // merchant_rules has no indexes apart from its primary key, so its expected index set is
        // empty.
        val _columnsMerchantRules: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsMerchantRules.put("merchantKey", TableInfo.Column("merchantKey", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMerchantRules.put("category", TableInfo.Column("category", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMerchantRules.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMerchantRules: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMerchantRules: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMerchantRules: TableInfo = TableInfo("merchant_rules", _columnsMerchantRules,
            _foreignKeysMerchantRules, _indicesMerchantRules)
        val _existingMerchantRules: TableInfo = read(connection, "merchant_rules")
        if (!_infoMerchantRules.equals(_existingMerchantRules)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |merchant_rules(com.dalvania.ledger.data.db.MerchantRuleEntity).
              | Expected:
              |${_infoMerchantRules}
              | Found:
              |${_existingMerchantRules}
              """.trimMargin())
        }
        // These six columns match both createAllTables and MIGRATION_1_2, so a migrated version 1
        // database passes this check.
        val _columnsNoticeLogs: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsNoticeLogs.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNoticeLogs.put("postedAt", TableInfo.Column("postedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNoticeLogs.put("packageName", TableInfo.Column("packageName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNoticeLogs.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNoticeLogs.put("body", TableInfo.Column("body", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNoticeLogs.put("outcome", TableInfo.Column("outcome", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysNoticeLogs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesNoticeLogs: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoNoticeLogs: TableInfo = TableInfo("notice_logs", _columnsNoticeLogs,
            _foreignKeysNoticeLogs, _indicesNoticeLogs)
        val _existingNoticeLogs: TableInfo = read(connection, "notice_logs")
        if (!_infoNoticeLogs.equals(_existingNoticeLogs)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |notice_logs(com.dalvania.ledger.data.db.NoticeLogEntity).
              | Expected:
              |${_infoNoticeLogs}
              | Found:
              |${_existingNoticeLogs}
              """.trimMargin())
        }
        // Reached only when all three tables match.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * There are no shadow tables or views, so the tracker watches the three entity tables by name.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "transactions",
        "merchant_rules", "notice_logs")
  }

  public override fun clearAllTables() {
    // false tells Room there are no foreign keys to handle while clearing; none are declared on
    // these tables.
    super.performClear(false, "transactions", "merchant_rules", "notice_logs")
  }

  /**
   * Each DAO implementation reports the converter classes it needs, keyed by its DAO interface.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(TransactionDao::class, TransactionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MerchantRuleDao::class, MerchantRuleDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(NoticeLogDao::class, NoticeLogDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Empty: there are no auto-migration specs, so upgrades rely on the MIGRATION_1_2 given to the
   * builder.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      /**
       * No automatic migrations are produced.
       */
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the same lazily built DAO on every call.
   */
  public override fun transactions(): TransactionDao = _transactionDao.value

  public override fun merchantRules(): MerchantRuleDao = _merchantRuleDao.value

  public override fun noticeLogs(): NoticeLogDao = _noticeLogDao.value
}
