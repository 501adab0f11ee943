/*
 * Runs the book library's Room database over four tables: books, bl_authors, BookAuthorCrossRef
 * and shelves. It lazily hands out a single BookDao and wires an invalidation tracker over those
 * same four tables. It also builds the open helper that creates, drops and validates them. During
 * a migration RoomOpenHelper calls onPreMigrate, then the migration steps, then onValidateSchema,
 * then onPostMigrate, so the expected columns in onValidateSchema must agree exactly with the
 * CREATE TABLE statements. clearAllTables empties every table in one transaction and then compacts
 * the file.
 */
package com.dalbera.booklibrary.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.booklibrary.dao.BookDao;
import app.booklibrary.dao.BookDaoImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BookDatabase_Impl extends BookDatabase {
  /**
   * Cached DAO; volatile so a thread that reads it as non-null also sees a fully constructed
   * BookDaoImpl, which the unlocked fast path in getBookDao relies on.
   */
  private volatile BookDao bookDao;

  @Override
  public BookDao getBookDao() {
    if (bookDao != null) {
      return bookDao;
    } else {
      synchronized(this) {
        // Re-checked under the lock so that two threads racing past the first null check do not
        // each build a BookDaoImpl.
        if(bookDao == null) {
          bookDao = new BookDaoImpl(this);
        }
        return bookDao;
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so both maps stay empty. The four names passed
    // after them are the tables whose writes notify observers, and they must stay in step with
    // createAllTables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "books","bl_authors","BookAuthorCrossRef","shelves");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // 12 is the schema version this code expects. The two strings passed after the delegate are
    // the identity hashes RoomOpenHelper compares with room_master_table, and the first must equal
    // the value inserted in createAllTables.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(12) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase _db) {
        // Defaults here must match onValidateSchema as text. For example, Shelf defaults to -1, so
        // a row inserted without a shelf gets -1, and the validator expects the default "-1".
        _db.execSQL("CREATE TABLE IF NOT EXISTS `books` (`BookID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `Title` TEXT NOT NULL, `Shelf` INTEGER NOT NULL DEFAULT -1, `Description` TEXT, `Genre` TEXT, `DatePublished` TEXT, `PageCount` INTEGER NOT NULL, `Language` TEXT, `ImageLink` TEXT, `Rating` REAL NOT NULL, `TimeCreated` TEXT, `LentStatus` INTEGER NOT NULL DEFAULT 0, `LentTo` TEXT, `LentToMail` TEXT, `LentAtTime` TEXT, `ReturnDeadline` TEXT, `WishlistStatus` INTEGER NOT NULL, `GalleryImage` BLOB, `LentToPlace` TEXT, `Isbn` TEXT, `ReadState` INTEGER NOT NULL DEFAULT 0, `Price` TEXT DEFAULT '', `ProductLink` TEXT DEFAULT '', `BorrowedFrom` TEXT DEFAULT '', `BorrowedDeadline` TEXT DEFAULT '', `Source` TEXT DEFAULT '', `EmailReminderActive` INTEGER NOT NULL DEFAULT 0, `Notes` TEXT DEFAULT '')");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `bl_authors` (`Name` TEXT NOT NULL, PRIMARY KEY(`Name`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `BookAuthorCrossRef` (`BookID` INTEGER NOT NULL, `Name` TEXT NOT NULL, PRIMARY KEY(`BookID`, `Name`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `shelves` (`ShelfID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ShelfName` TEXT)");
        // room_master_table keeps the identity hash in the single row with id 42; INSERT OR
        // REPLACE keeps it one row even if this runs again.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2105eca7e738cd58ea11a9ed543ffcd3')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `books`");
        _db.execSQL("DROP TABLE IF EXISTS `bl_authors`");
        _db.execSQL("DROP TABLE IF EXISTS `BookAuthorCrossRef`");
        _db.execSQL("DROP TABLE IF EXISTS `shelves`");
        // Only the four data tables are dropped and room_master_table stays; each registered
        // callback is told after the drops have happened.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(final SupportSQLiteDatabase _db) {
        // Runs once the tables exist on a fresh database, giving each registered callback a chance
        // to act on it.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase _db) {
        // The handle is stored and the invalidation tracker set up before callbacks run, so any
        // queries they issue find a ready database and tracker.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase _db) {
        // Clears FTS sync triggers before migration steps alter the tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase _db) {
        // Each Column takes name, affinity, notNull, primary-key position and default. Position 0
        // means the column is not in the key. The map must hold exactly the 28 created columns,
        // because TableInfo.equals compares the whole set with what TableInfo.read finds on disk.
        final HashMap<String, TableInfo.Column> _columnsBooks = new HashMap<String, TableInfo.Column>(28);
        _columnsBooks.put("BookID", new TableInfo.Column("BookID", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("Title", new TableInfo.Column("Title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("Shelf", new TableInfo.Column("Shelf", "INTEGER", true, 0, "-1", TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("Description", new TableInfo.Column("Description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("Genre", new TableInfo.Column("Genre", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("DatePublished", new TableInfo.Column("DatePublished", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("PageCount", new TableInfo.Column("PageCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("Language", new TableInfo.Column("Language", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("ImageLink", new TableInfo.Column("ImageLink", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("Rating", new TableInfo.Column("Rating", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("TimeCreated", new TableInfo.Column("TimeCreated", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("LentStatus", new TableInfo.Column("LentStatus", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("LentTo", new TableInfo.Column("LentTo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("LentToMail", new TableInfo.Column("LentToMail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("LentAtTime", new TableInfo.Column("LentAtTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("ReturnDeadline", new TableInfo.Column("ReturnDeadline", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("WishlistStatus", new TableInfo.Column("WishlistStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("GalleryImage", new TableInfo.Column("GalleryImage", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("LentToPlace", new TableInfo.Column("LentToPlace", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("Isbn", new TableInfo.Column("Isbn", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("ReadState", new TableInfo.Column("ReadState", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        // Defaults are compared as SQL text, so the empty-string default keeps its quotes to match
        // DEFAULT '' in the CREATE statement.
        _columnsBooks.put("Price", new TableInfo.Column("Price", "TEXT", false, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("ProductLink", new TableInfo.Column("ProductLink", "TEXT", false, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("BorrowedFrom", new TableInfo.Column("BorrowedFrom", "TEXT", false, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("BorrowedDeadline", new TableInfo.Column("BorrowedDeadline", "TEXT", false, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("Source", new TableInfo.Column("Source", "TEXT", false, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("EmailReminderActive", new TableInfo.Column("EmailReminderActive", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("Notes", new TableInfo.Column("Notes", "TEXT", false, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBooks = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBooks = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBooks = new TableInfo("books", _columnsBooks, _foreignKeysBooks, _indicesBooks);
        final TableInfo _existingBooks = TableInfo.read(_db, "books");
        // Tables are checked in order, and the first mismatch returns at once with the expected
        // and found descriptions, so later tables go unchecked.
        if (! _infoBooks.equals(_existingBooks)) {
          return new RoomOpenHelper.ValidationResult(false, "books(com.dalbera.booklibrary.room.BookEntity).\n"
                  + " Expected:\n" + _infoBooks + "\n"
                  + " Found:\n" + _existingBooks);
        }
        final HashMap<String, TableInfo.Column> _columnsBlAuthors = new HashMap<String, TableInfo.Column>(1);
        _columnsBlAuthors.put("Name", new TableInfo.Column("Name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBlAuthors = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBlAuthors = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBlAuthors = new TableInfo("bl_authors", _columnsBlAuthors, _foreignKeysBlAuthors, _indicesBlAuthors);
        final TableInfo _existingBlAuthors = TableInfo.read(_db, "bl_authors");
        if (! _infoBlAuthors.equals(_existingBlAuthors)) {
          return new RoomOpenHelper.ValidationResult(false, "bl_authors(com.dalbera.booklibrary.room.Author).\n"
                  + " Expected:\n" + _infoBlAuthors + "\n"
                  + " Found:\n" + _existingBlAuthors);
        }
        final HashMap<String, TableInfo.Column> _columnsBookAuthorCrossRef = new HashMap<String, TableInfo.Column>(2);
        // Positions 1 and 2 encode the composite key order PRIMARY KEY(BookID, Name); swapping
        // them would fail validation.
        _columnsBookAuthorCrossRef.put("BookID", new TableInfo.Column("BookID", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBookAuthorCrossRef.put("Name", new TableInfo.Column("Name", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBookAuthorCrossRef = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBookAuthorCrossRef = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBookAuthorCrossRef = new TableInfo("BookAuthorCrossRef", _columnsBookAuthorCrossRef, _foreignKeysBookAuthorCrossRef, _indicesBookAuthorCrossRef);
        final TableInfo _existingBookAuthorCrossRef = TableInfo.read(_db, "BookAuthorCrossRef");
        if (! _infoBookAuthorCrossRef.equals(_existingBookAuthorCrossRef)) {
          return new RoomOpenHelper.ValidationResult(false, "BookAuthorCrossRef(com.dalbera.booklibrary.room.BookAuthorCrossRef).\n"
                  + " Expected:\n" + _infoBookAuthorCrossRef + "\n"
                  + " Found:\n" + _existingBookAuthorCrossRef);
        }
        final HashMap<String, TableInfo.Column> _columnsShelves = new HashMap<String, TableInfo.Column>(2);
        _columnsShelves.put("ShelfID", new TableInfo.Column("ShelfID", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShelves.put("ShelfName", new TableInfo.Column("ShelfName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysShelves = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesShelves = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoShelves = new TableInfo("shelves", _columnsShelves, _foreignKeysShelves, _indicesShelves);
        final TableInfo _existingShelves = TableInfo.read(_db, "shelves");
        if (! _infoShelves.equals(_existingShelves)) {
          return new RoomOpenHelper.ValidationResult(false, "shelves(com.dalbera.booklibrary.room.Shelf).\n"
                  + " Expected:\n" + _infoShelves + "\n"
                  + " Found:\n" + _existingShelves);
        }
        // Reached only when all four tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase _db) {
      }
    }, "2105eca7e738cd58ea11a9ed543ffcd3", "26af9eec2b07cb9b8ee54886de7daa11");
    // The sqlite helper takes its context and file name from the Room configuration and routes
    // create, upgrade and open events through _openCallback; the configured factory picks the
    // concrete helper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Room rejects this call on the main thread unless main-thread queries were allowed, since the
    // deletes and VACUUM can be slow.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All four deletes commit together or not at all. No foreign keys are declared, so their
      // order is free.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `books`");
      _db.execSQL("DELETE FROM `bl_authors`");
      _db.execSQL("DELETE FROM `BookAuthorCrossRef`");
      _db.execSQL("DELETE FROM `shelves`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // This runs in finally even if a delete throws. The FULL checkpoint copies write-ahead-log
      // pages into the main file, and the returned cursor is closed at once because only the side
      // effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it is skipped while an outer transaction is
      // still open; otherwise it rebuilds the file to release freed pages.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO to the type converter classes it needs so Room can check they were supplied;
    // here only BookDao, using the list BookDaoImpl reports.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(BookDao.class, BookDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
