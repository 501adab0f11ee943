/*
 * Room database for the book library stored in "books.db", reached through a lazily built
 * process-wide singleton. getInstance builds it with eleven Migration objects, each moving the
 * schema up by one version from 1 to 12, and Room runs the needed ones in order when an older file
 * is opened. The steps to versions 2 through 7 add columns to the original book table, and 8
 * rebuilds that table. Step 9 splits the author text into an authors table plus a book–author
 * cross-reference and moves the books into a table named books with new column names. Steps 10 and
 * 11 extend books, and 12 renumbers read states both in the table and in the app settings. Every
 * step except 7→8 and 8→9 catches and logs its own errors, so a failing statement there does not
 * stop Room from recording the new version.
 */
package com.dalbera.booklibrary.room;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalbera.booklibrary.MyApp;

import app.booklibrary.dao.BookDao;
import app.booksearch.Logger;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

/**
 * Room Database handler for own DS
 */
public abstract class BookDatabase extends RoomDatabase {

    /**
     * Set by getInstance and cleared by destroyInstance.
     */
    private static BookDatabase instance;

    /**
     * Gets instance of the database
     *
     * @return database instance
     */
    public static synchronized BookDatabase getInstance(Context context) {
        // Built at most once until destroyed; the application context is passed so the database
        // does not hold on to an activity.
        if (instance == null) {
            try {
                instance = Room.databaseBuilder(context.getApplicationContext(), BookDatabase.class, "books.db")
                        .addMigrations(migration1To2, migration2To3, migration3To4, migration4To5,
                                migration5To6, migration6To7, migration7To8, migration8To9, migration9To10, migration10To11, migration11To12)
                        .build();
            } catch (Exception e) {
                // On failure the error is logged and null is returned; instance stays null, so the
                // next call tries to build again.
                Logger.error(null, e.toString());
            }
        }
        return instance;
    }

    public static void destroyInstance(Context context) {
        // Closing releases the open connections before the reference is dropped.
        if (instance != null) instance.close();
        // The next getInstance opens the database again.
        instance = null;
    }

    /**
     * Entry point for book queries; Room supplies the implementation of this abstract method.
     */
    public abstract BookDao getBookDao();

