/*
 * Backs ChildDao with SQL over a RoomDatabase for Child rows, which have three columns: Id, Sent
 * and Deleted, with both flags stored as 0 or 1. Writes go through an insert, delete or update
 * adapter, or a shared statement for deleteAll, each inside a transaction that is rolled back if
 * the statement throws. Reads bind their arguments to a pooled RoomSQLiteQuery, map each cursor
 * row to a Child by column index and release both cursor and query in finally. Deletion is kept as
 * a flag: get and getAll skip rows with Deleted = 1, getNotSent returns every unsent row whatever
 * its Deleted flag, and getDeleted returns only rows with both flags set.
 */
package com.zaldelin.tucky.models.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zaldelin.tucky.models.Child;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class ChildDao_Impl implements ChildDao {
  /**
   * Every statement and query in this class runs against this database.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfChild;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfChild;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfChild;

  /**
   * A single compiled DELETE that deleteAll reuses, acquiring and releasing it around each call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ChildDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChild = new EntityInsertionAdapter<Child>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE on an existing Id deletes the old row first, and the cascade then deletes
        // every row that references it.
        return "INSERT OR REPLACE INTO `Child`(`Id`,`Sent`,`Deleted`) VALUES (?,?,?)";
      }

      // Binds in column order Id, Sent, Deleted; for example sent = true and deleted = false binds
      // (id, 1, 0).
      @Override
      public void bind(SupportSQLiteStatement stmt, Child value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        final int _tmp;
        _tmp = value.isSent() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isDeleted() ? 1 : 0;
        stmt.bindLong(3, _tmp_1);
      }
    };
    // Matches on Id alone; the flags of the passed Child play no part.
    this.__deletionAdapterOfChild = new EntityDeletionOrUpdateAdapter<Child>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Child` WHERE `Id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Child value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
      }
    };
    // OR ABORT makes a constraint violation throw, and update() then rolls back its transaction.
    this.__updateAdapterOfChild = new EntityDeletionOrUpdateAdapter<Child>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `Child` SET `Id` = ?,`Sent` = ?,`Deleted` = ? WHERE `Id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Child value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        final int _tmp;
        _tmp = value.isSent() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isDeleted() ? 1 : 0;
        stmt.bindLong(3, _tmp_1);
        // The same Id is bound both as the new value and as the WHERE key, so an update never
        // changes a row's Id.
        if (value.getId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Child";
        return _query;
      }
    };
  }

  @Override
  public void save(final Child child) {
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the write
    // back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfChild.insert(child);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Child child) {
    __db.beginTransaction();
    try {
      // The count of deleted rows is ignored, so deleting a Child that has no row does nothing.
      __deletionAdapterOfChild.handle(child);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Child child) {
    __db.beginTransaction();
    try {
      __updateAdapterOfChild.handle(child);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // Acquired before the transaction and released in finally after it ends, so it goes back for
    // reuse even on failure.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Removes every Child row; through the cascade on Day.ChildId, their Day rows go too.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public Child get(final String id) {
    // SQLite matches column names without regard to case, so id and deleted refer to Id and
    // Deleted; a child flagged deleted comes back as null, just like an unknown id.
    final String _sql = "SELECT * FROM Child WHERE id = ? AND deleted = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds NULL, and `id = NULL` is never true in SQL, so the result is null.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // These calls throw if the result lacks a column, rather than reading the wrong one.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOfSent = _cursor.getColumnIndexOrThrow("Sent");
      final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("Deleted");
      final Child _result;
      // Only the first row is read; Id is the key, so there is at most one.
      if(_cursor.moveToFirst()) {
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final boolean _tmpSent;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSent);
        // Any nonzero value is taken as true.
        _tmpSent = _tmp != 0;
        final boolean _tmpDeleted;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfDeleted);
        _tmpDeleted = _tmp_1 != 0;
        // The constructor takes (id, deleted, sent), not the column order.
        _result = new Child(_tmpId,_tmpDeleted,_tmpSent);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Runs even when mapping throws, so the cursor is closed and the query returns to the pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Child> getAll() {
    // Child has no name column: the name lives in ChildInformation, so it is joined on ChildId.
    // LEFT JOIN keeps children that have no information row yet; they sort first.
    final String _sql = "SELECT Child.* FROM Child LEFT JOIN ChildInformation ON ChildInformation.ChildId = Child.Id WHERE Child.Deleted = 0 ORDER BY ChildInformation.FirstName COLLATE NOCASE, ChildInformation.LastName COLLATE NOCASE";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOfSent = _cursor.getColumnIndexOrThrow("Sent");
      final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("Deleted");
      // Sized to the row count; a query with no rows returns an empty list, never null.
      final List<Child> _result = new ArrayList<Child>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Child _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final boolean _tmpSent;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSent);
        _tmpSent = _tmp != 0;
        final boolean _tmpDeleted;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfDeleted);
        _tmpDeleted = _tmp_1 != 0;
        _item = new Child(_tmpId,_tmpDeleted,_tmpSent);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Child> getNotSent() {
    // Rows flagged deleted are included too when they are unsent.
    final String _sql = "SELECT * FROM Child WHERE sent = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOfSent = _cursor.getColumnIndexOrThrow("Sent");
      final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("Deleted");
      final List<Child> _result = new ArrayList<Child>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Child _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final boolean _tmpSent;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSent);
        _tmpSent = _tmp != 0;
        final boolean _tmpDeleted;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfDeleted);
        _tmpDeleted = _tmp_1 != 0;
        _item = new Child(_tmpId,_tmpDeleted,_tmpSent);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Child> getDeleted() {
    // Needs both flags: a deleted row that is still unsent shows up in getNotSent, not here.
    final String _sql = "SELECT * FROM Child WHERE deleted = 1 AND sent = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOfSent = _cursor.getColumnIndexOrThrow("Sent");
      final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("Deleted");
      final List<Child> _result = new ArrayList<Child>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Child _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final boolean _tmpSent;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSent);
        _tmpSent = _tmp != 0;
        final boolean _tmpDeleted;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfDeleted);
        _tmpDeleted = _tmp_1 != 0;
        _item = new Child(_tmpId,_tmpDeleted,_tmpSent);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
