/*
 * Implements BookDao over one RoomDatabase, turning each interface method into SQL on the books,
 * shelves, bl_authors and BookAuthorCrossRef tables. The constructor builds reusable insert,
 * update and delete adapters and shared single-statement helpers. The write methods that use them
 * bind arguments, run the statement inside a transaction that commits only if
 * setTransactionSuccessful is reached, and release the statement in finally. Read methods either
 * query at once or return a LiveData whose Callable reruns when the InvalidationTracker sees a
 * change in the tables it lists. Books come back with their authors in two passes: the book rows
 * are scanned to collect BookIDs, a batched join fills one author list per BookID, and a second
 * scan builds each Book. Shelves with books add one more level above that, fetching books by
 * ShelfID first.
 */
package app.booklibrary.dao;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.dalbera.booklibrary.room.AuthorItem;
import com.dalbera.booklibrary.room.Book;
import com.dalbera.booklibrary.room.GenreItem;
import com.dalbera.booklibrary.room.ShelfWithBooks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Every field is final and set once in the constructor, so the adapters and shared statements live
 * as long as the instance and are reused by every call instead of being rebuilt per call.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class BookDaoImpl implements BookDao {
  // The one database behind every adapter, shared statement and query here. Its transactions nest:
  // a transaction a method here opens inside one the caller already holds commits only when the
  // outermost one ends successfully.
  private final RoomDatabase __db;

  // Writes a whole BookEntity as a new books row; insertBook uses it to get back the row id SQLite
  // gives the new row.
  private final EntityInsertionAdapter<BookEntity> __insertionAdapterOfBookEntity;

  // Adds authors by name to bl_authors; insertAuthors feeds it a whole list inside one
  // transaction.
  private final EntityInsertionAdapter<Author> __insertionAdapterOfAuthor;

  // Adds a shelf row from a LabelItem; insertShelf is its only caller in this class.
  private final EntityInsertionAdapter<LabelItem> __insertionAdapterOfLabelItem;

  // Adds one link row joining a BookID to an author name; the author fetch below reads these rows
  // back through a join.
  private final EntityInsertionAdapter<BookAuthorCrossRef> __insertionAdapterOfBookAuthorCrossRef;

  // Deletes a books row by its BookID alone; the other fields of the entity passed in play no
  // part.
  private final EntityDeletionOrUpdateAdapter<BookEntity> __deletionAdapterOfBookEntity;

  // Deletes a shelves row by the id the LabelItem carries.
  private final EntityDeletionOrUpdateAdapter<LabelItem> __deletionAdapterOfLabelItem;

  // Rewrites every column of an existing books row, locating it by BookID.
  private final EntityDeletionOrUpdateAdapter<BookEntity> __updateAdapterOfBookEntity;

  // Rewrites a shelf's name, locating the row by the LabelItem's id.
  private final EntityDeletionOrUpdateAdapter<LabelItem> __updateAdapterOfLabelItem;

  // Each SharedSQLiteStatement holds one compiled statement: acquire hands it out, the caller
  // binds and executes, and release in a finally block returns it so the next call reuses it
  // instead of compiling again. This one moves all books off a given shelf.
  private final SharedSQLiteStatement __preparedStmtOfClearShelf;

  // Deletes every author link of one book; deleteAuthorLinksForBook binds the BookID.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAuthorLinksForBook;

  // Removes bl_authors rows that no link row names; it takes no arguments.
  private final SharedSQLiteStatement __preparedStmtOfDeleteUnusedAuthors;

  // Renames a genre in place on every book that carries it.
  private final SharedSQLiteStatement __preparedStmtOfRenameGenre;

  // Blanks out one genre on every book that has it.
  private final SharedSQLiteStatement __preparedStmtOfClearGenre;

  // Renames an author inside the link rows only; the bl_authors row is renamed by a separate
  // statement.
  private final SharedSQLiteStatement __preparedStmtOfRenameAuthorInLinks;

  // Deletes link rows by author name for removeAuthorLinksByName.
  private final SharedSQLiteStatement __preparedStmtOfRemoveAuthorLinksByName;

  // Renames an author's row in bl_authors and leaves the link rows alone.
  private final SharedSQLiteStatement __preparedStmtOfRenameAuthor;

  // Deletes link rows by author name for removeAuthorLinks; its condition matches the same rows as
  // the statement for removeAuthorLinksByName.
  private final SharedSQLiteStatement __preparedStmtOfRemoveAuthorLinks;

  // Only creates the helper objects. Each one compiles its SQL the first time it is used, so
  // constructing the DAO reads and writes nothing.
  public BookDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // Each anonymous adapter pairs a createQuery SQL text with a bind method. Room calls bind once
    // per entity, so the placeholder order in the SQL and the index order in bind must match
    // exactly.
    this.__insertionAdapterOfBookEntity = new EntityInsertionAdapter<BookEntity>(__db) {
      @Override
      public String createQuery() {
        // Lists all 28 columns with 28 placeholders. nullif(?, 0) turns a BookID of 0 into NULL,
        // so a book built with id 0 gets an assigned id, while any other id is inserted as given.
        // OR ABORT makes a constraint conflict throw and undo this statement; inside insertBook
        // the whole transaction then rolls back because setTransactionSuccessful is skipped.
        return "INSERT OR ABORT INTO `books` (`BookID`,`Title`,`Shelf`,`Description`,`Genre`,`DatePublished`,`PageCount`,`Language`,`ImageLink`,`Rating`,`TimeCreated`,`LentStatus`,`LentTo`,`LentToMail`,`LentAtTime`,`ReturnDeadline`,`WishlistStatus`,`GalleryImage`,`LentToPlace`,`Isbn`,`ReadState`,`Price`,`ProductLink`,`BorrowedFrom`,`BorrowedDeadline`,`Source`,`EmailReminderActive`,`Notes`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BookEntity value) {
        // Indexes are 1-based and follow the column list above: 1 is BookID, 2 Title, and so on to
        // 28 Notes. A new column needs a bind at its own index here and in the update adapter, and
        // every later index shifts with it.
        stmt.bindLong(1, value.getBookId());
        // Nullable text fields are bound as SQL NULL when absent, because bindString needs a
        // non-null value; the same pattern repeats for each String field below.
        if (value.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle());
        }
        // BookID, Shelf, PageCount, LentStatus, WishlistStatus, ReadState and EmailReminderActive
        // are bound with bindLong and no null check, as their values are read back into primitive
        // int or long fields.
        stmt.bindLong(3, value.getShelf());
        if (value.getDescription() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDescription());
        }
        if (value.getGenre() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getGenre());
        }
        if (value.getDatePublished() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDatePublished());
        }
        stmt.bindLong(7, value.getPageCount());
        if (value.getLanguage() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getLanguage());
        }
        if (value.getImageLink() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getImageLink());
        }
        // The rating is bound with bindDouble; the float value widens to double without loss.
        stmt.bindDouble(10, value.getRating());
        if (value.getTimeCreated() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getTimeCreated());
        }
        stmt.bindLong(12, value.getLentStatus());
        if (value.getLentTo() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getLentTo());
        }
        if (value.getLentToMail() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getLentToMail());
        }
        if (value.getLentAtTime() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getLentAtTime());
        }
        if (value.getReturnDeadline() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getReturnDeadline());
        }
        stmt.bindLong(17, value.getWishlistStatus());
        if (value.getGalleryImage() == null) {
          stmt.bindNull(18);
        } else {
          // The gallery image is stored as raw bytes, bound as a BLOB rather than text.
          stmt.bindBlob(18, value.getGalleryImage());
        }
        if (value.getLentToPlace() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getLentToPlace());
        }
        if (value.getIsbn() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getIsbn());
        }
        stmt.bindLong(21, value.getReadState());
        if (value.getPrice() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getPrice());
        }
        if (value.getProductLink() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getProductLink());
        }
        if (value.getBorrowedFrom() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, value.getBorrowedFrom());
        }
        if (value.getBorrowedDeadline() == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindString(25, value.getBorrowedDeadline());
        }
        if (value.getSource() == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindString(26, value.getSource());
        }
        stmt.bindLong(27, value.getEmailReminderActive());
        // notes is read as a plain field, not through a getter, here and wherever BookEntity is
        // filled below.
        if (value.notes == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindString(28, value.notes);
        }
      }
    };
    this.__insertionAdapterOfAuthor = new EntityInsertionAdapter<Author>(__db) {
      @Override
      public String createQuery() {
        // OR IGNORE skips a row that would break a constraint on bl_authors instead of throwing,
        // so a batch from insertAuthors keeps going past such rows.
        return "INSERT OR IGNORE INTO `bl_authors` (`Name`) VALUES (?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Author value) {
        if (value.getName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getName());
        }
      }
    };
    this.__insertionAdapterOfLabelItem = new EntityInsertionAdapter<LabelItem>(__db) {
      @Override
      public String createQuery() {
        // LabelItem.id is bound as ShelfID. An id of 0 becomes NULL, so a new shelf gets an
        // assigned id.
        return "INSERT OR ABORT INTO `shelves` (`ShelfID`,`ShelfName`) VALUES (nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LabelItem value) {
        // id is the shelf id in both directions: it is bound here, and it is set from ShelfID
        // whenever shelves are read back.
        stmt.bindLong(1, value.id);
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
      }
    };
    this.__insertionAdapterOfBookAuthorCrossRef = new EntityInsertionAdapter<BookAuthorCrossRef>(__db) {
      @Override
      public String createQuery() {
        // OR IGNORE drops a link row that conflicts with a constraint without an exception, so
        // insertCrossRef reports nothing in that case.
        return "INSERT OR IGNORE INTO `BookAuthorCrossRef` (`BookID`,`Name`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BookAuthorCrossRef value) {
        // The name is matched against bl_authors.Name when authors are read back, so a link shows
        // up only if an author row with exactly that name exists.
        stmt.bindLong(1, value.bookId);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
      }
    };
    this.__deletionAdapterOfBookEntity = new EntityDeletionOrUpdateAdapter<BookEntity>(__db) {
      @Override
      public String createQuery() {
        // Matching by BookID alone means an entity with outdated fields still removes the current
        // row with its id; an id with no row deletes nothing and raises no error.
        return "DELETE FROM `books` WHERE `BookID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BookEntity value) {
        stmt.bindLong(1, value.getBookId());
      }
    };
    this.__deletionAdapterOfLabelItem = new EntityDeletionOrUpdateAdapter<LabelItem>(__db) {
      @Override
      public String createQuery() {
        // The shelf is matched by ShelfID, which LabelItem carries in id.
        return "DELETE FROM `shelves` WHERE `ShelfID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LabelItem value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfBookEntity = new EntityDeletionOrUpdateAdapter<BookEntity>(__db) {
      @Override
      public String createQuery() {
        // Sets BookID to the value it already has, plus every other column, for the row whose
        // BookID equals the 29th argument. OR ABORT turns a constraint conflict into an exception
        // that undoes this statement.
        return "UPDATE OR ABORT `books` SET `BookID` = ?,`Title` = ?,`Shelf` = ?,`Description` = ?,`Genre` = ?,`DatePublished` = ?,`PageCount` = ?,`Language` = ?,`ImageLink` = ?,`Rating` = ?,`TimeCreated` = ?,`LentStatus` = ?,`LentTo` = ?,`LentToMail` = ?,`LentAtTime` = ?,`ReturnDeadline` = ?,`WishlistStatus` = ?,`GalleryImage` = ?,`LentToPlace` = ?,`Isbn` = ?,`ReadState` = ?,`Price` = ?,`ProductLink` = ?,`BorrowedFrom` = ?,`BorrowedDeadline` = ?,`Source` = ?,`EmailReminderActive` = ?,`Notes` = ? WHERE `BookID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BookEntity value) {
        // Indexes 1 to 28 repeat the insertion binding field for field; only index 29 is new.
        stmt.bindLong(1, value.getBookId());
        if (value.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle());
        }
        stmt.bindLong(3, value.getShelf());
        if (value.getDescription() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDescription());
        }
        if (value.getGenre() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getGenre());
        }
        if (value.getDatePublished() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDatePublished());
        }
        stmt.bindLong(7, value.getPageCount());
        if (value.getLanguage() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getLanguage());
        }
        if (value.getImageLink() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getImageLink());
        }
        stmt.bindDouble(10, value.getRating());
        if (value.getTimeCreated() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getTimeCreated());
        }
        stmt.bindLong(12, value.getLentStatus());
        if (value.getLentTo() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getLentTo());
        }
        if (value.getLentToMail() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getLentToMail());
        }
        if (value.getLentAtTime() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getLentAtTime());
        }
        if (value.getReturnDeadline() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getReturnDeadline());
        }
        stmt.bindLong(17, value.getWishlistStatus());
        if (value.getGalleryImage() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindBlob(18, value.getGalleryImage());
        }
        if (value.getLentToPlace() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getLentToPlace());
        }
        if (value.getIsbn() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getIsbn());
        }
        stmt.bindLong(21, value.getReadState());
        if (value.getPrice() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getPrice());
        }
        if (value.getProductLink() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getProductLink());
        }
        if (value.getBorrowedFrom() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, value.getBorrowedFrom());
        }
        if (value.getBorrowedDeadline() == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindString(25, value.getBorrowedDeadline());
        }
        if (value.getSource() == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindString(26, value.getSource());
        }
        stmt.bindLong(27, value.getEmailReminderActive());
        if (value.notes == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindString(28, value.notes);
        }
        // The id bound a second time is the WHERE key. If no row has that id, the update matches
        // nothing and raises no error, so updateBook cannot be used to create a book.
        stmt.bindLong(29, value.getBookId());
      }
    };
    this.__updateAdapterOfLabelItem = new EntityDeletionOrUpdateAdapter<LabelItem>(__db) {
      @Override
      public String createQuery() {
        // id is bound both as the new ShelfID and as the WHERE key, so only the name actually
        // changes.
        return "UPDATE OR ABORT `shelves` SET `ShelfID` = ?,`ShelfName` = ? WHERE `ShelfID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LabelItem value) {
        stmt.bindLong(1, value.id);
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        stmt.bindLong(3, value.id);
      }
    };
    this.__preparedStmtOfClearShelf = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Every book whose Shelf equals the argument gets Shelf -1; books on other shelves are
        // untouched, and a shelf id with no books changes nothing.
        final String _query = "UPDATE books SET Shelf = -1 WHERE Shelf = ?;";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAuthorLinksForBook = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes all links of one BookID, whatever their names; the bl_authors rows they named
        // stay until deleteUnusedAuthors runs.
        final String _query = "DELETE FROM BookAuthorCrossRef WHERE BookID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteUnusedAuthors = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Keeps exactly the authors still named by at least one link row of any book. It sees the
        // links as they are at the moment it runs, so it belongs after link deletions or renames.
        final String _query = "DELETE FROM bl_authors WHERE Name NOT IN (SELECT Name FROM BookAuthorCrossRef)";
        return _query;
      }
    };
    this.__preparedStmtOfRenameGenre = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The first argument is the new genre and the second the genre to match; a NULL old genre
        // matches no row, since NULL = NULL is not true in SQL.
        final String _query = "UPDATE books SET Genre = ? WHERE Genre = ?;";
        return _query;
      }
    };
    this.__preparedStmtOfClearGenre = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets Genre to an empty string, not NULL, on every book whose genre equals the argument,
        // wishlist or not.
        final String _query = "UPDATE books SET Genre = '' WHERE Genre = ?;";
        return _query;
      }
    };
    this.__preparedStmtOfRenameAuthorInLinks = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // OR IGNORE: a row whose new name would break a constraint keeps its old name instead of
        // aborting the whole update, so after this call some links may still carry the old name.
        final String _query = "UPDATE OR IGNORE BookAuthorCrossRef SET Name = ? WHERE Name = ?;";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveAuthorLinksByName = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes every link row with the given name across all books; a NULL name matches
        // nothing.
        final String _query = "DELETE FROM BookAuthorCrossRef WHERE Name = ?;";
        return _query;
      }
    };
    this.__preparedStmtOfRenameAuthor = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Renames the author row; with OR IGNORE, a rename that would break a constraint leaves
        // the old row in place without an error.
        final String _query = "UPDATE OR IGNORE bl_authors SET Name = ? WHERE Name = ?;";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveAuthorLinks = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The parenthesised condition matches the same rows as the statement used by
        // removeAuthorLinksByName.
        final String _query = "DELETE FROM BookAuthorCrossRef WHERE (Name = ?);";
        return _query;
      }
    };
  }

  // Fills a map from BookID to author list with the authors linked to each book. The caller
  // creates one empty list per BookID and keeps references to those lists, because this method
  // returns nothing and only appends to them. Links are inner-joined to bl_authors, so a link
  // whose name has no author row adds nothing.
  private void __fetchRelationshipbl_authorsAsappBooklibraryDaoAuthor(
      final LongSparseArray<ArrayList<Author>> _map) {
    // No keys means nothing to look up, and an IN list with no placeholders would be invalid SQL.
    if (_map.isEmpty()) {
      return;
    }
    // too many keys for one query: fetch in chunks of the bind-parameter limit
    if(_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Each chunk holds the same list objects as _map, so authors appended through a chunk land
      // in the caller's lists. With a limit of 999 and 2500 keys, the loop makes recursive calls
      // with 999, 999 and then 502 keys.
      LongSparseArray<ArrayList<Author>> _tmpInnerMap = new LongSparseArray<ArrayList<Author>>(androidx.room.RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        // A chunk is sent as soon as it is full; the recursive call then takes the single-query
        // path below, because its size no longer exceeds the limit.
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipbl_authorsAsappBooklibraryDaoAuthor(_tmpInnerMap);
          // A new map is started for the next keys, and _tmpIndex restarts at 0 to count them.
          _tmpInnerMap = new LongSparseArray<ArrayList<Author>>(androidx.room.RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // This flushes the last partial chunk. Without it, any keys left after the last full chunk
      // would never be queried.
      if (_tmpIndex > 0) {
        __fetchRelationshipbl_authorsAsappBooklibraryDaoAuthor(_tmpInnerMap);
      }
      // Returning here keeps the oversized map from also reaching the single query below.
      return;
    }
    // Builds the join with one placeholder per key, so three keys give WHERE _junction.BookID IN
    // (?,?,?).
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `bl_authors`.`Name` AS `Name`,_junction.`BookID` FROM `BookAuthorCrossRef` AS _junction INNER JOIN `bl_authors` ON (_junction.`Name` = `bl_authors`.`Name`) WHERE _junction.`BookID` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // One argument per key; the query text has no other placeholders.
    final int _argCount = 0 + _inputSize;
    // RoomSQLiteQuery.acquire takes a pooled query object sized for this argument count.
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Keys are bound in index order; LongSparseArray keeps its keys sorted, so placeholder 1 gets
    // the smallest BookID.
    for (int i = 0; i < _map.size(); i++) {
      final long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    // false: no cursor copy is requested, since no other query runs while this cursor is open.
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // BookID is the second column of the SELECT list, so its index is fixed at 1 rather than
      // looked up; reordering the selected columns would break this.
      final int _itemKeyIndex = 1;
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "Name");
      while(_cursor.moveToNext()) {
        final long _tmpKey = _cursor.getLong(_itemKeyIndex);
        // Each row is one link, so a book with three linked authors yields three rows, all
        // appended to that book's list.
        final ArrayList<Author> _tmpRelation = _map.get(_tmpKey);
        // A BookID that is not a key of the map has no list, and its row is skipped.
        if (_tmpRelation != null) {
          final Author _item_1;
          final String _tmpName;
          if (_cursor.isNull(_cursorIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _cursor.getString(_cursorIndexOfName);
          }
          // An Author is rebuilt from the name alone. The query has no ORDER BY, so the order of
          // authors within a list is whatever SQLite returns.
          _item_1 = new Author(_tmpName);
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      // Closed in finally so that an exception while reading rows still frees the cursor.
      _cursor.close();
    }
  }

  // Fills a map from ShelfID to book list with the books whose Shelf column matches each key, and
  // gives each such book its authors. The contract matches the author fetch: the caller supplies
  // one empty list per key and reads them back after the call. A book whose Shelf value is not a
  // key in the map appears in no list.
  private void __fetchRelationshipbooksAsappBooklibraryDaoBookEntity(
      final LongSparseArray<ArrayList<Book>> _map) {
    // Returns before building an IN list with no placeholders.
    if (_map.isEmpty()) {
      return;
    }
    // too many keys for one query: fetch in chunks of the bind-parameter limit
    if(_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Chunks share the caller's list objects, as in the author fetch; 1200 keys with a limit of
      // 999 are sent as 999 and then 201.
      LongSparseArray<ArrayList<Book>> _tmpInnerMap = new LongSparseArray<ArrayList<Book>>(androidx.room.RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipbooksAsappBooklibraryDaoBookEntity(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<Book>>(androidx.room.RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Sends the last partial chunk; when the key count is an exact multiple of the limit,
      // _tmpIndex is 0 here and nothing more is sent.
      if (_tmpIndex > 0) {
        __fetchRelationshipbooksAsappBooklibraryDaoBookEntity(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Selects every books column for the rows on any requested shelf; one placeholder per ShelfID
    // is appended next.
    _stringBuilder.append("SELECT `BookID`,`Title`,`Shelf`,`Description`,`Genre`,`DatePublished`,`PageCount`,`Language`,`ImageLink`,`Rating`,`TimeCreated`,`LentStatus`,`LentTo`,`LentToMail`,`LentAtTime`,`ReturnDeadline`,`WishlistStatus`,`GalleryImage`,`LentToPlace`,`Isbn`,`ReadState`,`Price`,`ProductLink`,`BorrowedFrom`,`BorrowedDeadline`,`Source`,`EmailReminderActive`,`Notes` FROM `books` WHERE `Shelf` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      final long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    // true lets DBUtil copy the rows into memory when needed; the calls in this class that pass
    // true are the ones that run another query while the cursor is still open, as this one does
    // for authors.
    final Cursor _cursor = DBUtil.query(__db, _stmt, true, null);
    try {
      // The Shelf column is the grouping key; if the cursor has no such column, getColumnIndex
      // gives -1 and the method returns with every list left empty.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "Shelf");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "BookID");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "Title");
      final int _cursorIndexOfShelf = CursorUtil.getColumnIndexOrThrow(_cursor, "Shelf");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "Description");
      final int _cursorIndexOfGenre = CursorUtil.getColumnIndexOrThrow(_cursor, "Genre");
      final int _cursorIndexOfDatePublished = CursorUtil.getColumnIndexOrThrow(_cursor, "DatePublished");
      final int _cursorIndexOfPageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "PageCount");
      final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "Language");
      final int _cursorIndexOfImageLink = CursorUtil.getColumnIndexOrThrow(_cursor, "ImageLink");
      final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "Rating");
      final int _cursorIndexOfTimeCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "TimeCreated");
      final int _cursorIndexOfLentStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "LentStatus");
      final int _cursorIndexOfLentTo = CursorUtil.getColumnIndexOrThrow(_cursor, "LentTo");
      final int _cursorIndexOfLentToMail = CursorUtil.getColumnIndexOrThrow(_cursor, "LentToMail");
      final int _cursorIndexOfLentAtTime = CursorUtil.getColumnIndexOrThrow(_cursor, "LentAtTime");
      final int _cursorIndexOfReturnDeadline = CursorUtil.getColumnIndexOrThrow(_cursor, "ReturnDeadline");
      final int _cursorIndexOfWishlistStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "WishlistStatus");
      final int _cursorIndexOfGalleryImage = CursorUtil.getColumnIndexOrThrow(_cursor, "GalleryImage");
      final int _cursorIndexOfLentToPlace = CursorUtil.getColumnIndexOrThrow(_cursor, "LentToPlace");
      final int _cursorIndexOfIsbn = CursorUtil.getColumnIndexOrThrow(_cursor, "Isbn");
      final int _cursorIndexOfReadState = CursorUtil.getColumnIndexOrThrow(_cursor, "ReadState");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "Price");
      final int _cursorIndexOfProductLink = CursorUtil.getColumnIndexOrThrow(_cursor, "ProductLink");
      final int _cursorIndexOfBorrowedFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "BorrowedFrom");
      final int _cursorIndexOfBorrowedDeadline = CursorUtil.getColumnIndexOrThrow(_cursor, "BorrowedDeadline");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "Source");
      final int _cursorIndexOfEmailReminderActive = CursorUtil.getColumnIndexOrThrow(_cursor, "EmailReminderActive");
      final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "Notes");
      // Collects the BookIDs of this chunk so their authors come from one batched fetch instead of
      // one query per book.
      final LongSparseArray<ArrayList<Author>> _collectionAuthors = new LongSparseArray<ArrayList<Author>>();
      // First pass: reads only BookID, creating one empty author list per distinct book.
      while (_cursor.moveToNext()) {
        final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfBookId);
        ArrayList<Author> _tmpAuthorsCollection = _collectionAuthors.get(_tmpKey_1);
        if (_tmpAuthorsCollection == null) {
          _tmpAuthorsCollection = new ArrayList<Author>();
          _collectionAuthors.put(_tmpKey_1, _tmpAuthorsCollection);
        }
      }
      // Rewinds to before the first row so that the second pass starts again at row 0.
      _cursor.moveToPosition(-1);
      // Authors must be filled before the second pass, because the Book objects built there take
      // these same lists.
      __fetchRelationshipbl_authorsAsappBooklibraryDaoAuthor(_collectionAuthors);
      while(_cursor.moveToNext()) {
        // The row's Shelf value picks which of the caller's lists receives the book.
        final long _tmpKey_2 = _cursor.getLong(_itemKeyIndex);
        final ArrayList<Book> _tmpRelation_1 = _map.get(_tmpKey_2);
        if (_tmpRelation_1 != null) {
          final BookEntity _tmpEntity;
          // The entity is null only when all 28 columns are NULL; any single non-NULL column
          // yields a full BookEntity.
          if (_cursor.isNull(_cursorIndexOfBookId) && _cursor.isNull(_cursorIndexOfTitle) && _cursor.isNull(_cursorIndexOfShelf) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfGenre) && _cursor.isNull(_cursorIndexOfDatePublished) && _cursor.isNull(_cursorIndexOfPageCount) && _cursor.isNull(_cursorIndexOfLanguage) && _cursor.isNull(_cursorIndexOfImageLink) && _cursor.isNull(_cursorIndexOfRating) && _cursor.isNull(_cursorIndexOfTimeCreated) && _cursor.isNull(_cursorIndexOfLentStatus) && _cursor.isNull(_cursorIndexOfLentTo) && _cursor.isNull(_cursorIndexOfLentToMail) && _cursor.isNull(_cursorIndexOfLentAtTime) && _cursor.isNull(_cursorIndexOfReturnDeadline) && _cursor.isNull(_cursorIndexOfWishlistStatus) && _cursor.isNull(_cursorIndexOfGalleryImage) && _cursor.isNull(_cursorIndexOfLentToPlace) && _cursor.isNull(_cursorIndexOfIsbn) && _cursor.isNull(_cursorIndexOfReadState) && _cursor.isNull(_cursorIndexOfPrice) && _cursor.isNull(_cursorIndexOfProductLink) && _cursor.isNull(_cursorIndexOfBorrowedFrom) && _cursor.isNull(_cursorIndexOfBorrowedDeadline) && _cursor.isNull(_cursorIndexOfSource) && _cursor.isNull(_cursorIndexOfEmailReminderActive) && _cursor.isNull(_cursorIndexOfNotes)) {
            _tmpEntity = null;
          } else {
            _tmpEntity = new BookEntity();
            final long _tmpBookId;
            _tmpBookId = _cursor.getLong(_cursorIndexOfBookId);
            _tmpEntity.setBookId(_tmpBookId);
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            _tmpEntity.setTitle(_tmpTitle);
            final int _tmpShelf;
            _tmpShelf = _cursor.getInt(_cursorIndexOfShelf);
            _tmpEntity.setShelf(_tmpShelf);
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            _tmpEntity.setDescription(_tmpDescription);
            final String _tmpGenre;
            if (_cursor.isNull(_cursorIndexOfGenre)) {
              _tmpGenre = null;
            } else {
              _tmpGenre = _cursor.getString(_cursorIndexOfGenre);
            }
            _tmpEntity.setGenre(_tmpGenre);
            final String _tmpDatePublished;
            if (_cursor.isNull(_cursorIndexOfDatePublished)) {
              _tmpDatePublished = null;
            } else {
              _tmpDatePublished = _cursor.getString(_cursorIndexOfDatePublished);
            }
            _tmpEntity.setDatePublished(_tmpDatePublished);
            final int _tmpPageCount;
            _tmpPageCount = _cursor.getInt(_cursorIndexOfPageCount);
            _tmpEntity.setPageCount(_tmpPageCount);
            final String _tmpLanguage;
            if (_cursor.isNull(_cursorIndexOfLanguage)) {
              _tmpLanguage = null;
            } else {
              _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
            }
            _tmpEntity.setLanguage(_tmpLanguage);
            final String _tmpImageLink;
            if (_cursor.isNull(_cursorIndexOfImageLink)) {
              _tmpImageLink = null;
            } else {
              _tmpImageLink = _cursor.getString(_cursorIndexOfImageLink);
            }
            _tmpEntity.setImageLink(_tmpImageLink);
            final float _tmpRating;
            _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
            _tmpEntity.setRating(_tmpRating);
            final String _tmpTimeCreated;
            if (_cursor.isNull(_cursorIndexOfTimeCreated)) {
              _tmpTimeCreated = null;
            } else {
              _tmpTimeCreated = _cursor.getString(_cursorIndexOfTimeCreated);
            }
            _tmpEntity.setTimeCreated(_tmpTimeCreated);
            final int _tmpLentStatus;
            _tmpLentStatus = _cursor.getInt(_cursorIndexOfLentStatus);
            _tmpEntity.setLentStatus(_tmpLentStatus);
            final String _tmpLentTo;
            if (_cursor.isNull(_cursorIndexOfLentTo)) {
              _tmpLentTo = null;
            } else {
              _tmpLentTo = _cursor.getString(_cursorIndexOfLentTo);
            }
            _tmpEntity.setLentTo(_tmpLentTo);
            final String _tmpLentToMail;
            if (_cursor.isNull(_cursorIndexOfLentToMail)) {
              _tmpLentToMail = null;
            } else {
              _tmpLentToMail = _cursor.getString(_cursorIndexOfLentToMail);
            }
            _tmpEntity.setLentToMail(_tmpLentToMail);
            final String _tmpLentAtTime;
            if (_cursor.isNull(_cursorIndexOfLentAtTime)) {
              _tmpLentAtTime = null;
            } else {
              _tmpLentAtTime = _cursor.getString(_cursorIndexOfLentAtTime);
            }
            _tmpEntity.setLentAtTime(_tmpLentAtTime);
            final String _tmpReturnDeadline;
            if (_cursor.isNull(_cursorIndexOfReturnDeadline)) {
              _tmpReturnDeadline = null;
            } else {
              _tmpReturnDeadline = _cursor.getString(_cursorIndexOfReturnDeadline);
            }
            _tmpEntity.setReturnDeadline(_tmpReturnDeadline);
            final int _tmpWishlistStatus;
            _tmpWishlistStatus = _cursor.getInt(_cursorIndexOfWishlistStatus);
            _tmpEntity.setWishlistStatus(_tmpWishlistStatus);
            final byte[] _tmpGalleryImage;
            if (_cursor.isNull(_cursorIndexOfGalleryImage)) {
              _tmpGalleryImage = null;
            } else {
              _tmpGalleryImage = _cursor.getBlob(_cursorIndexOfGalleryImage);
            }
            _tmpEntity.setGalleryImage(_tmpGalleryImage);
            final String _tmpLentToPlace;
            if (_cursor.isNull(_cursorIndexOfLentToPlace)) {
              _tmpLentToPlace = null;
            } else {
              _tmpLentToPlace = _cursor.getString(_cursorIndexOfLentToPlace);
            }
            _tmpEntity.setLentToPlace(_tmpLentToPlace);
            final String _tmpIsbn;
            if (_cursor.isNull(_cursorIndexOfIsbn)) {
              _tmpIsbn = null;
            } else {
              _tmpIsbn = _cursor.getString(_cursorIndexOfIsbn);
            }
            _tmpEntity.setIsbn(_tmpIsbn);
            final int _tmpReadState;
            _tmpReadState = _cursor.getInt(_cursorIndexOfReadState);
            _tmpEntity.setReadState(_tmpReadState);
            final String _tmpPrice;
            if (_cursor.isNull(_cursorIndexOfPrice)) {
              _tmpPrice = null;
            } else {
              _tmpPrice = _cursor.getString(_cursorIndexOfPrice);
            }
            _tmpEntity.setPrice(_tmpPrice);
            final String _tmpProductLink;
            if (_cursor.isNull(_cursorIndexOfProductLink)) {
              _tmpProductLink = null;
            } else {
              _tmpProductLink = _cursor.getString(_cursorIndexOfProductLink);
            }
            _tmpEntity.setProductLink(_tmpProductLink);
            final String _tmpBorrowedFrom;
            if (_cursor.isNull(_cursorIndexOfBorrowedFrom)) {
              _tmpBorrowedFrom = null;
            } else {
              _tmpBorrowedFrom = _cursor.getString(_cursorIndexOfBorrowedFrom);
            }
            _tmpEntity.setBorrowedFrom(_tmpBorrowedFrom);
            final String _tmpBorrowedDeadline;
            if (_cursor.isNull(_cursorIndexOfBorrowedDeadline)) {
              _tmpBorrowedDeadline = null;
            } else {
              _tmpBorrowedDeadline = _cursor.getString(_cursorIndexOfBorrowedDeadline);
            }
            _tmpEntity.setBorrowedDeadline(_tmpBorrowedDeadline);
            final String _tmpSource;
            if (_cursor.isNull(_cursorIndexOfSource)) {
              _tmpSource = null;
            } else {
              _tmpSource = _cursor.getString(_cursorIndexOfSource);
            }
            _tmpEntity.setSource(_tmpSource);
            final int _tmpEmailReminderActive;
            _tmpEmailReminderActive = _cursor.getInt(_cursorIndexOfEmailReminderActive);
            _tmpEntity.setEmailReminderActive(_tmpEmailReminderActive);
            final String _tmpNotes;
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null;
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            }
            _tmpEntity.notes = _tmpNotes;
          }
          // A BookID missing from the map gets a fresh empty list, so a Book never receives a null
          // author list.
          ArrayList<Author> _tmpAuthorsCollection_1 = _collectionAuthors.get(_cursor.getLong(_cursorIndexOfBookId));
          if (_tmpAuthorsCollection_1 == null) {
            _tmpAuthorsCollection_1 = new ArrayList<Author>();
          }
          // The Book pairs the entity with its author list and is appended to its shelf's list.
          final Book _item_1 = new Book();
          _item_1.setEntity(_tmpEntity);
          _item_1.setAuthors(_tmpAuthorsCollection_1);
          _tmpRelation_1.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Returns an empty list: every column maps to a primitive, a String or a byte array, so no type
  // converter takes part.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Inserts one book and returns the row id SQLite gives the new row; for a book built with id 0
  // that is its newly assigned BookID.
  @Override
  public long insertBook(final BookEntity book) {
    // Fails fast when called inside a suspending Room transaction, where this blocking call must
    // not run.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // insertAndReturnId yields the new row's id; a conflict under OR ABORT throws instead, which
      // skips the commit flag below.
      final long _result = __insertionAdapterOfBookEntity.insertAndReturnId(book);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // endTransaction commits only if setTransactionSuccessful ran; after an exception the insert
      // is rolled back.
      __db.endTransaction();
    }
  }

  // Inserts a list of authors in one transaction, one statement per element. Rows skipped by OR
  // IGNORE do not stop the rest, and an empty list commits an empty transaction.
  @Override
  public void insertAuthors(final List<Author> authors) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAuthor.insert(authors);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Adds one book-author link; a link that conflicts with a constraint is dropped by OR IGNORE
  // without an exception.
  @Override
  public void insertCrossRef(final BookAuthorCrossRef crossRef) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfBookAuthorCrossRef.insert(crossRef);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes the books row with the entity's BookID. The statement itself touches only the books
  // table; deleteAuthorLinksForBook is the separate call for link rows.
  @Override
  public void deleteBook(final BookEntity book) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows deleted, which this method does not pass on.
      __deletionAdapterOfBookEntity.handle(book);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes the shelf row with the LabelItem's id. The statement touches only the shelves table;
  // clearShelf is the separate call that rewrites the Shelf value of books.
  @Override
  public void deleteShelf(final LabelItem shelf) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfLabelItem.handle(shelf);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Overwrites every column of the book whose BookID matches; a book not yet in the table stays
  // unsaved, with no error.
  @Override
  public void updateBook(final BookEntity book) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfBookEntity.handle(book);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Writes the LabelItem's name to the shelf with its id; an id with no row changes nothing.
  @Override
  public void updateShelf(final LabelItem shelf) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfLabelItem.handle(shelf);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Moves all books on one shelf to Shelf -1 in a single statement inside one transaction.
  @Override
  public void clearShelf(final int shelfId) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired and bound before the transaction and released after it
    // ends, inside finally, so it goes back for reuse even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearShelf.acquire();
    int _argIndex = 1;
    // The int shelf id widens to the long that bindLong takes.
    _stmt.bindLong(_argIndex, shelfId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearShelf.release(_stmt);
    }
  }

  // Deletes every link row of one book, by BookID, in one transaction.
  @Override
  public void deleteAuthorLinksForBook(final long bookId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAuthorLinksForBook.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, bookId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAuthorLinksForBook.release(_stmt);
    }
  }

  // Removes authors no longer linked to any book. Names that still have a link anywhere are kept,
  // so it is meant to follow link deletions or renames.
  @Override
  public void deleteUnusedAuthors() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteUnusedAuthors.acquire();
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the count of removed authors, which is not passed on.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteUnusedAuthors.release(_stmt);
    }
  }

  // Observes the books whose WishlistStatus is 1, each with its authors; the list is recomputed
  // whenever books, links or authors change.
  @Override
  public LiveData<List<Book>> getWishlistBooks() {
    // The query is prepared once per LiveData, and every recomputation reruns this same statement.
    final String _sql = "SELECT * FROM books where WishlistStatus = 1;";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The three table names are the ones read here, directly or through the author join, and a
    // change to any of them triggers a rerun. false sends the Callable to Room's query executor
    // with no transaction of its own, unlike the library and all-books observers.
    return __db.getInvalidationTracker().createLiveData(new String[]{"BookAuthorCrossRef","bl_authors","books"}, false, new Callable<List<Book>>() {
      @Override
      public List<Book> call() throws Exception {
        // true because the author query runs while this cursor is still open.
        final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
        try {
          final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "BookID");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "Title");
          final int _cursorIndexOfShelf = CursorUtil.getColumnIndexOrThrow(_cursor, "Shelf");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "Description");
          final int _cursorIndexOfGenre = CursorUtil.getColumnIndexOrThrow(_cursor, "Genre");
          final int _cursorIndexOfDatePublished = CursorUtil.getColumnIndexOrThrow(_cursor, "DatePublished");
          final int _cursorIndexOfPageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "PageCount");
          final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "Language");
          final int _cursorIndexOfImageLink = CursorUtil.getColumnIndexOrThrow(_cursor, "ImageLink");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "Rating");
          final int _cursorIndexOfTimeCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "TimeCreated");
          final int _cursorIndexOfLentStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "LentStatus");
          final int _cursorIndexOfLentTo = CursorUtil.getColumnIndexOrThrow(_cursor, "LentTo");
          final int _cursorIndexOfLentToMail = CursorUtil.getColumnIndexOrThrow(_cursor, "LentToMail");
          final int _cursorIndexOfLentAtTime = CursorUtil.getColumnIndexOrThrow(_cursor, "LentAtTime");
          final int _cursorIndexOfReturnDeadline = CursorUtil.getColumnIndexOrThrow(_cursor, "ReturnDeadline");
          final int _cursorIndexOfWishlistStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "WishlistStatus");
          final int _cursorIndexOfGalleryImage = CursorUtil.getColumnIndexOrThrow(_cursor, "GalleryImage");
          final int _cursorIndexOfLentToPlace = CursorUtil.getColumnIndexOrThrow(_cursor, "LentToPlace");
          final int _cursorIndexOfIsbn = CursorUtil.getColumnIndexOrThrow(_cursor, "Isbn");
          final int _cursorIndexOfReadState = CursorUtil.getColumnIndexOrThrow(_cursor, "ReadState");
          final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "Price");
          final int _cursorIndexOfProductLink = CursorUtil.getColumnIndexOrThrow(_cursor, "ProductLink");
          final int _cursorIndexOfBorrowedFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "BorrowedFrom");
          final int _cursorIndexOfBorrowedDeadline = CursorUtil.getColumnIndexOrThrow(_cursor, "BorrowedDeadline");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "Source");
          final int _cursorIndexOfEmailReminderActive = CursorUtil.getColumnIndexOrThrow(_cursor, "EmailReminderActive");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "Notes");
          // One empty list per distinct BookID, filled afterwards by the batched author fetch.
          final LongSparseArray<ArrayList<Author>> _collectionAuthors = new LongSparseArray<ArrayList<Author>>();
          while (_cursor.moveToNext()) {
            final long _tmpKey = _cursor.getLong(_cursorIndexOfBookId);
            ArrayList<Author> _tmpAuthorsCollection = _collectionAuthors.get(_tmpKey);
            if (_tmpAuthorsCollection == null) {
              _tmpAuthorsCollection = new ArrayList<Author>();
              _collectionAuthors.put(_tmpKey, _tmpAuthorsCollection);
            }
          }
          // Rewinds so that the second pass sees every row again.
          _cursor.moveToPosition(-1);
          __fetchRelationshipbl_authorsAsappBooklibraryDaoAuthor(_collectionAuthors);
          // Sized to the row count, since each row becomes exactly one Book.
          final List<Book> _result = new ArrayList<Book>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final BookEntity _tmpEntity;
            // As in the shelf fetch, a null entity needs all 28 columns to be NULL.
            if (_cursor.isNull(_cursorIndexOfBookId) && _cursor.isNull(_cursorIndexOfTitle) && _cursor.isNull(_cursorIndexOfShelf) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfGenre) && _cursor.isNull(_cursorIndexOfDatePublished) && _cursor.isNull(_cursorIndexOfPageCount) && _cursor.isNull(_cursorIndexOfLanguage) && _cursor.isNull(_cursorIndexOfImageLink) && _cursor.isNull(_cursorIndexOfRating) && _cursor.isNull(_cursorIndexOfTimeCreated) && _cursor.isNull(_cursorIndexOfLentStatus) && _cursor.isNull(_cursorIndexOfLentTo) && _cursor.isNull(_cursorIndexOfLentToMail) && _cursor.isNull(_cursorIndexOfLentAtTime) && _cursor.isNull(_cursorIndexOfReturnDeadline) && _cursor.isNull(_cursorIndexOfWishlistStatus) && _cursor.isNull(_cursorIndexOfGalleryImage) && _cursor.isNull(_cursorIndexOfLentToPlace) && _cursor.isNull(_cursorIndexOfIsbn) && _cursor.isNull(_cursorIndexOfReadState) && _cursor.isNull(_cursorIndexOfPrice) && _cursor.isNull(_cursorIndexOfProductLink) && _cursor.isNull(_cursorIndexOfBorrowedFrom) && _cursor.isNull(_cursorIndexOfBorrowedDeadline) && _cursor.isNull(_cursorIndexOfSource) && _cursor.isNull(_cursorIndexOfEmailReminderActive) && _cursor.isNull(_cursorIndexOfNotes)) {
              _tmpEntity = null;
            } else {
              _tmpEntity = new BookEntity();
              final long _tmpBookId;
              _tmpBookId = _cursor.getLong(_cursorIndexOfBookId);
              _tmpEntity.setBookId(_tmpBookId);
              final String _tmpTitle;
              if (_cursor.isNull(_cursorIndexOfTitle)) {
                _tmpTitle = null;
              } else {
                _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
              }
              _tmpEntity.setTitle(_tmpTitle);
              final int _tmpShelf;
              _tmpShelf = _cursor.getInt(_cursorIndexOfShelf);
              _tmpEntity.setShelf(_tmpShelf);
              final String _tmpDescription;
              if (_cursor.isNull(_cursorIndexOfDescription)) {
                _tmpDescription = null;
              } else {
                _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
              }
              _tmpEntity.setDescription(_tmpDescription);
              final String _tmpGenre;
              if (_cursor.isNull(_cursorIndexOfGenre)) {
                _tmpGenre = null;
              } else {
                _tmpGenre = _cursor.getString(_cursorIndexOfGenre);
              }
              _tmpEntity.setGenre(_tmpGenre);
              final String _tmpDatePublished;
              if (_cursor.isNull(_cursorIndexOfDatePublished)) {
                _tmpDatePublished = null;
              } else {
                _tmpDatePublished = _cursor.getString(_cursorIndexOfDatePublished);
              }
              _tmpEntity.setDatePublished(_tmpDatePublished);
              final int _tmpPageCount;
              _tmpPageCount = _cursor.getInt(_cursorIndexOfPageCount);
              _tmpEntity.setPageCount(_tmpPageCount);
              final String _tmpLanguage;
              if (_cursor.isNull(_cursorIndexOfLanguage)) {
                _tmpLanguage = null;
              } else {
                _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
              }
              _tmpEntity.setLanguage(_tmpLanguage);
              final String _tmpImageLink;
              if (_cursor.isNull(_cursorIndexOfImageLink)) {
                _tmpImageLink = null;
              } else {
                _tmpImageLink = _cursor.getString(_cursorIndexOfImageLink);
              }
              _tmpEntity.setImageLink(_tmpImageLink);
              final float _tmpRating;
              _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
              _tmpEntity.setRating(_tmpRating);
              final String _tmpTimeCreated;
              if (_cursor.isNull(_cursorIndexOfTimeCreated)) {
                _tmpTimeCreated = null;
              } else {
                _tmpTimeCreated = _cursor.getString(_cursorIndexOfTimeCreated);
              }
              _tmpEntity.setTimeCreated(_tmpTimeCreated);
              final int _tmpLentStatus;
              _tmpLentStatus = _cursor.getInt(_cursorIndexOfLentStatus);
              _tmpEntity.setLentStatus(_tmpLentStatus);
              final String _tmpLentTo;
              if (_cursor.isNull(_cursorIndexOfLentTo)) {
                _tmpLentTo = null;
              } else {
                _tmpLentTo = _cursor.getString(_cursorIndexOfLentTo);
              }
              _tmpEntity.setLentTo(_tmpLentTo);
              final String _tmpLentToMail;
              if (_cursor.isNull(_cursorIndexOfLentToMail)) {
                _tmpLentToMail = null;
              } else {
                _tmpLentToMail = _cursor.getString(_cursorIndexOfLentToMail);
              }
              _tmpEntity.setLentToMail(_tmpLentToMail);
              final String _tmpLentAtTime;
              if (_cursor.isNull(_cursorIndexOfLentAtTime)) {
                _tmpLentAtTime = null;
              } else {
                _tmpLentAtTime = _cursor.getString(_cursorIndexOfLentAtTime);
              }
              _tmpEntity.setLentAtTime(_tmpLentAtTime);
              final String _tmpReturnDeadline;
              if (_cursor.isNull(_cursorIndexOfReturnDeadline)) {
                _tmpReturnDeadline = null;
              } else {
                _tmpReturnDeadline = _cursor.getString(_cursorIndexOfReturnDeadline);
              }
              _tmpEntity.setReturnDeadline(_tmpReturnDeadline);
              final int _tmpWishlistStatus;
              _tmpWishlistStatus = _cursor.getInt(_cursorIndexOfWishlistStatus);
              _tmpEntity.setWishlistStatus(_tmpWishlistStatus);
              final byte[] _tmpGalleryImage;
              if (_cursor.isNull(_cursorIndexOfGalleryImage)) {
                _tmpGalleryImage = null;
              } else {
                _tmpGalleryImage = _cursor.getBlob(_cursorIndexOfGalleryImage);
              }
              _tmpEntity.setGalleryImage(_tmpGalleryImage);
              final String _tmpLentToPlace;
              if (_cursor.isNull(_cursorIndexOfLentToPlace)) {
                _tmpLentToPlace = null;
              } else {
                _tmpLentToPlace = _cursor.getString(_cursorIndexOfLentToPlace);
              }
              _tmpEntity.setLentToPlace(_tmpLentToPlace);
              final String _tmpIsbn;
              if (_cursor.isNull(_cursorIndexOfIsbn)) {
                _tmpIsbn = null;
              } else {
                _tmpIsbn = _cursor.getString(_cursorIndexOfIsbn);
              }
              _tmpEntity.setIsbn(_tmpIsbn);
              final int _tmpReadState;
              _tmpReadState = _cursor.getInt(_cursorIndexOfReadState);
              _tmpEntity.setReadState(_tmpReadState);
              final String _tmpPrice;
              if (_cursor.isNull(_cursorIndexOfPrice)) {
                _tmpPrice = null;
              } else {
                _tmpPrice = _cursor.getString(_cursorIndexOfPrice);
              }
              _tmpEntity.setPrice(_tmpPrice);
              final String _tmpProductLink;
              if (_cursor.isNull(_cursorIndexOfProductLink)) {
                _tmpProductLink = null;
              } else {
                _tmpProductLink = _cursor.getString(_cursorIndexOfProductLink);
              }
              _tmpEntity.setProductLink(_tmpProductLink);
              final String _tmpBorrowedFrom;
              if (_cursor.isNull(_cursorIndexOfBorrowedFrom)) {
                _tmpBorrowedFrom = null;
              } else {
                _tmpBorrowedFrom = _cursor.getString(_cursorIndexOfBorrowedFrom);
              }
              _tmpEntity.setBorrowedFrom(_tmpBorrowedFrom);
              final String _tmpBorrowedDeadline;
              if (_cursor.isNull(_cursorIndexOfBorrowedDeadline)) {
                _tmpBorrowedDeadline = null;
              } else {
                _tmpBorrowedDeadline = _cursor.getString(_cursorIndexOfBorrowedDeadline);
              }
              _tmpEntity.setBorrowedDeadline(_tmpBorrowedDeadline);
              final String _tmpSource;
              if (_cursor.isNull(_cursorIndexOfSource)) {
                _tmpSource = null;
              } else {
                _tmpSource = _cursor.getString(_cursorIndexOfSource);
              }
              _tmpEntity.setSource(_tmpSource);
              final int _tmpEmailReminderActive;
              _tmpEmailReminderActive = _cursor.getInt(_cursorIndexOfEmailReminderActive);
              _tmpEntity.setEmailReminderActive(_tmpEmailReminderActive);
              final String _tmpNotes;
              if (_cursor.isNull(_cursorIndexOfNotes)) {
                _tmpNotes = null;
              } else {
                _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
              }
              _tmpEntity.notes = _tmpNotes;
            }
            // The empty-list fallback keeps the authors of every Book non-null.
            ArrayList<Author> _tmpAuthorsCollection_1 = _collectionAuthors.get(_cursor.getLong(_cursorIndexOfBookId));
            if (_tmpAuthorsCollection_1 == null) {
              _tmpAuthorsCollection_1 = new ArrayList<Author>();
            }
            final Book _item = new Book();
            _item.setEntity(_tmpEntity);
            _item.setAuthors(_tmpAuthorsCollection_1);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // When the Callable is garbage collected, its pooled query object goes back to Room's
        // pool; until then every rerun reuses it.
        _statement.release();
      }
    });
  }

  // Observes every book, wishlist or not, each with its authors.
  @Override
  public LiveData<List<Book>> getAllBooksWithAuthors() {
    final String _sql = "SELECT * FROM books;";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // true sends the Callable to Room's transaction executor; together with the transaction opened
    // below, the book query and the author queries read the same committed data.
    return __db.getInvalidationTracker().createLiveData(new String[]{"BookAuthorCrossRef","bl_authors","books"}, true, new Callable<List<Book>>() {
      @Override
      public List<Book> call() throws Exception {
        // Begun before the first query so that a write landing between the books query and the
        // author query cannot pair books with a different set of links.
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "BookID");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "Title");
            final int _cursorIndexOfShelf = CursorUtil.getColumnIndexOrThrow(_cursor, "Shelf");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "Description");
            final int _cursorIndexOfGenre = CursorUtil.getColumnIndexOrThrow(_cursor, "Genre");
            final int _cursorIndexOfDatePublished = CursorUtil.getColumnIndexOrThrow(_cursor, "DatePublished");
            final int _cursorIndexOfPageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "PageCount");
            final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "Language");
            final int _cursorIndexOfImageLink = CursorUtil.getColumnIndexOrThrow(_cursor, "ImageLink");
            final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "Rating");
            final int _cursorIndexOfTimeCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "TimeCreated");
            final int _cursorIndexOfLentStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "LentStatus");
            final int _cursorIndexOfLentTo = CursorUtil.getColumnIndexOrThrow(_cursor, "LentTo");
            final int _cursorIndexOfLentToMail = CursorUtil.getColumnIndexOrThrow(_cursor, "LentToMail");
            final int _cursorIndexOfLentAtTime = CursorUtil.getColumnIndexOrThrow(_cursor, "LentAtTime");
            final int _cursorIndexOfReturnDeadline = CursorUtil.getColumnIndexOrThrow(_cursor, "ReturnDeadline");
            final int _cursorIndexOfWishlistStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "WishlistStatus");
            final int _cursorIndexOfGalleryImage = CursorUtil.getColumnIndexOrThrow(_cursor, "GalleryImage");
            final int _cursorIndexOfLentToPlace = CursorUtil.getColumnIndexOrThrow(_cursor, "LentToPlace");
            final int _cursorIndexOfIsbn = CursorUtil.getColumnIndexOrThrow(_cursor, "Isbn");
            final int _cursorIndexOfReadState = CursorUtil.getColumnIndexOrThrow(_cursor, "ReadState");
            final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "Price");
            final int _cursorIndexOfProductLink = CursorUtil.getColumnIndexOrThrow(_cursor, "ProductLink");
            final int _cursorIndexOfBorrowedFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "BorrowedFrom");
            final int _cursorIndexOfBorrowedDeadline = CursorUtil.getColumnIndexOrThrow(_cursor, "BorrowedDeadline");
            final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "Source");
            final int _cursorIndexOfEmailReminderActive = CursorUtil.getColumnIndexOrThrow(_cursor, "EmailReminderActive");
            final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "Notes");
            final LongSparseArray<ArrayList<Author>> _collectionAuthors = new LongSparseArray<ArrayList<Author>>();
            while (_cursor.moveToNext()) {
              final long _tmpKey = _cursor.getLong(_cursorIndexOfBookId);
              ArrayList<Author> _tmpAuthorsCollection = _collectionAuthors.get(_tmpKey);
              if (_tmpAuthorsCollection == null) {
                _tmpAuthorsCollection = new ArrayList<Author>();
                _collectionAuthors.put(_tmpKey, _tmpAuthorsCollection);
              }
            }
            _cursor.moveToPosition(-1);
            // Fills every book's author list, in batches of at most the bind-parameter limit,
            // before any Book is built.
            __fetchRelationshipbl_authorsAsappBooklibraryDaoAuthor(_collectionAuthors);
            final List<Book> _result = new ArrayList<Book>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final BookEntity _tmpEntity;
              if (_cursor.isNull(_cursorIndexOfBookId) && _cursor.isNull(_cursorIndexOfTitle) && _cursor.isNull(_cursorIndexOfShelf) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfGenre) && _cursor.isNull(_cursorIndexOfDatePublished) && _cursor.isNull(_cursorIndexOfPageCount) && _cursor.isNull(_cursorIndexOfLanguage) && _cursor.isNull(_cursorIndexOfImageLink) && _cursor.isNull(_cursorIndexOfRating) && _cursor.isNull(_cursorIndexOfTimeCreated) && _cursor.isNull(_cursorIndexOfLentStatus) && _cursor.isNull(_cursorIndexOfLentTo) && _cursor.isNull(_cursorIndexOfLentToMail) && _cursor.isNull(_cursorIndexOfLentAtTime) && _cursor.isNull(_cursorIndexOfReturnDeadline) && _cursor.isNull(_cursorIndexOfWishlistStatus) && _cursor.isNull(_cursorIndexOfGalleryImage) && _cursor.isNull(_cursorIndexOfLentToPlace) && _cursor.isNull(_cursorIndexOfIsbn) && _cursor.isNull(_cursorIndexOfReadState) && _cursor.isNull(_cursorIndexOfPrice) && _cursor.isNull(_cursorIndexOfProductLink) && _cursor.isNull(_cursorIndexOfBorrowedFrom) && _cursor.isNull(_cursorIndexOfBorrowedDeadline) && _cursor.isNull(_cursorIndexOfSource) && _cursor.isNull(_cursorIndexOfEmailReminderActive) && _cursor.isNull(_cursorIndexOfNotes)) {
                _tmpEntity = null;
              } else {
                _tmpEntity = new BookEntity();
                final long _tmpBookId;
                _tmpBookId = _cursor.getLong(_cursorIndexOfBookId);
                _tmpEntity.setBookId(_tmpBookId);
                final String _tmpTitle;
                if (_cursor.isNull(_cursorIndexOfTitle)) {
                  _tmpTitle = null;
                } else {
                  _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                }
                _tmpEntity.setTitle(_tmpTitle);
                final int _tmpShelf;
                _tmpShelf = _cursor.getInt(_cursorIndexOfShelf);
                _tmpEntity.setShelf(_tmpShelf);
                final String _tmpDescription;
                if (_cursor.isNull(_cursorIndexOfDescription)) {
                  _tmpDescription = null;
                } else {
                  _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
                }
                _tmpEntity.setDescription(_tmpDescription);
                final String _tmpGenre;
                if (_cursor.isNull(_cursorIndexOfGenre)) {
                  _tmpGenre = null;
                } else {
                  _tmpGenre = _cursor.getString(_cursorIndexOfGenre);
                }
                _tmpEntity.setGenre(_tmpGenre);
                final String _tmpDatePublished;
                if (_cursor.isNull(_cursorIndexOfDatePublished)) {
                  _tmpDatePublished = null;
                } else {
                  _tmpDatePublished = _cursor.getString(_cursorIndexOfDatePublished);
                }
                _tmpEntity.setDatePublished(_tmpDatePublished);
                final int _tmpPageCount;
                _tmpPageCount = _cursor.getInt(_cursorIndexOfPageCount);
                _tmpEntity.setPageCount(_tmpPageCount);
                final String _tmpLanguage;
                if (_cursor.isNull(_cursorIndexOfLanguage)) {
                  _tmpLanguage = null;
                } else {
                  _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
                }
                _tmpEntity.setLanguage(_tmpLanguage);
                final String _tmpImageLink;
                if (_cursor.isNull(_cursorIndexOfImageLink)) {
                  _tmpImageLink = null;
                } else {
                  _tmpImageLink = _cursor.getString(_cursorIndexOfImageLink);
                }
                _tmpEntity.setImageLink(_tmpImageLink);
                final float _tmpRating;
                _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
                _tmpEntity.setRating(_tmpRating);
                final String _tmpTimeCreated;
                if (_cursor.isNull(_cursorIndexOfTimeCreated)) {
                  _tmpTimeCreated = null;
                } else {
                  _tmpTimeCreated = _cursor.getString(_cursorIndexOfTimeCreated);
                }
                _tmpEntity.setTimeCreated(_tmpTimeCreated);
                final int _tmpLentStatus;
                _tmpLentStatus = _cursor.getInt(_cursorIndexOfLentStatus);
                _tmpEntity.setLentStatus(_tmpLentStatus);
                final String _tmpLentTo;
                if (_cursor.isNull(_cursorIndexOfLentTo)) {
                  _tmpLentTo = null;
                } else {
                  _tmpLentTo = _cursor.getString(_cursorIndexOfLentTo);
                }
                _tmpEntity.setLentTo(_tmpLentTo);
                final String _tmpLentToMail;
                if (_cursor.isNull(_cursorIndexOfLentToMail)) {
                  _tmpLentToMail = null;
                } else {
                  _tmpLentToMail = _cursor.getString(_cursorIndexOfLentToMail);
                }
                _tmpEntity.setLentToMail(_tmpLentToMail);
                final String _tmpLentAtTime;
                if (_cursor.isNull(_cursorIndexOfLentAtTime)) {
                  _tmpLentAtTime = null;
                } else {
                  _tmpLentAtTime = _cursor.getString(_cursorIndexOfLentAtTime);
                }
                _tmpEntity.setLentAtTime(_tmpLentAtTime);
                final String _tmpReturnDeadline;
                if (_cursor.isNull(_cursorIndexOfReturnDeadline)) {
                  _tmpReturnDeadline = null;
                } else {
                  _tmpReturnDeadline = _cursor.getString(_cursorIndexOfReturnDeadline);
                }
                _tmpEntity.setReturnDeadline(_tmpReturnDeadline);
                final int _tmpWishlistStatus;
                _tmpWishlistStatus = _cursor.getInt(_cursorIndexOfWishlistStatus);
                _tmpEntity.setWishlistStatus(_tmpWishlistStatus);
                final byte[] _tmpGalleryImage;
                if (_cursor.isNull(_cursorIndexOfGalleryImage)) {
                  _tmpGalleryImage = null;
                } else {
                  _tmpGalleryImage = _cursor.getBlob(_cursorIndexOfGalleryImage);
                }
                _tmpEntity.setGalleryImage(_tmpGalleryImage);
                final String _tmpLentToPlace;
                if (_cursor.isNull(_cursorIndexOfLentToPlace)) {
                  _tmpLentToPlace = null;
                } else {
                  _tmpLentToPlace = _cursor.getString(_cursorIndexOfLentToPlace);
                }
                _tmpEntity.setLentToPlace(_tmpLentToPlace);
                final String _tmpIsbn;
                if (_cursor.isNull(_cursorIndexOfIsbn)) {
                  _tmpIsbn = null;
                } else {
                  _tmpIsbn = _cursor.getString(_cursorIndexOfIsbn);
                }
                _tmpEntity.setIsbn(_tmpIsbn);
                final int _tmpReadState;
                _tmpReadState = _cursor.getInt(_cursorIndexOfReadState);
                _tmpEntity.setReadState(_tmpReadState);
                final String _tmpPrice;
                if (_cursor.isNull(_cursorIndexOfPrice)) {
                  _tmpPrice = null;
                } else {
                  _tmpPrice = _cursor.getString(_cursorIndexOfPrice);
                }
                _tmpEntity.setPrice(_tmpPrice);
                final String _tmpProductLink;
                if (_cursor.isNull(_cursorIndexOfProductLink)) {
                  _tmpProductLink = null;
                } else {
                  _tmpProductLink = _cursor.getString(_cursorIndexOfProductLink);
                }
                _tmpEntity.setProductLink(_tmpProductLink);
                final String _tmpBorrowedFrom;
                if (_cursor.isNull(_cursorIndexOfBorrowedFrom)) {
                  _tmpBorrowedFrom = null;
                } else {
                  _tmpBorrowedFrom = _cursor.getString(_cursorIndexOfBorrowedFrom);
                }
                _tmpEntity.setBorrowedFrom(_tmpBorrowedFrom);
                final String _tmpBorrowedDeadline;
                if (_cursor.isNull(_cursorIndexOfBorrowedDeadline)) {
                  _tmpBorrowedDeadline = null;
                } else {
                  _tmpBorrowedDeadline = _cursor.getString(_cursorIndexOfBorrowedDeadline);
                }
                _tmpEntity.setBorrowedDeadline(_tmpBorrowedDeadline);
                final String _tmpSource;
                if (_cursor.isNull(_cursorIndexOfSource)) {
                  _tmpSource = null;
                } else {
                  _tmpSource = _cursor.getString(_cursorIndexOfSource);
                }
                _tmpEntity.setSource(_tmpSource);
                final int _tmpEmailReminderActive;
                _tmpEmailReminderActive = _cursor.getInt(_cursorIndexOfEmailReminderActive);
                _tmpEntity.setEmailReminderActive(_tmpEmailReminderActive);
                final String _tmpNotes;
                if (_cursor.isNull(_cursorIndexOfNotes)) {
                  _tmpNotes = null;
                } else {
                  _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
                }
                _tmpEntity.notes = _tmpNotes;
              }
              ArrayList<Author> _tmpAuthorsCollection_1 = _collectionAuthors.get(_cursor.getLong(_cursorIndexOfBookId));
              if (_tmpAuthorsCollection_1 == null) {
                _tmpAuthorsCollection_1 = new ArrayList<Author>();
              }
              final Book _item = new Book();
              _item.setEntity(_tmpEntity);
              _item.setAuthors(_tmpAuthorsCollection_1);
              _result.add(_item);
            }
            // The transaction only reads, so marking it successful changes no data; it lets
            // endTransaction finish as a commit rather than a rollback.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          // Runs whether the read succeeded or threw, so the transaction never stays open on the
          // executor thread.
          __db.endTransaction();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Observes the books whose WishlistStatus is 0, with their authors. A book with any other status
  // appears neither here nor in getWishlistBooks, only in the all-books observers.
  @Override
  public LiveData<List<Book>> observeLibraryBooks() {
    final String _sql = "SELECT * FROM books where WishlistStatus = 0;";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Same tables and transaction setup as getAllBooksWithAuthors; only the WHERE clause differs.
    return __db.getInvalidationTracker().createLiveData(new String[]{"BookAuthorCrossRef","bl_authors","books"}, true, new Callable<List<Book>>() {
      @Override
      public List<Book> call() throws Exception {
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "BookID");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "Title");
            final int _cursorIndexOfShelf = CursorUtil.getColumnIndexOrThrow(_cursor, "Shelf");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "Description");
            final int _cursorIndexOfGenre = CursorUtil.getColumnIndexOrThrow(_cursor, "Genre");
            final int _cursorIndexOfDatePublished = CursorUtil.getColumnIndexOrThrow(_cursor, "DatePublished");
            final int _cursorIndexOfPageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "PageCount");
            final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "Language");
            final int _cursorIndexOfImageLink = CursorUtil.getColumnIndexOrThrow(_cursor, "ImageLink");
            final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "Rating");
            final int _cursorIndexOfTimeCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "TimeCreated");
            final int _cursorIndexOfLentStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "LentStatus");
            final int _cursorIndexOfLentTo = CursorUtil.getColumnIndexOrThrow(_cursor, "LentTo");
            final int _cursorIndexOfLentToMail = CursorUtil.getColumnIndexOrThrow(_cursor, "LentToMail");
            final int _cursorIndexOfLentAtTime = CursorUtil.getColumnIndexOrThrow(_cursor, "LentAtTime");
            final int _cursorIndexOfReturnDeadline = CursorUtil.getColumnIndexOrThrow(_cursor, "ReturnDeadline");
            final int _cursorIndexOfWishlistStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "WishlistStatus");
            final int _cursorIndexOfGalleryImage = CursorUtil.getColumnIndexOrThrow(_cursor, "GalleryImage");
            final int _cursorIndexOfLentToPlace = CursorUtil.getColumnIndexOrThrow(_cursor, "LentToPlace");
            final int _cursorIndexOfIsbn = CursorUtil.getColumnIndexOrThrow(_cursor, "Isbn");
            final int _cursorIndexOfReadState = CursorUtil.getColumnIndexOrThrow(_cursor, "ReadState");
            final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "Price");
            final int _cursorIndexOfProductLink = CursorUtil.getColumnIndexOrThrow(_cursor, "ProductLink");
            final int _cursorIndexOfBorrowedFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "BorrowedFrom");
            final int _cursorIndexOfBorrowedDeadline = CursorUtil.getColumnIndexOrThrow(_cursor, "BorrowedDeadline");
            final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "Source");
            final int _cursorIndexOfEmailReminderActive = CursorUtil.getColumnIndexOrThrow(_cursor, "EmailReminderActive");
            final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "Notes");
            final LongSparseArray<ArrayList<Author>> _collectionAuthors = new LongSparseArray<ArrayList<Author>>();
            while (_cursor.moveToNext()) {
              final long _tmpKey = _cursor.getLong(_cursorIndexOfBookId);
              ArrayList<Author> _tmpAuthorsCollection = _collectionAuthors.get(_tmpKey);
              if (_tmpAuthorsCollection == null) {
                _tmpAuthorsCollection = new ArrayList<Author>();
                _collectionAuthors.put(_tmpKey, _tmpAuthorsCollection);
              }
            }
            _cursor.moveToPosition(-1);
            // The authors of all library books are fetched before the rows are turned into Book
            // objects.
            __fetchRelationshipbl_authorsAsappBooklibraryDaoAuthor(_collectionAuthors);
            final List<Book> _result = new ArrayList<Book>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final BookEntity _tmpEntity;
              if (_cursor.isNull(_cursorIndexOfBookId) && _cursor.isNull(_cursorIndexOfTitle) && _cursor.isNull(_cursorIndexOfShelf) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfGenre) && _cursor.isNull(_cursorIndexOfDatePublished) && _cursor.isNull(_cursorIndexOfPageCount) && _cursor.isNull(_cursorIndexOfLanguage) && _cursor.isNull(_cursorIndexOfImageLink) && _cursor.isNull(_cursorIndexOfRating) && _cursor.isNull(_cursorIndexOfTimeCreated) && _cursor.isNull(_cursorIndexOfLentStatus) && _cursor.isNull(_cursorIndexOfLentTo) && _cursor.isNull(_cursorIndexOfLentToMail) && _cursor.isNull(_cursorIndexOfLentAtTime) && _cursor.isNull(_cursorIndexOfReturnDeadline) && _cursor.isNull(_cursorIndexOfWishlistStatus) && _cursor.isNull(_cursorIndexOfGalleryImage) && _cursor.isNull(_cursorIndexOfLentToPlace) && _cursor.isNull(_cursorIndexOfIsbn) && _cursor.isNull(_cursorIndexOfReadState) && _cursor.isNull(_cursorIndexOfPrice) && _cursor.isNull(_cursorIndexOfProductLink) && _cursor.isNull(_cursorIndexOfBorrowedFrom) && _cursor.isNull(_cursorIndexOfBorrowedDeadline) && _cursor.isNull(_cursorIndexOfSource) && _cursor.isNull(_cursorIndexOfEmailReminderActive) && _cursor.isNull(_cursorIndexOfNotes)) {
                _tmpEntity = null;
              } else {
                _tmpEntity = new BookEntity();
                final long _tmpBookId;
                _tmpBookId = _cursor.getLong(_cursorIndexOfBookId);
                _tmpEntity.setBookId(_tmpBookId);
                final String _tmpTitle;
                if (_cursor.isNull(_cursorIndexOfTitle)) {
                  _tmpTitle = null;
                } else {
                  _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                }
                _tmpEntity.setTitle(_tmpTitle);
                final int _tmpShelf;
                _tmpShelf = _cursor.getInt(_cursorIndexOfShelf);
                _tmpEntity.setShelf(_tmpShelf);
                final String _tmpDescription;
                if (_cursor.isNull(_cursorIndexOfDescription)) {
                  _tmpDescription = null;
                } else {
                  _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
                }
                _tmpEntity.setDescription(_tmpDescription);
                final String _tmpGenre;
                if (_cursor.isNull(_cursorIndexOfGenre)) {
                  _tmpGenre = null;
                } else {
                  _tmpGenre = _cursor.getString(_cursorIndexOfGenre);
                }
                _tmpEntity.setGenre(_tmpGenre);
                final String _tmpDatePublished;
                if (_cursor.isNull(_cursorIndexOfDatePublished)) {
                  _tmpDatePublished = null;
                } else {
                  _tmpDatePublished = _cursor.getString(_cursorIndexOfDatePublished);
                }
                _tmpEntity.setDatePublished(_tmpDatePublished);
                final int _tmpPageCount;
                _tmpPageCount = _cursor.getInt(_cursorIndexOfPageCount);
                _tmpEntity.setPageCount(_tmpPageCount);
                final String _tmpLanguage;
                if (_cursor.isNull(_cursorIndexOfLanguage)) {
                  _tmpLanguage = null;
                } else {
                  _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
                }
                _tmpEntity.setLanguage(_tmpLanguage);
                final String _tmpImageLink;
                if (_cursor.isNull(_cursorIndexOfImageLink)) {
                  _tmpImageLink = null;
                } else {
                  _tmpImageLink = _cursor.getString(_cursorIndexOfImageLink);
                }
                _tmpEntity.setImageLink(_tmpImageLink);
                final float _tmpRating;
                _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
                _tmpEntity.setRating(_tmpRating);
                final String _tmpTimeCreated;
                if (_cursor.isNull(_cursorIndexOfTimeCreated)) {
                  _tmpTimeCreated = null;
                } else {
                  _tmpTimeCreated = _cursor.getString(_cursorIndexOfTimeCreated);
                }
                _tmpEntity.setTimeCreated(_tmpTimeCreated);
                final int _tmpLentStatus;
                _tmpLentStatus = _cursor.getInt(_cursorIndexOfLentStatus);
                _tmpEntity.setLentStatus(_tmpLentStatus);
                final String _tmpLentTo;
                if (_cursor.isNull(_cursorIndexOfLentTo)) {
                  _tmpLentTo = null;
                } else {
                  _tmpLentTo = _cursor.getString(_cursorIndexOfLentTo);
                }
                _tmpEntity.setLentTo(_tmpLentTo);
                final String _tmpLentToMail;
                if (_cursor.isNull(_cursorIndexOfLentToMail)) {
                  _tmpLentToMail = null;
                } else {
                  _tmpLentToMail = _cursor.getString(_cursorIndexOfLentToMail);
                }
                _tmpEntity.setLentToMail(_tmpLentToMail);
                final String _tmpLentAtTime;
                if (_cursor.isNull(_cursorIndexOfLentAtTime)) {
                  _tmpLentAtTime = null;
                } else {
                  _tmpLentAtTime = _cursor.getString(_cursorIndexOfLentAtTime);
                }
                _tmpEntity.setLentAtTime(_tmpLentAtTime);
                final String _tmpReturnDeadline;
                if (_cursor.isNull(_cursorIndexOfReturnDeadline)) {
                  _tmpReturnDeadline = null;
                } else {
                  _tmpReturnDeadline = _cursor.getString(_cursorIndexOfReturnDeadline);
                }
                _tmpEntity.setReturnDeadline(_tmpReturnDeadline);
                final int _tmpWishlistStatus;
                _tmpWishlistStatus = _cursor.getInt(_cursorIndexOfWishlistStatus);
                _tmpEntity.setWishlistStatus(_tmpWishlistStatus);
                final byte[] _tmpGalleryImage;
                if (_cursor.isNull(_cursorIndexOfGalleryImage)) {
                  _tmpGalleryImage = null;
                } else {
                  _tmpGalleryImage = _cursor.getBlob(_cursorIndexOfGalleryImage);
                }
                _tmpEntity.setGalleryImage(_tmpGalleryImage);
                final String _tmpLentToPlace;
                if (_cursor.isNull(_cursorIndexOfLentToPlace)) {
                  _tmpLentToPlace = null;
                } else {
                  _tmpLentToPlace = _cursor.getString(_cursorIndexOfLentToPlace);
                }
                _tmpEntity.setLentToPlace(_tmpLentToPlace);
                final String _tmpIsbn;
                if (_cursor.isNull(_cursorIndexOfIsbn)) {
                  _tmpIsbn = null;
                } else {
                  _tmpIsbn = _cursor.getString(_cursorIndexOfIsbn);
                }
                _tmpEntity.setIsbn(_tmpIsbn);
                final int _tmpReadState;
                _tmpReadState = _cursor.getInt(_cursorIndexOfReadState);
                _tmpEntity.setReadState(_tmpReadState);
                final String _tmpPrice;
                if (_cursor.isNull(_cursorIndexOfPrice)) {
                  _tmpPrice = null;
                } else {
                  _tmpPrice = _cursor.getString(_cursorIndexOfPrice);
                }
                _tmpEntity.setPrice(_tmpPrice);
                final String _tmpProductLink;
                if (_cursor.isNull(_cursorIndexOfProductLink)) {
                  _tmpProductLink = null;
                } else {
                  _tmpProductLink = _cursor.getString(_cursorIndexOfProductLink);
                }
                _tmpEntity.setProductLink(_tmpProductLink);
                final String _tmpBorrowedFrom;
                if (_cursor.isNull(_cursorIndexOfBorrowedFrom)) {
                  _tmpBorrowedFrom = null;
                } else {
                  _tmpBorrowedFrom = _cursor.getString(_cursorIndexOfBorrowedFrom);
                }
                _tmpEntity.setBorrowedFrom(_tmpBorrowedFrom);
                final String _tmpBorrowedDeadline;
                if (_cursor.isNull(_cursorIndexOfBorrowedDeadline)) {
                  _tmpBorrowedDeadline = null;
                } else {
                  _tmpBorrowedDeadline = _cursor.getString(_cursorIndexOfBorrowedDeadline);
                }
                _tmpEntity.setBorrowedDeadline(_tmpBorrowedDeadline);
                final String _tmpSource;
                if (_cursor.isNull(_cursorIndexOfSource)) {
                  _tmpSource = null;
                } else {
                  _tmpSource = _cursor.getString(_cursorIndexOfSource);
                }
                _tmpEntity.setSource(_tmpSource);
                final int _tmpEmailReminderActive;
                _tmpEmailReminderActive = _cursor.getInt(_cursorIndexOfEmailReminderActive);
                _tmpEntity.setEmailReminderActive(_tmpEmailReminderActive);
                final String _tmpNotes;
                if (_cursor.isNull(_cursorIndexOfNotes)) {
                  _tmpNotes = null;
                } else {
                  _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
                }
                _tmpEntity.notes = _tmpNotes;
              }
              ArrayList<Author> _tmpAuthorsCollection_1 = _collectionAuthors.get(_cursor.getLong(_cursorIndexOfBookId));
              if (_tmpAuthorsCollection_1 == null) {
                _tmpAuthorsCollection_1 = new ArrayList<Author>();
              }
              final Book _item = new Book();
              _item.setEntity(_tmpEntity);
              _item.setAuthors(_tmpAuthorsCollection_1);
              _result.add(_item);
            }
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Runs at once on the calling thread and returns the books whose Isbn equals isbn or whose Title
  // equals title, each with its authors. Matching is plain SQL equality, so a partial title
  // matches nothing.
  @Override
  public List<Book> searchBooks(final String isbn, final String title) {
    final String _sql = "SELECT * FROM books WHERE Isbn = ? OR Title = ?;";
    final int _argCount = 2;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // A null isbn is bound as NULL; Isbn = NULL is never true in SQL, so only the title can match,
    // and with both arguments null the result is empty.
    if (isbn == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, isbn);
    }
    _argIndex = 2;
    if (title == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, title);
    }
    // Checked after binding but before any database access.
    __db.assertNotSuspendingTransaction();
    // true because the author query runs while this cursor is still open.
    final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
    try {
      final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "BookID");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "Title");
      final int _cursorIndexOfShelf = CursorUtil.getColumnIndexOrThrow(_cursor, "Shelf");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "Description");
      final int _cursorIndexOfGenre = CursorUtil.getColumnIndexOrThrow(_cursor, "Genre");
      final int _cursorIndexOfDatePublished = CursorUtil.getColumnIndexOrThrow(_cursor, "DatePublished");
      final int _cursorIndexOfPageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "PageCount");
      final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "Language");
      final int _cursorIndexOfImageLink = CursorUtil.getColumnIndexOrThrow(_cursor, "ImageLink");
      final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "Rating");
      final int _cursorIndexOfTimeCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "TimeCreated");
      final int _cursorIndexOfLentStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "LentStatus");
      final int _cursorIndexOfLentTo = CursorUtil.getColumnIndexOrThrow(_cursor, "LentTo");
      final int _cursorIndexOfLentToMail = CursorUtil.getColumnIndexOrThrow(_cursor, "LentToMail");
      final int _cursorIndexOfLentAtTime = CursorUtil.getColumnIndexOrThrow(_cursor, "LentAtTime");
      final int _cursorIndexOfReturnDeadline = CursorUtil.getColumnIndexOrThrow(_cursor, "ReturnDeadline");
      final int _cursorIndexOfWishlistStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "WishlistStatus");
      final int _cursorIndexOfGalleryImage = CursorUtil.getColumnIndexOrThrow(_cursor, "GalleryImage");
      final int _cursorIndexOfLentToPlace = CursorUtil.getColumnIndexOrThrow(_cursor, "LentToPlace");
      final int _cursorIndexOfIsbn = CursorUtil.getColumnIndexOrThrow(_cursor, "Isbn");
      final int _cursorIndexOfReadState = CursorUtil.getColumnIndexOrThrow(_cursor, "ReadState");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "Price");
      final int _cursorIndexOfProductLink = CursorUtil.getColumnIndexOrThrow(_cursor, "ProductLink");
      final int _cursorIndexOfBorrowedFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "BorrowedFrom");
      final int _cursorIndexOfBorrowedDeadline = CursorUtil.getColumnIndexOrThrow(_cursor, "BorrowedDeadline");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "Source");
      final int _cursorIndexOfEmailReminderActive = CursorUtil.getColumnIndexOrThrow(_cursor, "EmailReminderActive");
      final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "Notes");
      final LongSparseArray<ArrayList<Author>> _collectionAuthors = new LongSparseArray<ArrayList<Author>>();
      while (_cursor.moveToNext()) {
        final long _tmpKey = _cursor.getLong(_cursorIndexOfBookId);
        ArrayList<Author> _tmpAuthorsCollection = _collectionAuthors.get(_tmpKey);
        if (_tmpAuthorsCollection == null) {
          _tmpAuthorsCollection = new ArrayList<Author>();
          _collectionAuthors.put(_tmpKey, _tmpAuthorsCollection);
        }
      }
      _cursor.moveToPosition(-1);
      // Fills the author lists of all matched books before any Book is built.
      __fetchRelationshipbl_authorsAsappBooklibraryDaoAuthor(_collectionAuthors);
      final List<Book> _result = new ArrayList<Book>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final BookEntity _tmpEntity;
        if (_cursor.isNull(_cursorIndexOfBookId) && _cursor.isNull(_cursorIndexOfTitle) && _cursor.isNull(_cursorIndexOfShelf) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfGenre) && _cursor.isNull(_cursorIndexOfDatePublished) && _cursor.isNull(_cursorIndexOfPageCount) && _cursor.isNull(_cursorIndexOfLanguage) && _cursor.isNull(_cursorIndexOfImageLink) && _cursor.isNull(_cursorIndexOfRating) && _cursor.isNull(_cursorIndexOfTimeCreated) && _cursor.isNull(_cursorIndexOfLentStatus) && _cursor.isNull(_cursorIndexOfLentTo) && _cursor.isNull(_cursorIndexOfLentToMail) && _cursor.isNull(_cursorIndexOfLentAtTime) && _cursor.isNull(_cursorIndexOfReturnDeadline) && _cursor.isNull(_cursorIndexOfWishlistStatus) && _cursor.isNull(_cursorIndexOfGalleryImage) && _cursor.isNull(_cursorIndexOfLentToPlace) && _cursor.isNull(_cursorIndexOfIsbn) && _cursor.isNull(_cursorIndexOfReadState) && _cursor.isNull(_cursorIndexOfPrice) && _cursor.isNull(_cursorIndexOfProductLink) && _cursor.isNull(_cursorIndexOfBorrowedFrom) && _cursor.isNull(_cursorIndexOfBorrowedDeadline) && _cursor.isNull(_cursorIndexOfSource) && _cursor.isNull(_cursorIndexOfEmailReminderActive) && _cursor.isNull(_cursorIndexOfNotes)) {
          _tmpEntity = null;
        } else {
          _tmpEntity = new BookEntity();
          final long _tmpBookId;
          _tmpBookId = _cursor.getLong(_cursorIndexOfBookId);
          _tmpEntity.setBookId(_tmpBookId);
          final String _tmpTitle;
          if (_cursor.isNull(_cursorIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
          }
          _tmpEntity.setTitle(_tmpTitle);
          final int _tmpShelf;
          _tmpShelf = _cursor.getInt(_cursorIndexOfShelf);
          _tmpEntity.setShelf(_tmpShelf);
          final String _tmpDescription;
          if (_cursor.isNull(_cursorIndexOfDescription)) {
            _tmpDescription = null;
          } else {
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
          }
          _tmpEntity.setDescription(_tmpDescription);
          final String _tmpGenre;
          if (_cursor.isNull(_cursorIndexOfGenre)) {
            _tmpGenre = null;
          } else {
            _tmpGenre = _cursor.getString(_cursorIndexOfGenre);
          }
          _tmpEntity.setGenre(_tmpGenre);
          final String _tmpDatePublished;
          if (_cursor.isNull(_cursorIndexOfDatePublished)) {
            _tmpDatePublished = null;
          } else {
            _tmpDatePublished = _cursor.getString(_cursorIndexOfDatePublished);
          }
          _tmpEntity.setDatePublished(_tmpDatePublished);
          final int _tmpPageCount;
          _tmpPageCount = _cursor.getInt(_cursorIndexOfPageCount);
          _tmpEntity.setPageCount(_tmpPageCount);
          final String _tmpLanguage;
          if (_cursor.isNull(_cursorIndexOfLanguage)) {
            _tmpLanguage = null;
          } else {
            _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
          }
          _tmpEntity.setLanguage(_tmpLanguage);
          final String _tmpImageLink;
          if (_cursor.isNull(_cursorIndexOfImageLink)) {
            _tmpImageLink = null;
          } else {
            _tmpImageLink = _cursor.getString(_cursorIndexOfImageLink);
          }
          _tmpEntity.setImageLink(_tmpImageLink);
          final float _tmpRating;
          _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
          _tmpEntity.setRating(_tmpRating);
          final String _tmpTimeCreated;
          if (_cursor.isNull(_cursorIndexOfTimeCreated)) {
            _tmpTimeCreated = null;
          } else {
            _tmpTimeCreated = _cursor.getString(_cursorIndexOfTimeCreated);
          }
          _tmpEntity.setTimeCreated(_tmpTimeCreated);
          final int _tmpLentStatus;
          _tmpLentStatus = _cursor.getInt(_cursorIndexOfLentStatus);
          _tmpEntity.setLentStatus(_tmpLentStatus);
          final String _tmpLentTo;
          if (_cursor.isNull(_cursorIndexOfLentTo)) {
            _tmpLentTo = null;
          } else {
            _tmpLentTo = _cursor.getString(_cursorIndexOfLentTo);
          }
          _tmpEntity.setLentTo(_tmpLentTo);
          final String _tmpLentToMail;
          if (_cursor.isNull(_cursorIndexOfLentToMail)) {
            _tmpLentToMail = null;
          } else {
            _tmpLentToMail = _cursor.getString(_cursorIndexOfLentToMail);
          }
          _tmpEntity.setLentToMail(_tmpLentToMail);
          final String _tmpLentAtTime;
          if (_cursor.isNull(_cursorIndexOfLentAtTime)) {
            _tmpLentAtTime = null;
          } else {
            _tmpLentAtTime = _cursor.getString(_cursorIndexOfLentAtTime);
          }
          _tmpEntity.setLentAtTime(_tmpLentAtTime);
          final String _tmpReturnDeadline;
          if (_cursor.isNull(_cursorIndexOfReturnDeadline)) {
            _tmpReturnDeadline = null;
          } else {
            _tmpReturnDeadline = _cursor.getString(_cursorIndexOfReturnDeadline);
          }
          _tmpEntity.setReturnDeadline(_tmpReturnDeadline);
          final int _tmpWishlistStatus;
          _tmpWishlistStatus = _cursor.getInt(_cursorIndexOfWishlistStatus);
          _tmpEntity.setWishlistStatus(_tmpWishlistStatus);
          final byte[] _tmpGalleryImage;
          if (_cursor.isNull(_cursorIndexOfGalleryImage)) {
            _tmpGalleryImage = null;
          } else {
            _tmpGalleryImage = _cursor.getBlob(_cursorIndexOfGalleryImage);
          }
          _tmpEntity.setGalleryImage(_tmpGalleryImage);
          final String _tmpLentToPlace;
          if (_cursor.isNull(_cursorIndexOfLentToPlace)) {
            _tmpLentToPlace = null;
          } else {
            _tmpLentToPlace = _cursor.getString(_cursorIndexOfLentToPlace);
          }
          _tmpEntity.setLentToPlace(_tmpLentToPlace);
          final String _tmpIsbn;
          if (_cursor.isNull(_cursorIndexOfIsbn)) {
            _tmpIsbn = null;
          } else {
            _tmpIsbn = _cursor.getString(_cursorIndexOfIsbn);
          }
          _tmpEntity.setIsbn(_tmpIsbn);
          final int _tmpReadState;
          _tmpReadState = _cursor.getInt(_cursorIndexOfReadState);
          _tmpEntity.setReadState(_tmpReadState);
          final String _tmpPrice;
          if (_cursor.isNull(_cursorIndexOfPrice)) {
            _tmpPrice = null;
          } else {
            _tmpPrice = _cursor.getString(_cursorIndexOfPrice);
          }
          _tmpEntity.setPrice(_tmpPrice);
          final String _tmpProductLink;
          if (_cursor.isNull(_cursorIndexOfProductLink)) {
            _tmpProductLink = null;
          } else {
            _tmpProductLink = _cursor.getString(_cursorIndexOfProductLink);
          }
          _tmpEntity.setProductLink(_tmpProductLink);
          final String _tmpBorrowedFrom;
          if (_cursor.isNull(_cursorIndexOfBorrowedFrom)) {
            _tmpBorrowedFrom = null;
          } else {
            _tmpBorrowedFrom = _cursor.getString(_cursorIndexOfBorrowedFrom);
          }
          _tmpEntity.setBorrowedFrom(_tmpBorrowedFrom);
          final String _tmpBorrowedDeadline;
          if (_cursor.isNull(_cursorIndexOfBorrowedDeadline)) {
            _tmpBorrowedDeadline = null;
          } else {
            _tmpBorrowedDeadline = _cursor.getString(_cursorIndexOfBorrowedDeadline);
          }
          _tmpEntity.setBorrowedDeadline(_tmpBorrowedDeadline);
          final String _tmpSource;
          if (_cursor.isNull(_cursorIndexOfSource)) {
            _tmpSource = null;
          } else {
            _tmpSource = _cursor.getString(_cursorIndexOfSource);
          }
          _tmpEntity.setSource(_tmpSource);
          final int _tmpEmailReminderActive;
          _tmpEmailReminderActive = _cursor.getInt(_cursorIndexOfEmailReminderActive);
          _tmpEntity.setEmailReminderActive(_tmpEmailReminderActive);
          final String _tmpNotes;
          if (_cursor.isNull(_cursorIndexOfNotes)) {
            _tmpNotes = null;
          } else {
            _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
          }
          _tmpEntity.notes = _tmpNotes;
        }
        ArrayList<Author> _tmpAuthorsCollection_1 = _collectionAuthors.get(_cursor.getLong(_cursorIndexOfBookId));
        if (_tmpAuthorsCollection_1 == null) {
          _tmpAuthorsCollection_1 = new ArrayList<Author>();
        }
        final Book _item = new Book();
        _item.setEntity(_tmpEntity);
        _item.setAuthors(_tmpAuthorsCollection_1);
        _result.add(_item);
      }
      // An empty list, not null, when nothing matches.
      return _result;
    } finally {
      _cursor.close();
      // Unlike the LiveData queries, the pooled query is released right after use, since it is
      // never rerun.
      _statement.release();
    }
  }

  // Runs the interface's default insertBookWithAuthors inside one transaction, so the book, its
  // authors and its links commit together or not at all.
  @Override
  public void insertBookWithAuthors(final Book book) {
    __db.beginTransaction();
    try {
      // Transactions begun by any DAO method the default implementation calls nest inside this
      // one, so their writes commit only when this outer transaction ends successfully.
      BookDao.super.insertBookWithAuthors(book);
      __db.setTransactionSuccessful();
    } finally {
      // If the default method throws, setTransactionSuccessful is skipped and endTransaction rolls
      // back every write made inside.
      __db.endTransaction();
    }
  }

  // Runs the default updateBookWithAuthors inside one transaction, so its writes commit together
  // or are all rolled back.
  @Override
  public void updateBookWithAuthors(final Book book) {
    __db.beginTransaction();
    try {
      BookDao.super.updateBookWithAuthors(book);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // As in insertBookWithAuthors: the book, its links and its unused authors go in one commit.
  @Override
  public void deleteBookWithAuthors(final Book book) {
    __db.beginTransaction();
    try {
      BookDao.super.deleteBookWithAuthors(book);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Delegates to the interface's default saveBook without opening a transaction of its own, unlike
  // the three WithAuthors methods above.
  @Override
  public void saveBook(final Book book) {
    BookDao.super.saveBook(book);
  }

  // Runs a caller-built query and returns the first column of its first row as an int, or 0 when
  // the query yields no rows. For SELECT COUNT(*) FROM books over 12 books it returns 12.
  @Override
  public int executeIntQuery(final SupportSQLiteQuery query) {
    __db.assertNotSuspendingTransaction();
    // false: no copy is needed, as only one cell is read and no other query runs meanwhile.
    final Cursor _cursor = DBUtil.query(__db, query, false, null);
    try {
      final int _result;
      // moveToFirst is false on an empty result, which yields 0; columns after the first and rows
      // after the first are ignored.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  // Observes all shelves as LabelItems, rerun on any change to the shelves table.
  @Override
  public LiveData<List<LabelItem>> getAllShelves() {
    final String _sql = "SELECT * FROM shelves;";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"shelves"}, false, new Callable<List<LabelItem>>() {
      @Override
      public List<LabelItem> call() throws Exception {
        // false: no copy is needed, since no other query runs while this cursor is read.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfShelfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ShelfID");
          final int _cursorIndexOfShelfName = CursorUtil.getColumnIndexOrThrow(_cursor, "ShelfName");
          final List<LabelItem> _result = new ArrayList<LabelItem>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LabelItem _item;
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfShelfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfShelfName);
            }
            _item = new LabelItem(_tmpName);
            // The shelf id is set after construction because the constructor
            // takes only the name.
            _item.id = _cursor.getInt(_cursorIndexOfShelfId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Observes, for library books (WishlistStatus 0), each linked author name with its book count,
  // plus one row with an empty name that counts library books without links.
  @Override
  public LiveData<List<AuthorItem>> getAuthorItems() {
    // The inner SELECT counts link rows per name among library books; the UNION adds one row
    // counting library books with no link row; the outer GROUP BY sums per name. Library books A
    // linked to X and Y, B linked to X, and C with no links give X 2, Y 1 and the empty name 1.
    // COUNT(*) without GROUP BY yields one row even over no books, so the empty-name row appears
    // even with a count of 0.
    final String _sql = "SELECT Name, SUM(count) as count FROM (SELECT Name, COUNT(Name) AS count FROM BookAuthorCrossRef WHERE BookID IN (SELECT BookID FROM books WHERE WishlistStatus = 0) GROUP BY Name UNION SELECT '', COUNT(*) FROM books WHERE WishlistStatus = 0 AND books.BookID NOT IN (SELECT BookID FROM BookAuthorCrossRef)) group by Name";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Only BookAuthorCrossRef and books are read, so a change to bl_authors alone does not rerun
    // this query.
    return __db.getInvalidationTracker().createLiveData(new String[]{"BookAuthorCrossRef","books"}, false, new Callable<List<AuthorItem>>() {
      @Override
      public List<AuthorItem> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "Name");
          final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
          final List<AuthorItem> _result = new ArrayList<AuthorItem>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final int _tmpCount;
            _tmpCount = _cursor.getInt(_cursorIndexOfCount);
            // The count read here is the summed value from the outer GROUP BY, taken with getInt.
            final AuthorItem _item = new AuthorItem(_tmpName, _tmpCount);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Observes the distinct names in bl_authors, which include authors no book links to until
  // deleteUnusedAuthors removes them.
  @Override
  public LiveData<List<String>> getAuthorNames() {
    final String _sql = "SELECT DISTINCT Name FROM bl_authors";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"bl_authors"}, false, new Callable<List<String>>() {
      @Override
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _item;
            // The single selected column is read by position 0; a NULL name becomes a null list
            // entry.
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getString(0);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Observes bare BookEntity rows for every book, without authors.
  @Override
  public LiveData<List<BookEntity>> getAllBooks() {
    final String _sql = "SELECT * FROM books;";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Only books is listed, as no other table is read.
    return __db.getInvalidationTracker().createLiveData(new String[]{"books"}, false, new Callable<List<BookEntity>>() {
      @Override
      public List<BookEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "BookID");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "Title");
          final int _cursorIndexOfShelf = CursorUtil.getColumnIndexOrThrow(_cursor, "Shelf");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "Description");
          final int _cursorIndexOfGenre = CursorUtil.getColumnIndexOrThrow(_cursor, "Genre");
          final int _cursorIndexOfDatePublished = CursorUtil.getColumnIndexOrThrow(_cursor, "DatePublished");
          final int _cursorIndexOfPageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "PageCount");
          final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "Language");
          final int _cursorIndexOfImageLink = CursorUtil.getColumnIndexOrThrow(_cursor, "ImageLink");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "Rating");
          final int _cursorIndexOfTimeCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "TimeCreated");
          final int _cursorIndexOfLentStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "LentStatus");
          final int _cursorIndexOfLentTo = CursorUtil.getColumnIndexOrThrow(_cursor, "LentTo");
          final int _cursorIndexOfLentToMail = CursorUtil.getColumnIndexOrThrow(_cursor, "LentToMail");
          final int _cursorIndexOfLentAtTime = CursorUtil.getColumnIndexOrThrow(_cursor, "LentAtTime");
          final int _cursorIndexOfReturnDeadline = CursorUtil.getColumnIndexOrThrow(_cursor, "ReturnDeadline");
          final int _cursorIndexOfWishlistStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "WishlistStatus");
          final int _cursorIndexOfGalleryImage = CursorUtil.getColumnIndexOrThrow(_cursor, "GalleryImage");
          final int _cursorIndexOfLentToPlace = CursorUtil.getColumnIndexOrThrow(_cursor, "LentToPlace");
          final int _cursorIndexOfIsbn = CursorUtil.getColumnIndexOrThrow(_cursor, "Isbn");
          final int _cursorIndexOfReadState = CursorUtil.getColumnIndexOrThrow(_cursor, "ReadState");
          final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "Price");
          final int _cursorIndexOfProductLink = CursorUtil.getColumnIndexOrThrow(_cursor, "ProductLink");
          final int _cursorIndexOfBorrowedFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "BorrowedFrom");
          final int _cursorIndexOfBorrowedDeadline = CursorUtil.getColumnIndexOrThrow(_cursor, "BorrowedDeadline");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "Source");
          final int _cursorIndexOfEmailReminderActive = CursorUtil.getColumnIndexOrThrow(_cursor, "EmailReminderActive");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "Notes");
          final List<BookEntity> _result = new ArrayList<BookEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final BookEntity _item;
            // Each row becomes a BookEntity with no all-NULL check, unlike the relation readers
            // above.
            _item = new BookEntity();
            final long _tmpBookId;
            _tmpBookId = _cursor.getLong(_cursorIndexOfBookId);
            _item.setBookId(_tmpBookId);
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            _item.setTitle(_tmpTitle);
            final int _tmpShelf;
            _tmpShelf = _cursor.getInt(_cursorIndexOfShelf);
            _item.setShelf(_tmpShelf);
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            _item.setDescription(_tmpDescription);
            final String _tmpGenre;
            if (_cursor.isNull(_cursorIndexOfGenre)) {
              _tmpGenre = null;
            } else {
              _tmpGenre = _cursor.getString(_cursorIndexOfGenre);
            }
            _item.setGenre(_tmpGenre);
            final String _tmpDatePublished;
            if (_cursor.isNull(_cursorIndexOfDatePublished)) {
              _tmpDatePublished = null;
            } else {
              _tmpDatePublished = _cursor.getString(_cursorIndexOfDatePublished);
            }
            _item.setDatePublished(_tmpDatePublished);
            final int _tmpPageCount;
            _tmpPageCount = _cursor.getInt(_cursorIndexOfPageCount);
            _item.setPageCount(_tmpPageCount);
            final String _tmpLanguage;
            if (_cursor.isNull(_cursorIndexOfLanguage)) {
              _tmpLanguage = null;
            } else {
              _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
            }
            _item.setLanguage(_tmpLanguage);
            final String _tmpImageLink;
            if (_cursor.isNull(_cursorIndexOfImageLink)) {
              _tmpImageLink = null;
            } else {
              _tmpImageLink = _cursor.getString(_cursorIndexOfImageLink);
            }
            _item.setImageLink(_tmpImageLink);
            final float _tmpRating;
            _tmpRating = _cursor.getFloat(_cursorIndexOfRating);
            _item.setRating(_tmpRating);
            final String _tmpTimeCreated;
            if (_cursor.isNull(_cursorIndexOfTimeCreated)) {
              _tmpTimeCreated = null;
            } else {
              _tmpTimeCreated = _cursor.getString(_cursorIndexOfTimeCreated);
            }
            _item.setTimeCreated(_tmpTimeCreated);
            final int _tmpLentStatus;
            _tmpLentStatus = _cursor.getInt(_cursorIndexOfLentStatus);
            _item.setLentStatus(_tmpLentStatus);
            final String _tmpLentTo;
            if (_cursor.isNull(_cursorIndexOfLentTo)) {
              _tmpLentTo = null;
            } else {
              _tmpLentTo = _cursor.getString(_cursorIndexOfLentTo);
            }
            _item.setLentTo(_tmpLentTo);
            final String _tmpLentToMail;
            if (_cursor.isNull(_cursorIndexOfLentToMail)) {
              _tmpLentToMail = null;
            } else {
              _tmpLentToMail = _cursor.getString(_cursorIndexOfLentToMail);
            }
            _item.setLentToMail(_tmpLentToMail);
            final String _tmpLentAtTime;
            if (_cursor.isNull(_cursorIndexOfLentAtTime)) {
              _tmpLentAtTime = null;
            } else {
              _tmpLentAtTime = _cursor.getString(_cursorIndexOfLentAtTime);
            }
            _item.setLentAtTime(_tmpLentAtTime);
            final String _tmpReturnDeadline;
            if (_cursor.isNull(_cursorIndexOfReturnDeadline)) {
              _tmpReturnDeadline = null;
            } else {
              _tmpReturnDeadline = _cursor.getString(_cursorIndexOfReturnDeadline);
            }
            _item.setReturnDeadline(_tmpReturnDeadline);
            final int _tmpWishlistStatus;
            _tmpWishlistStatus = _cursor.getInt(_cursorIndexOfWishlistStatus);
            _item.setWishlistStatus(_tmpWishlistStatus);
            final byte[] _tmpGalleryImage;
            if (_cursor.isNull(_cursorIndexOfGalleryImage)) {
              _tmpGalleryImage = null;
            } else {
              _tmpGalleryImage = _cursor.getBlob(_cursorIndexOfGalleryImage);
            }
            _item.setGalleryImage(_tmpGalleryImage);
            final String _tmpLentToPlace;
            if (_cursor.isNull(_cursorIndexOfLentToPlace)) {
              _tmpLentToPlace = null;
            } else {
              _tmpLentToPlace = _cursor.getString(_cursorIndexOfLentToPlace);
            }
            _item.setLentToPlace(_tmpLentToPlace);
            final String _tmpIsbn;
            if (_cursor.isNull(_cursorIndexOfIsbn)) {
              _tmpIsbn = null;
            } else {
              _tmpIsbn = _cursor.getString(_cursorIndexOfIsbn);
            }
            _item.setIsbn(_tmpIsbn);
            final int _tmpReadState;
            _tmpReadState = _cursor.getInt(_cursorIndexOfReadState);
            _item.setReadState(_tmpReadState);
            final String _tmpPrice;
            if (_cursor.isNull(_cursorIndexOfPrice)) {
              _tmpPrice = null;
            } else {
              _tmpPrice = _cursor.getString(_cursorIndexOfPrice);
            }
            _item.setPrice(_tmpPrice);
            final String _tmpProductLink;
            if (_cursor.isNull(_cursorIndexOfProductLink)) {
              _tmpProductLink = null;
            } else {
              _tmpProductLink = _cursor.getString(_cursorIndexOfProductLink);
            }
            _item.setProductLink(_tmpProductLink);
            final String _tmpBorrowedFrom;
            if (_cursor.isNull(_cursorIndexOfBorrowedFrom)) {
              _tmpBorrowedFrom = null;
            } else {
              _tmpBorrowedFrom = _cursor.getString(_cursorIndexOfBorrowedFrom);
            }
            _item.setBorrowedFrom(_tmpBorrowedFrom);
            final String _tmpBorrowedDeadline;
            if (_cursor.isNull(_cursorIndexOfBorrowedDeadline)) {
              _tmpBorrowedDeadline = null;
            } else {
              _tmpBorrowedDeadline = _cursor.getString(_cursorIndexOfBorrowedDeadline);
            }
            _item.setBorrowedDeadline(_tmpBorrowedDeadline);
            final String _tmpSource;
            if (_cursor.isNull(_cursorIndexOfSource)) {
              _tmpSource = null;
            } else {
              _tmpSource = _cursor.getString(_cursorIndexOfSource);
            }
            _item.setSource(_tmpSource);
            final int _tmpEmailReminderActive;
            _tmpEmailReminderActive = _cursor.getInt(_cursorIndexOfEmailReminderActive);
            _item.setEmailReminderActive(_tmpEmailReminderActive);
            final String _tmpNotes;
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null;
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            }
            _item.notes = _tmpNotes;
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Observes the distinct genres of library books in ascending order; a NULL genre, if present,
  // comes first, since SQLite sorts NULL before any other value.
  @Override
  public LiveData<List<String>> getGenres() {
    final String _sql = "SELECT DISTINCT Genre AS count FROM books where WishlistStatus = 0 ORDER BY Genre;";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // true sends the read to Room's transaction executor, and the Callable wraps its single query
    // in a transaction of its own.
    return __db.getInvalidationTracker().createLiveData(new String[]{"books"}, true, new Callable<List<String>>() {
      @Override
      public List<String> call() throws Exception {
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
          try {
            final List<String> _result = new ArrayList<String>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final String _item;
              // Column 0 is the genre, whatever its alias; a NULL genre is kept as a null list
              // entry.
              if (_cursor.isNull(0)) {
                _item = null;
              } else {
                _item = _cursor.getString(0);
              }
              _result.add(_item);
            }
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Observes the distinct languages of library books; with no ORDER BY, the order is whatever
  // SQLite returns.
  @Override
  public LiveData<List<String>> getLanguages() {
    final String _sql = "SELECT DISTINCT Language FROM books where WishlistStatus = 0;";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"books"}, false, new Callable<List<String>>() {
      @Override
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _item;
            // A NULL language becomes a null entry in the list.
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getString(0);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Observes every shelf with its books and each book's authors, built in three batched levels
  // inside one transaction so that all levels read the same state.
  @Override
  public LiveData<List<ShelfWithBooks>> getShelvesWithBooks() {
    final String _sql = "SELECT * FROM shelves;";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // All four tables feed the result, so a change to any one of them rebuilds the whole tree.
    return __db.getInvalidationTracker().createLiveData(new String[]{"BookAuthorCrossRef","bl_authors","books","shelves"}, true, new Callable<List<ShelfWithBooks>>() {
      @Override
      public List<ShelfWithBooks> call() throws Exception {
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            final int _cursorIndexOfShelfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ShelfID");
            final int _cursorIndexOfShelfName = CursorUtil.getColumnIndexOrThrow(_cursor, "ShelfName");
            // One empty book list per distinct ShelfID; the book fetch fills them and, inside it,
            // the author lists.
            final LongSparseArray<ArrayList<Book>> _collectionBooks = new LongSparseArray<ArrayList<Book>>();
            while (_cursor.moveToNext()) {
              final long _tmpKey = _cursor.getLong(_cursorIndexOfShelfId);
              ArrayList<Book> _tmpBooksCollection = _collectionBooks.get(_tmpKey);
              if (_tmpBooksCollection == null) {
                _tmpBooksCollection = new ArrayList<Book>();
                _collectionBooks.put(_tmpKey, _tmpBooksCollection);
              }
            }
            // Rewinds so that the second pass builds one ShelfWithBooks per shelf row.
            _cursor.moveToPosition(-1);
            // Runs the books-by-shelf query, which itself runs the author query, before any
            // ShelfWithBooks is built.
            __fetchRelationshipbooksAsappBooklibraryDaoBookEntity(_collectionBooks);
            final List<ShelfWithBooks> _result = new ArrayList<ShelfWithBooks>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final LabelItem _tmpShelf;
              // The shelf is null only when both ShelfID and ShelfName are NULL.
              if (_cursor.isNull(_cursorIndexOfShelfId) && _cursor.isNull(_cursorIndexOfShelfName)) {
                _tmpShelf = null;
              } else {
                final String _tmpName;
                if (_cursor.isNull(_cursorIndexOfShelfName)) {
                  _tmpName = null;
                } else {
                  _tmpName = _cursor.getString(_cursorIndexOfShelfName);
                }
                _tmpShelf = new LabelItem(_tmpName);
                _tmpShelf.id = _cursor.getInt(_cursorIndexOfShelfId);
              }
              // A shelf with no books still gets an empty list, not null.
              ArrayList<Book> _tmpBooksCollection_1 = _collectionBooks.get(_cursor.getLong(_cursorIndexOfShelfId));
              if (_tmpBooksCollection_1 == null) {
                _tmpBooksCollection_1 = new ArrayList<Book>();
              }
              final ShelfWithBooks _item = new ShelfWithBooks(_tmpShelf, _tmpBooksCollection_1);
              _result.add(_item);
            }
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Observes the number of library books per genre, sorted by genre; all books with a NULL genre
  // fall into one group.
  @Override
  public LiveData<List<GenreItem>> getGenreCounts() {
    // Library books with genres Crime, Crime and Poetry give Crime 2 and Poetry 1; wishlist books
    // are left out of every count.
    final String _sql = "SELECT Genre, COUNT(*) AS count FROM books where WishlistStatus = 0 GROUP BY Genre ORDER BY Genre;";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"books"}, false, new Callable<List<GenreItem>>() {
      @Override
      public List<GenreItem> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfGenre = CursorUtil.getColumnIndexOrThrow(_cursor, "Genre");
          final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
          final List<GenreItem> _result = new ArrayList<GenreItem>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GenreItem _item;
            // GenreItem is filled through setters after a no-argument construction.
            _item = new GenreItem();
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfGenre)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfGenre);
            }
            _item.setName(_tmpName);
            final int _tmpCount;
            _tmpCount = _cursor.getInt(_cursorIndexOfCount);
            _item.setCount(_tmpCount);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Renames an author in bl_authors only. Links still carry the old name until renameAuthorInLinks
  // runs, and until then the author join finds no author row for those links, so the affected
  // books show no such author.
  @Override
  public void renameAuthor(final String newName, final String oldName) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRenameAuthor.acquire();
    int _argIndex = 1;
    // newName is bound first and oldName second, matching SET before WHERE; swapping the arguments
    // would rename the wrong row.
    if (newName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, newName);
    }
    _argIndex = 2;
    if (oldName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, oldName);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRenameAuthor.release(_stmt);
    }
  }

  // Deletes every link row with this name across all books; the author row itself stays until
  // deleteUnusedAuthors runs.
  @Override
  public void removeAuthorLinksByName(final String name) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAuthorLinksByName.acquire();
    int _argIndex = 1;
    if (name == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, name);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveAuthorLinksByName.release(_stmt);
    }
  }

  // Renames the name in link rows only; paired with renameAuthor it keeps links matching an author
  // row.
  @Override
  public void renameAuthorInLinks(final String newName, final String oldName) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRenameAuthorInLinks.acquire();
    int _argIndex = 1;
    if (newName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, newName);
    }
    _argIndex = 2;
    if (oldName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, oldName);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRenameAuthorInLinks.release(_stmt);
    }
  }

  // Deletes the same link rows as removeAuthorLinksByName, through its own shared statement.
  @Override
  public void removeAuthorLinks(final String name) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAuthorLinks.acquire();
    int _argIndex = 1;
    if (name == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, name);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveAuthorLinks.release(_stmt);
    }
  }

  // Renames a genre across all books, wishlist or not, in one transaction.
  @Override
  public void renameGenre(final String newName, final String oldName) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRenameGenre.acquire();
    int _argIndex = 1;
    // newName fills the SET placeholder and oldName the WHERE placeholder; a NULL oldName matches
    // no book.
    if (newName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, newName);
    }
    _argIndex = 2;
    if (oldName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, oldName);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRenameGenre.release(_stmt);
    }
  }

  // Replaces one genre with an empty string on every book that has it, wishlist books included.
  @Override
  public void clearGenre(final String genre) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearGenre.acquire();
    int _argIndex = 1;
    if (genre == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, genre);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearGenre.release(_stmt);
    }
  }

  // A shelf whose id is 0 gets an assigned id. The new id is not returned here; the shelf list
  // is observed to see it.
  @Override
  public void insertShelf(final LabelItem shelf) {
    // A nonzero id is inserted as given; under OR ABORT a conflicting insert throws, and the
    // transaction rolls back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfLabelItem.insert(shelf);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Reads one shelf by id at once on the calling thread and returns null when no shelf has that
  // id.
  @Override
  public LabelItem getShelfById(final int id) {
    final String _sql = "SELECT * FROM shelves WHERE ShelfID = ?;";
    final int _argCount = 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfShelfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ShelfID");
      final int _cursorIndexOfShelfName = CursorUtil.getColumnIndexOrThrow(_cursor, "ShelfName");
      final LabelItem _result;
      // Only the first row is read; any further rows are ignored.
      if(_cursor.moveToFirst()) {
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfShelfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfShelfName);
        }
        _result = new LabelItem(_tmpName);
        // The id is set after construction, as for every LabelItem read by this DAO.
        _result.id = _cursor.getInt(_cursorIndexOfShelfId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // The pooled query is released after the cursor is closed, since this query is never rerun.
      _statement.release();
    }
  }
}
