/*
 * Saves and loads a single ChildPosition row per child, with five columns: Id, ChildId, Sent, Date
 * and Value. The date goes through DateConverter to Long and the Position value through
 * PositionConverter to Integer; any null is bound as SQL NULL. get reads the row back with the
 * same converters, then sets Id apart from the constructor.
 */
package com.zaldelin.tucky.models.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zaldelin.tucky.models.ChildPosition;
import com.zaldelin.tucky.models.converter.DateConverter;
import com.zaldelin.tucky.models.converter.PositionConverter;
import com.zaldelin.tucky.models.enums.Position;

import java.util.Date;

@SuppressWarnings("unchecked")
public final class ChildPositionDao_Impl implements ChildPositionDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfChildPosition;

  public ChildPositionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChildPosition = new EntityInsertionAdapter<ChildPosition>(__db) {
      @Override
      public String createQuery() {
        // A new row (null Id) for a child that already has one replaces it through the unique
        // ChildId index.
        return "INSERT OR REPLACE INTO `ChildPosition`(`Id`,`ChildId`,`Sent`,`Date`,`Value`) VALUES (?,?,?,?,?)";
      }

      // Bind positions 1 to 5 follow the column order of the INSERT.
      @Override
      public void bind(SupportSQLiteStatement stmt, ChildPosition value) {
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
        final int _tmp;
        // Sent is stored as 1 or 0.
        _tmp = value.isSent() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        final Long _tmp_1;
        _tmp_1 = DateConverter.fromDate(value.getDate());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp_1);
        }
        final Integer _tmp_2;
        // A position the converter maps to null is stored as NULL.
        _tmp_2 = PositionConverter.fromPosition(value.getValue());
        if (_tmp_2 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_2);
        }
      }
    };
  }

  @Override
  public void save(final ChildPosition position) {
    // A failing insert leaves the transaction unmarked, so endTransaction rolls it back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfChildPosition.insert(position);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public ChildPosition get(final String childId) {
    final String _sql = "SELECT * FROM ChildPosition WHERE childId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null childId binds NULL, which matches no row, so get returns null.
    if (childId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, childId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOfChildId = _cursor.getColumnIndexOrThrow("ChildId");
      final int _cursorIndexOfSent = _cursor.getColumnIndexOrThrow("Sent");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("Date");
      final int _cursorIndexOfValue = _cursor.getColumnIndexOrThrow("Value");
      final ChildPosition _result;
      if(_cursor.moveToFirst()) {
        final String _tmpChildId;
        _tmpChildId = _cursor.getString(_cursorIndexOfChildId);
        final boolean _tmpSent;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSent);
        _tmpSent = _tmp != 0;
        final Date _tmpDate;
        final Long _tmp_1;
        // The isNull check keeps a NULL date apart from a stored 0.
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfDate);
        }
        _tmpDate = DateConverter.toDate(_tmp_1);
        final Position _tmpValue;
        final Integer _tmp_2;
        // Likewise, a NULL value reaches the converter as null rather than 0.
        if (_cursor.isNull(_cursorIndexOfValue)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfValue);
        }
        _tmpValue = PositionConverter.toPosition(_tmp_2);
        // The constructor has no Id parameter, so Id is set on the next lines.
        _result = new ChildPosition(_tmpChildId,_tmpSent,_tmpDate,_tmpValue);
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
      } else {
        // No row yields null, which callers must handle.
        _result = null;
      }
      return _result;
    } finally {
      // Closes the cursor and releases the query even if mapping throws.
      _cursor.close();
      _statement.release();
    }
  }
}