    /**
     * adds : COLUMN_ISBN TEXT DEFAULT ''
     */
    static final Migration migration1To2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            Logger.info(this, "migration 1 2");
            // A failing ALTER, for example because the column already exists, is logged and the
            // migration still counts as done.
            try {
                db.execSQL(
                        "ALTER TABLE book ADD COLUMN COLUMN_ISBN TEXT DEFAULT ''"
                );
            } catch (Exception e) {
                Logger.error(this, "Error: $e" + e);
            }
        }
    };

    /**
     * adds : COLUMN_READ_STATE INTEGER DEFAULT 0
     */
    static final Migration migration2To3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            Logger.info(this, "migration 2 3");
            try {
                db.execSQL(
                        "ALTER TABLE book ADD COLUMN COLUMN_READ_STATE INTEGER DEFAULT 0"
                );
            } catch (Exception e) {
                Logger.error(this, "error migrating " + e);
            }
        }
    };

    /**
     * adds : COLUMN_PRICE TEXT DEFAULT ''
     * adds COLUMN_PRODUCT_LINK TEXT DEFAULT ''
     */
    static final Migration migration3To4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            Logger.info(this, "migration");
            // Both columns are added in one try block, so if the first ALTER fails the second is
            // skipped.
            try {
                db.execSQL(
                        "ALTER TABLE book ADD COLUMN COLUMN_PRICE TEXT DEFAULT ''"
                );
                db.execSQL(
                        "ALTER TABLE book ADD COLUMN COLUMN_PRODUCT_LINK TEXT DEFAULT ''"
                );
            } catch (Exception e) {
                Logger.error(this, "error migrating " + e);
            }
        }
    };

    /**
     * adds : COLUMN_BORROWED_FROM_NAME TEXT DEFAULT ''
     * adds COLUMN_BORROWED_DEADLINE TEXT DEFAULT ''
     */
    static final Migration migration4To5 = new Migration(4, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            Logger.info(this, "migration");
            // As in 3→4, a failure of the first ALTER skips the second.
            try {
                db.execSQL(
                        "ALTER TABLE book ADD COLUMN COLUMN_BORROWED_FROM_NAME TEXT DEFAULT ''"
                );
                db.execSQL(
                        "ALTER TABLE book ADD COLUMN COLUMN_BORROWED_DEADLINE TEXT DEFAULT ''"
                );
            } catch (Exception e) {
                Logger.error(this, "error migrating " + e);
            }
        }
    };

    /**
     * adds : COLUMN_SOURCE TEXT DEFAULT ''
     */
    static final Migration migration5To6 = new Migration(5, 6) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            Logger.info(this, "migration 5 6");
            try {
                db.execSQL(
                        "ALTER TABLE book ADD COLUMN COLUMN_SOURCE TEXT DEFAULT ''"
                );
            } catch (Exception e) {
                Logger.error(this, "error migrating " + e);
            }
        }
    };

    /**
     * adds : COLUMN_EMAIL_REMINDER_ACTIVE INTEGER DEFAULT 0
     */
    static final Migration migration6To7 = new Migration(6, 7) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            Logger.info(this, "migration 6 7");
            try {
                db.execSQL(
                        "ALTER TABLE book ADD COLUMN COLUMN_EMAIL_REMINDER_ACTIVE INTEGER DEFAULT 0"
                );
            } catch (Exception e) {
                Logger.error(this, "error migrating " + e);
            }
        }
    };

    /**
     * @noinspection SqlNoDataSourceInspection
     * creates backupTable
     * recreates the book table from the backupTable
     */
    static final Migration migration7To8 = new Migration(7, 8) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            // There is no try block here, so any failing statement propagates to Room and the
            // migration fails.
            Logger.info(this, "migration 7 8");

            // SQLite's ALTER TABLE cannot change column constraints, so the table is rebuilt: a
            // new table with the wanted NOT NULL and default rules is created, filled, the old one
            // dropped and the new one renamed into its place.
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `TABLE_TEMP` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `COLUMN_TITLE` TEXT NOT NULL, `COLUMN_AUTHOR` TEXT NOT NULL, `COLUMN_DESCRIPTION` TEXT, `COLUMN_GENRE` TEXT, `COLUMN_PUBLISHED_DATE` TEXT, `COLUMN_PAGE_COUNT` INTEGER NOT NULL DEFAULT 0, `COLUMN_LANGUAGE` TEXT, `COLUMN_IMAGE` TEXT, `COLUMN_RATING` REAL NOT NULL DEFAULT 0, `COLUMN_TIME_CREATED` TEXT, `COLUMN_LENT_STATUS` INTEGER NOT NULL DEFAULT 0, `COLUMN_LENT_TO_NAME` TEXT, `COLUMN_LENT_TO_MAIL` TEXT, `COLUMN_LENT_AT_TIME` TEXT, `COLUMN_RETURN_DEADLINE` TEXT, `COLUMN_WISHLIST_STATUS` INTEGER NOT NULL DEFAULT 0, `COLUMN_GALLERY_IMAGE` BLOB, `COLUMN_LENT_TO_PLACE` TEXT, `COLUMN_ISBN` TEXT, `COLUMN_READ_STATE` INTEGER NOT NULL DEFAULT 0, `COLUMN_PRICE` TEXT DEFAULT '', `COLUMN_PRODUCT_LINK` TEXT DEFAULT '', `COLUMN_BORROWED_FROM_NAME` TEXT DEFAULT '', `COLUMN_BORROWED_DEADLINE` TEXT DEFAULT '', `COLUMN_SOURCE` TEXT DEFAULT '', `COLUMN_EMAIL_REMINDER_ACTIVE` INTEGER NOT NULL DEFAULT 0)");
            // SELECT * copies by column position, so book must list its columns in exactly
            // TABLE_TEMP's order; its last eight columns match the order in which migrations 1→2
            // through 6→7 append them.
            db.execSQL(
                    "INSERT INTO TABLE_TEMP SELECT * FROM book"
            );
            db.execSQL(
                    "DROP TABLE book"
            );
            db.execSQL(
                    "ALTER TABLE TABLE_TEMP RENAME TO book"
            );


        }
    };

    /**
     * @noinspection SqlNoDataSourceInspection
     * creates backupTable
     * creates bookAuthorCrossRef
     * creates authorsTable
     * populates authorsTable
     * populates bookAuthorCrossRef
     * remove column COLUMN_AUTHOR from book table
     */
    static final Migration migration8To9 = new Migration(8, 9) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            // The order matters: the new tables are created first, the authors are copied out
            // while COLUMN_AUTHOR still exists, and then the remaining columns are copied and book
            // is replaced. The final INSERT lists the old columns explicitly, leaving out
            // COLUMN_AUTHOR, and maps them by position onto the new names, ending in a table
            // called books that later migrations use. TABLE_TEMP is free to reuse because 7→8
            // renamed it away. Failures are not caught here either.
            Logger.info(this, "migration 8 9");

            // Create temp table backup
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `TABLE_TEMP` (`BookID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `Title` TEXT NOT NULL, `Description` TEXT, `Genre` TEXT, `DatePublished` TEXT, `PageCount` INTEGER NOT NULL DEFAULT 0, `Language` TEXT, `ImageLink` TEXT, `Rating` REAL NOT NULL DEFAULT 0, `TimeCreated` TEXT, `LentStatus` INTEGER NOT NULL DEFAULT 0, `LentTo` TEXT, `LentToMail` TEXT, `LentAtTime` TEXT, `ReturnDeadline` TEXT, `WishlistStatus` INTEGER NOT NULL DEFAULT 0, `GalleryImage` BLOB, `LentToPlace` TEXT, `Isbn` TEXT, `ReadState` INTEGER NOT NULL DEFAULT 0, `Price` TEXT DEFAULT '', `ProductLink` TEXT DEFAULT '', `BorrowedFrom` TEXT DEFAULT '', `BorrowedDeadline` TEXT DEFAULT '', `Source` TEXT DEFAULT '', `EmailReminderActive` INTEGER NOT NULL DEFAULT 0);");

            // Create TABLE to move the values

            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS BookAuthorCrossRef (`BookID` INTEGER NOT NULL,`Name` TEXT NOT NULL,PRIMARY KEY(`BookID`,`Name`));"
            );

            // Keyed by name, so each author is stored once.
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS bl_authors (`Name` TEXT PRIMARY KEY NOT NULL);"
            );

            // Reads every book's id and its author text, which may hold several names joined by
            // the "|>&K" separator.
            Cursor res = db.query("SELECT ID, COLUMN_AUTHOR FROM book", null);

            while (res.moveToNext()) {
                String authorNames = res.getString(res.getColumnIndex("COLUMN_AUTHOR"));
                String bookID = res.getString(res.getColumnIndex("ID"));
                // split takes a regex, so the pipe is escaped; "A|>&KB" yields "A" and "B", text
                // without the separator yields itself, and an empty text yields one empty name.
                String[] authors = authorNames.split("\\|>&K");

                for (String authorName : authors) {
                    ContentValues contentValuesBookAuthor = new ContentValues();
                    contentValuesBookAuthor.put("BookID", bookID);
                    contentValuesBookAuthor.put("Name", authorName);

                    ContentValues contentValuesAuthor = new ContentValues();
                    contentValuesAuthor.put("Name", authorName);
                    // CONFLICT_IGNORE skips rows whose key is already stored, so an author shared
                    // by many books appears once in bl_authors and a name repeated within one book
                    // gives one cross-reference row; the id is put as text, which SQLite's integer
                    // affinity stores as a number.
                    db.insert("BookAuthorCrossRef", SQLiteDatabase.CONFLICT_IGNORE, contentValuesBookAuthor);
                    db.insert("bl_authors", SQLiteDatabase.CONFLICT_IGNORE, contentValuesAuthor);
                }
            }
            //Close the cursor
            res.close();

            // Insert the Data in the temporary db table
            db.execSQL(
                    "INSERT INTO TABLE_TEMP SELECT `ID`, `COLUMN_TITLE`, `COLUMN_DESCRIPTION`, `COLUMN_GENRE`, `COLUMN_PUBLISHED_DATE`, `COLUMN_PAGE_COUNT`, `COLUMN_LANGUAGE`, `COLUMN_IMAGE`, `COLUMN_RATING`, `COLUMN_TIME_CREATED`, `COLUMN_LENT_STATUS`, `COLUMN_LENT_TO_NAME`, `COLUMN_LENT_TO_MAIL`, `COLUMN_LENT_AT_TIME`, `COLUMN_RETURN_DEADLINE`, `COLUMN_WISHLIST_STATUS`, `COLUMN_GALLERY_IMAGE`, `COLUMN_LENT_TO_PLACE`, `COLUMN_ISBN`, `COLUMN_READ_STATE`, `COLUMN_PRICE`, `COLUMN_PRODUCT_LINK`, `COLUMN_BORROWED_FROM_NAME`, `COLUMN_BORROWED_DEADLINE`, `COLUMN_SOURCE`, `COLUMN_EMAIL_REMINDER_ACTIVE`" +
                            "FROM book");
            // Delete Book table
            db.execSQL(
                    "DROP TABLE book"
            );
            //rename temp table
            db.execSQL(
                    "ALTER TABLE TABLE_TEMP RENAME TO books"
            );
        }
    };


    /**
     * adds : Notes TEXT DEFAULT ''
     */
    static final Migration migration9To10 = new Migration(9, 10) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {


            Logger.info(this, "migration");
            try {
                // Targets books, the name the table received in 8→9.
                db.execSQL(
                        "ALTER TABLE books ADD COLUMN Notes TEXT DEFAULT ''"
                );
            } catch (Exception e) {
                Logger.error(this, "error migrating " + e);
            }
        }
    };

    /**
     * creates shelves table
     * adds : Shelf INTEGER DEFAULT -1
     * inserts the default shelf -1
     */
    static final Migration migration10To11 = new Migration(10, 11) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {

            Logger.info(this, "migration");
            try {
                // One try block covers all three statements, so a failure skips the ones after it;
                // the error is also sent to Crashlytics.
                db.execSQL(
                        "CREATE TABLE IF NOT EXISTS shelves (`ShelfID` INTEGER NOT NULL,`ShelfName` TEXT,PRIMARY KEY(`ShelfID`));"
                );

                // ADD COLUMN with NOT NULL is accepted because the default fills every existing
                // row, giving each book shelf -1.
                db.execSQL(
                        "ALTER TABLE books ADD COLUMN Shelf INTEGER DEFAULT -1 NOT NULL"
                );

                // Adds the shelf with id -1 and an empty name, so the default Shelf value of every
                // book refers to an existing shelf row.
                db.execSQL(
                        "INSERT INTO shelves (ShelfID, ShelfName) VALUES ('-1', '')"
                );

            } catch (Exception e) {
                Logger.error(this, "error migrating " + e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    };

    /**
     * moves the read states 0, 1, 2 to -1, -2, -3 in the table and in the settings
     */
    static final Migration migration11To12 = new Migration(11, 12) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {

            // Everything runs in one try block, so a failing update skips the later updates and
            // the settings change; the error is logged and recorded.
            Logger.info(this, "migration");
            try {
                // The three updates map 0→-1, 1→-2 and 2→-3; every target is negative and every
                // source is not, so no row is changed twice, and other ReadState values are left
                // as they are.
                db.execSQL(
                        "UPDATE books SET `ReadState`=-1 WHERE `ReadState`=0;"
                );

                db.execSQL(
                        "UPDATE books SET `ReadState`=-2 WHERE `ReadState`=1;"
                );

                db.execSQL(
                        "UPDATE books SET `ReadState`=-3 WHERE `ReadState`=2;"
                );

                // The saved read-state filter is remapped with the same rule, -old - 1 (0→-1,
                // 1→-2, 2→-3); unlike the table updates it maps any value, e.g. 3 becomes -4, and
                // the result is written back as a new set.
                Set<Integer> oldReadStates = MyApp.Companion.getSettings().getFilterReadState();
                Set<Integer> newReadStates = new HashSet<>();

                for (Integer oldReadState : oldReadStates) {
                    newReadStates.add(-oldReadState - 1);
                }

                MyApp.Companion.getSettings().setFilterReadState(newReadStates);

            } catch (Exception e) {
                Logger.error(this, "error migrating " + e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    };


}
