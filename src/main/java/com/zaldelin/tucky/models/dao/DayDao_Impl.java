/*
 * Implements DayDao over a RoomDatabase. save writes a Day through an INSERT OR REPLACE inside a
 * transaction. get looks up one child's row for a given year, month and day of month and rebuilds
 * it. The status passes through DayStatusConverter as an integer in both directions, and the Id is
 * set on the rebuilt Day after construction. get closes its cursor and releases its pooled
 * statement in finally.
 */
package com.zaldelin.tucky.models.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zaldelin.tucky.models.Day;
import com.zaldelin.tucky.models.converter.DayStatusConverter;
import com.zaldelin.tucky.models.enums.DayStatus;

@SuppressWarnings("unchecked")
public final class DayDao_Impl implements DayDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfDay;

  public DayDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDay = new EntityInsertionAdapter<Day>(__db) {
      @Override
      public String createQuery() {
        // A day loaded by get() keeps its Id, so saving it again replaces its row.
        return "INSERT OR REPLACE INTO `Day`(`Id`,`ChildId`,`Year`,`Month`,`DayOfMonth`,`Status`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Day value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getChildId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getChildId());
        }
        stmt.bindLong(3, value.getYear());
        stmt.bindLong(4, value.getMonth());
        stmt.bindLong(5, value.getDayOfMonth());
        final Integer _tmp;
        _tmp = DayStatusConverter.fromDayStatus(value.getStatus());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp);
        }
      }
    };
  }

  @Override
  public void save(final Day day) {
    // A throwing insert skips setTransactionSuccessful, so endTransaction rolls it back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfDay.insert(day);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Day get(final String childId, final int year, final int month, final int day) {
    // All four values must match exactly. Month is compared as stored, so callers must pass the
    // same 0-based value used when saving, for example 2 for March.
    final String _sql = "SELECT * FROM Day WHERE ChildId = ? AND Year = ? AND Month = ? AND DayOfMonth = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    // A null childId binds NULL, which no row equals, so get returns null.
    if (childId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, childId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, year);
    _argIndex = 3;
    _statement.bindLong(_argIndex, month);
    _argIndex = 4;
    _statement.bindLong(_argIndex, day);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOfChildId = _cursor.getColumnIndexOrThrow("ChildId");
      final int _cursorIndexOfYear = _cursor.getColumnIndexOrThrow("Year");
      final int _cursorIndexOfMonth = _cursor.getColumnIndexOrThrow("Month");
      final int _cursorIndexOfDayOfMonth = _cursor.getColumnIndexOrThrow("DayOfMonth");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("Status");
      final Day _result;
      // LIMIT 1 leaves at most one row; if several rows share the key, only the first one the
      // database returns is used.
      if(_cursor.moveToFirst()) {
        final String _tmpChildId;
        _tmpChildId = _cursor.getString(_cursorIndexOfChildId);
        final int _tmpYear;
        _tmpYear = _cursor.getInt(_cursorIndexOfYear);
        final int _tmpMonth;
        _tmpMonth = _cursor.getInt(_cursorIndexOfMonth);
        final int _tmpDayOfMonth;
        _tmpDayOfMonth = _cursor.getInt(_cursorIndexOfDayOfMonth);
        final DayStatus _tmpStatus;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = DayStatusConverter.toDayStatus(_tmp);
        // Id is not a constructor argument, so it is copied in after construction; a NULL column
        // leaves it null.
        _result = new Day(_tmpChildId,_tmpYear,_tmpMonth,_tmpDayOfMonth,_tmpStatus);
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
      } else {
        // No row yields null; both callers then create the day.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
