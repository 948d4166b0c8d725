/*
 * Implements ConnectionDao over a RoomDatabase for Connection rows, each a dated status for one
 * child. The constructor builds a single insertion adapter that both save overloads share, and
 * each save runs it inside a transaction. The adapter binds the date, child, sent flag, Id and
 * status into an INSERT OR REPLACE. The three reads bind into pooled RoomSQLiteQuery objects, walk
 * the cursor and rebuild Connection objects through DateConverter and ConnectionStatusConverter,
 * setting Id after construction. getLast reads at most one row, and every read closes its cursor
 * and releases its statement in finally.
 */
package com.zaldelin.tucky.models.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zaldelin.tucky.models.converter.ConnectionStatusConverter;
import com.zaldelin.tucky.models.converter.DateConverter;
import com.zaldelin.tucky.models.enums.ConnectionStatus;
import com.zaldelin.tucky.models.event.Connection;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unchecked")
public final class ConnectionDao_Impl implements ConnectionDao {
  private final RoomDatabase __db;

  /**
   * Holds the INSERT SQL from createQuery and the bind logic applied to each Connection saved.
   */
  private final EntityInsertionAdapter __insertionAdapterOfConnection;

  public ConnectionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfConnection = new EntityInsertionAdapter<Connection>(__db) {
      @Override
      public String createQuery() {
        // A row colliding on Id or on (Date, ChildId, Status) is replaced.
        return "INSERT OR REPLACE INTO `Connection`(`Date`,`ChildId`,`Sent`,`Id`,`Status`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Connection value) {
        final Long _tmp;
        _tmp = DateConverter.fromDate(value.getDate());
        // A null date is stored as NULL. Such a row is never matched by BETWEEN in getAllBetween,
        // and it sorts last under Date DESC in getLast.
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, _tmp);
        }
        if (value.getChildId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getChildId());
        }
        final int _tmp_1;
        // Stored as 1 or 0; getNoSent selects the rows where it is 0.
        _tmp_1 = value.isSent() ? 1 : 0;
        stmt.bindLong(3, _tmp_1);
        if (value.getId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getId());
        }
        final Integer _tmp_2;
        // A null integer from the converter becomes SQL NULL rather than a number.
        _tmp_2 = ConnectionStatusConverter.fromConnectionStatus(value.getStatus());
        if (_tmp_2 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_2);
        }
      }
    };
  }

  @Override
  public void save(Connection connection) {
    // A throwing insert skips setTransactionSuccessful, so endTransaction rolls it back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfConnection.insert(connection);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void save(List<Connection> connections) {
    __db.beginTransaction();
    try {
      // All rows share one transaction, so a failure partway through leaves none of them written.
      __insertionAdapterOfConnection.insert(connections);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Connection> getAllBetween(String childId, Date start, Date end) {
    // BETWEEN is inclusive at both ends; the bounds are converted to seconds like the stored dates.
    final String _sql = "SELECT * FROM Connection WHERE childId = ? AND Date BETWEEN ? AND ? ORDER BY Date";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // A null childId binds NULL, and childId = NULL is never true, so the list comes back empty.
    if (childId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, childId);
    }
    _argIndex = 2;
    final Long _tmp;
    // Null bounds also match nothing, and a start later than the end gives an empty list: BETWEEN
    // 200 AND 100 selects no row even where Date is 150.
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
      // Columns are resolved once, so a renamed column fails here before any row is read.
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("Date");
      final int _cursorIndexOfChildId = _cursor.getColumnIndexOrThrow("ChildId");
      final int _cursorIndexOfSent = _cursor.getColumnIndexOrThrow("Sent");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("Status");
      final List<Connection> _result = new ArrayList<Connection>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Connection _item;
        final Date _tmpDate;
        final Long _tmp_2;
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
        // Any nonzero stored value reads as sent.
        _tmpSent = _tmp_3 != 0;
        final ConnectionStatus _tmpStatus;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = ConnectionStatusConverter.toConnectionStatus(_tmp_4);
        // Connection's constructor omits the Id, which is applied from the cursor next and stays
        // null when the column is NULL.
        _item = new Connection(_tmpDate,_tmpChildId,_tmpStatus,_tmpSent);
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
  public List<Connection> getNoSent() {
    // The query has no ORDER BY, so rows come back in no set order.
    final String _sql = "SELECT * FROM Connection WHERE Sent = 0";
    // The query has no placeholders, so the statement gets zero bind slots.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // The mapping repeats the loop in getAllBetween, so a column or constructor change must be
      // made there, here and in getLast.
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("Date");
      final int _cursorIndexOfChildId = _cursor.getColumnIndexOrThrow("ChildId");
      final int _cursorIndexOfSent = _cursor.getColumnIndexOrThrow("Sent");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("Status");
      final List<Connection> _result = new ArrayList<Connection>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Connection _item;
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
        final ConnectionStatus _tmpStatus;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = ConnectionStatusConverter.toConnectionStatus(_tmp_2);
        _item = new Connection(_tmpDate,_tmpChildId,_tmpStatus,_tmpSent);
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
  public Connection getLast(String childId) {
    // The newest state whatever its age; same-second rows go by the higher Id, as in
    // Event.compareTo. No row yields null.
    final String _sql = "SELECT * FROM Connection WHERE ChildId = ? ORDER BY Date DESC, Id DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null childId binds NULL, and ChildId = NULL is never true, so the result is null.
    if (childId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, childId);
    }
    // Example: rows (Date 100, Id 7), (Date 100, Id 9) and (Date 90, Id 12) give the Id 9 row,
    // because Date ranks first and the tie at 100 falls to the higher Id.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("Date");
      final int _cursorIndexOfChildId = _cursor.getColumnIndexOrThrow("ChildId");
      final int _cursorIndexOfSent = _cursor.getColumnIndexOrThrow("Sent");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("Status");
      final Connection _result;
      // moveToFirst is false on an empty cursor, which sends control to the null branch; LIMIT 1
      // means at most one row is there.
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
        final ConnectionStatus _tmpStatus;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = ConnectionStatusConverter.toConnectionStatus(_tmp_2);
        _result = new Connection(_tmpDate,_tmpChildId,_tmpStatus,_tmpSent);
        Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
