/*
 * Implements AlertDao through prepared SQLite statements against the Alert table. The two adapters
 * bind an Alert's fields to statement placeholders in table-column order: Date goes through
 * DateConverter as seconds, Type goes through AlertTypeConverter, and Sent is stored as 0 or 1.
 * save and update each run inside a transaction that rolls back if the adapter throws. getNoSent
 * reverses the same conversions for each cursor row.
 */
package com.zaldelin.tucky.models.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zaldelin.tucky.models.converter.AlertTypeConverter;
import com.zaldelin.tucky.models.converter.DateConverter;
import com.zaldelin.tucky.models.enums.AlertType;
import com.zaldelin.tucky.models.event.Alert;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unchecked")
public final class AlertDao_Impl implements AlertDao {
  private final RoomDatabase __db;

  /**
   * Holds the INSERT statement with its binding code.
   */
  private final EntityInsertionAdapter __insertionAdapterOfAlert;

  /**
   * Holds the UPDATE statement; handle binds one Alert and runs the update for it.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfAlert;

  public AlertDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAlert = new EntityInsertionAdapter<Alert>(__db) {
      @Override
      public String createQuery() {
        // The placeholder order is Date, ChildId, Sent, Id, Type, and each bind index below must
        // follow it. OR FAIL makes a constraint conflict throw instead of replacing the existing
        // row.
        return "INSERT OR FAIL INTO `Alert`(`Date`,`ChildId`,`Sent`,`Id`,`Type`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Alert value) {
        // A null date binds SQL NULL rather than a number.
        final Long _tmp;
        _tmp = DateConverter.fromDate(value.getDate());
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
        // SQLite has no boolean type, so true is stored as 1 and false as 0.
        _tmp_1 = value.isSent() ? 1 : 0;
        stmt.bindLong(3, _tmp_1);
        if (value.getId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getId());
        }
        final Integer _tmp_2;
        _tmp_2 = AlertTypeConverter.fromAlert(value.getType());
        if (_tmp_2 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_2);
        }
      }
    };
    this.__updateAdapterOfAlert = new EntityDeletionOrUpdateAdapter<Alert>(__db) {
      @Override
      public String createQuery() {
        // The sixth placeholder is the Id used in the WHERE clause, bound after the five SET
        // values.
        return "UPDATE OR ABORT `Alert` SET `Date` = ?,`ChildId` = ?,`Sent` = ?,`Id` = ?,`Type` = ? WHERE `Id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Alert value) {
        final Long _tmp;
        _tmp = DateConverter.fromDate(value.getDate());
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
        _tmp_1 = value.isSent() ? 1 : 0;
        stmt.bindLong(3, _tmp_1);
        if (value.getId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getId());
        }
        final Integer _tmp_2;
        _tmp_2 = AlertTypeConverter.fromAlert(value.getType());
        if (_tmp_2 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_2);
        }
        // A null Id binds NULL here, and Id = NULL is never true in SQL, so such an alert updates
        // no row.
        if (value.getId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getId());
        }
      }
    };
  }

  @Override
  public void save(final Alert alert) {
    // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the insert
    // back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAlert.insert(alert);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Alert alert) {
    __db.beginTransaction();
    try {
      __updateAdapterOfAlert.handle(alert);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Alert> getNoSent() {
    final String _sql = "SELECT * FROM Alert WHERE Sent = 0";
    // The query has no arguments, hence the bind count of 0; the statement is pooled and returned
    // by release below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once by name, and a missing column throws.
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("Date");
      final int _cursorIndexOfChildId = _cursor.getColumnIndexOrThrow("ChildId");
      final int _cursorIndexOfSent = _cursor.getColumnIndexOrThrow("Sent");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("Type");
      final List<Alert> _result = new ArrayList<Alert>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Alert _item;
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
        // Any non-zero stored value counts as sent.
        _tmpSent = _tmp_1 != 0;
        final AlertType _tmpType;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfType);
        }
        _tmpType = AlertTypeConverter.toAlert(_tmp_2);
        // The constructor takes no Id, so the Id is read separately and set on the new object
        // afterwards.
        _item = new Alert(_tmpDate,_tmpChildId,_tmpType,_tmpSent);
        final Long _tmpId;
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
      // The cursor is closed and the statement released even when reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
