/*
 * Maps Temperature objects to and from the Temperature table through a RoomDatabase. Writes go
 * through one insertion adapter whose bind step turns the date and color into storable numbers
 * with DateConverter and TemperatureColorConverter, and each save overload wraps its insert in a
 * transaction. Reads acquire a pooled RoomSQLiteQuery, bind their arguments, walk the Cursor and
 * rebuild each row with the same converters in reverse, setting Id after construction. The cursor
 * is closed and the statement released in a finally block. The queries select by child and date
 * range, by unsent flag, or by windows measured from SQLite's current time.
 */
package com.zaldelin.tucky.models.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zaldelin.tucky.models.converter.DateConverter;
import com.zaldelin.tucky.models.converter.TemperatureColorConverter;
import com.zaldelin.tucky.models.enums.TemperatureColor;
import com.zaldelin.tucky.models.event.Temperature;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TemperatureDao_Impl implements TemperatureDao {
  // Database shared by every method here; the transactions and queries all run against it.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by all three save overloads.
  private final EntityInsertionAdapter __insertionAdapterOfTemperature;

  public TemperatureDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTemperature = new EntityInsertionAdapter<Temperature>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a key or unique-constraint conflict replace the existing row instead of
        // failing; placeholder positions 1 to 6 match the bind indices below.
        return "INSERT OR REPLACE INTO `Temperature`(`Date`,`ChildId`,`Sent`,`Id`,`Value`,`Color`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Temperature value) {
        // A null date converts to null and is stored as SQL NULL rather than a number.
        final Long _tmp;
        _tmp = DateConverter.fromDate(value.getDate());
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, _tmp);
        }
        // A null child id is bound as NULL; the queries filtering on ChildId = ? can never match
        // such a row.
        if (value.getChildId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getChildId());
        }
        final int _tmp_1;
        // Stored as 1 or 0; reads treat any nonzero value as true, and getNoSent filters on 0.
        _tmp_1 = value.isSent() ? 1 : 0;
        stmt.bindLong(3, _tmp_1);
        // A null Id is bound as SQL NULL instead of a number.
        if (value.getId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getId());
        }
        // The float is widened to double here and read back with getFloat, so it round-trips at
        // float precision.
        stmt.bindDouble(5, value.getValue());
        final Integer _tmp_2;
        // The color enum becomes an Integer code; a null result is stored as NULL.
        _tmp_2 = TemperatureColorConverter.fromColor(value.getColor());
        if (_tmp_2 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_2);
        }
      }
    };
  }

  @Override
  public void save(Temperature temperature) {
    // setTransactionSuccessful runs only if insert returns normally, so an exception makes
    // endTransaction roll the insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfTemperature.insert(temperature);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void save(Temperature... temperatures) {
    __db.beginTransaction();
    try {
      // All elements are inserted in one transaction: a failure partway rolls back the rows
      // already inserted from this array.
      __insertionAdapterOfTemperature.insert(temperatures);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void save(List<Temperature> temperatures) {
    __db.beginTransaction();
    try {
      // Same all-or-nothing behavior as the array overload, for a List.
      __insertionAdapterOfTemperature.insert(temperatures);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Temperature> getAllBetween(String childId, Date start, Date end) {
    // BETWEEN includes both ends, so rows dated exactly start or end are returned, in ascending
    // Date order. A null childId or date binds NULL, and a comparison with NULL is never true in
    // SQL, so the result is then empty.
    final String _sql = "SELECT * FROM Temperature WHERE childId = ? AND Date BETWEEN ? AND ? ORDER BY Date";
    // The statement is taken from a pool sized for three arguments and must be released, which the
    // finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (childId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, childId);
    }
    _argIndex = 2;
    final Long _tmp;
    _tmp = DateConverter.fromDate(start);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    _argIndex = 3;
    final Long _tmp_1;
    _tmp_1 = DateConverter.fromDate(end);
    if (_tmp_1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_1);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once by name; a missing column throws before any row is
      // read.
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("Date");
      final int _cursorIndexOfChildId = _cursor.getColumnIndexOrThrow("ChildId");
      final int _cursorIndexOfSent = _cursor.getColumnIndexOrThrow("Sent");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOfValue = _cursor.getColumnIndexOrThrow("Value");
      final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("Color");
      // Presized to the row count so the list does not grow while filling.
      final List<Temperature> _result = new ArrayList<Temperature>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Temperature _item;
        final Date _tmpDate;
        final Long _tmp_2;
        // The isNull check keeps a NULL date as a null Date instead of reading it as a number.
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfDate);
        }
        _tmpDate = DateConverter.toDate(_tmp_2);
        final String _tmpChildId;
        _tmpChildId = _cursor.getString(_cursorIndexOfChildId);
        final boolean _tmpSent;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfSent);
        // Any nonzero Sent value maps to true, matching the 1/0 written by the adapter.
        _tmpSent = _tmp_3 != 0;
        final float _tmpValue;
        _tmpValue = _cursor.getFloat(_cursorIndexOfValue);
        final TemperatureColor _tmpColor;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfColor)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfColor);
        }
        _tmpColor = TemperatureColorConverter.toColor(_tmp_4);
        // The constructor takes date, child id, value, color and sent; Id is not part of it and is
        // set next.
        _item = new Temperature(_tmpDate,_tmpChildId,_tmpValue,_tmpColor,_tmpSent);
        Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        // Id stays null when the column is NULL.
        _item.setId(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs on success and on exception, so neither the cursor nor the pooled statement leaks.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Temperature> getNoSent() {
    // Matches rows saved with isSent false; no ORDER BY, so row order is whatever SQLite returns.
    final String _sql = "SELECT * FROM Temperature WHERE Sent = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("Date");
      final int _cursorIndexOfChildId = _cursor.getColumnIndexOrThrow("ChildId");
      final int _cursorIndexOfSent = _cursor.getColumnIndexOrThrow("Sent");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOfValue = _cursor.getColumnIndexOrThrow("Value");
      final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("Color");
      final List<Temperature> _result = new ArrayList<Temperature>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Temperature _item;
        final Date _tmpDate;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfDate);
        }
        _tmpDate = DateConverter.toDate(_tmp);
        final String _tmpChildId;
        _tmpChildId = _cursor.getString(_cursorIndexOfChildId);
        final boolean _tmpSent;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfSent);
        _tmpSent = _tmp_1 != 0;
        final float _tmpValue;
        _tmpValue = _cursor.getFloat(_cursorIndexOfValue);
        final TemperatureColor _tmpColor;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfColor)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfColor);
        }
        _tmpColor = TemperatureColorConverter.toColor(_tmp_2);
        _item = new Temperature(_tmpDate,_tmpChildId,_tmpValue,_tmpColor,_tmpSent);
        Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Temperature getLast(String childId) {
    // Bounds are computed by SQLite at query time as integer epoch seconds and are both exclusive:
    // if now is second 1000000, Date must lie strictly between 999100 (15 minutes back) and
    // 1000300 (5 minutes ahead). Rows come newest first.
    final String _sql = "SELECT * FROM Temperature WHERE ChildId = ? AND Date < CAST(strftime('%s', 'now', '+5 minutes') AS INT) AND Date > CAST(strftime('%s', 'now', '-15 minutes') AS INT) ORDER BY Date DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (childId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, childId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("Date");
      final int _cursorIndexOfChildId = _cursor.getColumnIndexOrThrow("ChildId");
      final int _cursorIndexOfSent = _cursor.getColumnIndexOrThrow("Sent");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOfValue = _cursor.getColumnIndexOrThrow("Value");
      final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("Color");
      final Temperature _result;
      // Only the first, newest row is mapped; any further matches are ignored.
      if(_cursor.moveToFirst()) {
        final Date _tmpDate;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfDate);
        }
        _tmpDate = DateConverter.toDate(_tmp);
        final String _tmpChildId;
        _tmpChildId = _cursor.getString(_cursorIndexOfChildId);
        final boolean _tmpSent;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfSent);
        _tmpSent = _tmp_1 != 0;
        final float _tmpValue;
        _tmpValue = _cursor.getFloat(_cursorIndexOfValue);
        final TemperatureColor _tmpColor;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfColor)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfColor);
        }
        _tmpColor = TemperatureColorConverter.toColor(_tmp_2);
        _result = new Temperature(_tmpDate,_tmpChildId,_tmpValue,_tmpColor,_tmpSent);
        Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
      } else {
        // No row in the window gives null, so callers must handle a missing reading.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Temperature> getLast3hours(String childId) {
    // Same window shape as getLast but reaching 3 hours back: with now at second 1000000 the
    // bounds are 989200 and 1000300, exclusive. Every matching row is returned, newest first.
    final String _sql = "SELECT * FROM Temperature WHERE ChildId = ? AND Date < CAST(strftime('%s', 'now', '+5 minutes') AS INT) AND Date > CAST(strftime('%s', 'now', '-3 hours') AS INT) ORDER BY Date DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (childId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, childId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("Date");
      final int _cursorIndexOfChildId = _cursor.getColumnIndexOrThrow("ChildId");
      final int _cursorIndexOfSent = _cursor.getColumnIndexOrThrow("Sent");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOfValue = _cursor.getColumnIndexOrThrow("Value");
      final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("Color");
      // Row mapping below is the same as in getAllBetween, including Id set after construction.
      final List<Temperature> _result = new ArrayList<Temperature>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Temperature _item;
        final Date _tmpDate;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfDate);
        }
        _tmpDate = DateConverter.toDate(_tmp);
        final String _tmpChildId;
        _tmpChildId = _cursor.getString(_cursorIndexOfChildId);
        final boolean _tmpSent;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfSent);
        _tmpSent = _tmp_1 != 0;
        final float _tmpValue;
        _tmpValue = _cursor.getFloat(_cursorIndexOfValue);
        final TemperatureColor _tmpColor;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfColor)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfColor);
        }
        _tmpColor = TemperatureColorConverter.toColor(_tmp_2);
        _item = new Temperature(_tmpDate,_tmpChildId,_tmpValue,_tmpColor,_tmpSent);
        Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        // A NULL Id column leaves the item's Id null.
        _item.setId(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cleanup mirrors the other reads: close the cursor, then return the statement to the pool.
      _cursor.close();
      _statement.release();
    }
  }
}
