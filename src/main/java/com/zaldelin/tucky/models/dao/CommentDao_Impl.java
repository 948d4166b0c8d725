/*
 * Implements CommentDao over a RoomDatabase. The constructor builds one insertion adapter that
 * both save overloads share, and each save runs it inside a transaction. The adapter turns a
 * Comment into the six parameters of an INSERT OR REPLACE, converting the date to a long and the
 * type to an integer. Both queries bind their arguments into a pooled RoomSQLiteQuery, walk the
 * cursor and rebuild each Comment through the same converters, setting Id after construction. The
 * cursor is closed and the statement released in finally, so an exception while reading leaks
 * neither.
 */
package com.zaldelin.tucky.models.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zaldelin.tucky.models.converter.CommentTypeConverter;
import com.zaldelin.tucky.models.converter.DateConverter;
import com.zaldelin.tucky.models.enums.CommentType;
import com.zaldelin.tucky.models.event.Comment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unchecked")
public final class CommentDao_Impl implements CommentDao {
  private final RoomDatabase __db;

  /**
   * Holds the statement and its binding logic, reused for every insert: createQuery supplies the
   * SQL and bind fills it for each entity.
   */
  private final EntityInsertionAdapter __insertionAdapterOfComment;

  public CommentDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfComment = new EntityInsertionAdapter<Comment>(__db) {
      @Override
      public String createQuery() {
        // A row colliding on Id or on (Date, ChildId, Type, Content) is replaced.
        return "INSERT OR REPLACE INTO `Comment`(`Date`,`ChildId`,`Sent`,`Id`,`Content`,`Type`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Comment value) {
        final Long _tmp;
        _tmp = DateConverter.fromDate(value.getDate());
        // A null date converts to null and is stored as SQL NULL, which never satisfies BETWEEN,
        // so such a comment never comes back from getAllBetween.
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
        // Sent is stored as 1 or 0, the form getNoSent filters on.
        _tmp_1 = value.isSent() ? 1 : 0;
        stmt.bindLong(3, _tmp_1);
        if (value.getId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getId());
        }
        if (value.getContent() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getContent());
        }
        final Integer _tmp_2;
        _tmp_2 = CommentTypeConverter.fromCommentType(value.getType());
        if (_tmp_2 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_2);
        }
      }
    };
  }

  @Override
  public void save(Comment comment) {
    // If insert throws, setTransactionSuccessful is skipped and endTransaction in finally rolls
    // the insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfComment.insert(comment);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void save(List<Comment> comments) {
    __db.beginTransaction();
    try {
      // All rows share one transaction, so a failure partway through leaves none of them written.
      __insertionAdapterOfComment.insert(comments);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Comment> getAllBetween(String childId, Date start, Date end) {
    // BETWEEN is inclusive at both ends; the bounds are converted to seconds like the stored dates.
    final String _sql = "SELECT * FROM Comment WHERE childId = ? AND Date BETWEEN ? AND ? ORDER BY Date";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // A null childId is bound as NULL, and childId = NULL is never true in SQL, so the result is
    // then an empty list rather than every child's rows.
    if (childId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, childId);
    }
    _argIndex = 2;
    final Long _tmp;
    // A null start or end likewise binds NULL and matches nothing. A start after the end also
    // gives an empty range: for stored values 100 and 200, BETWEEN 100 AND 200 keeps both
    // endpoints while BETWEEN 200 AND 100 returns no row.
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
      // Column positions are looked up once before the loop, so a missing column throws here
      // instead of partway through the read.
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("Date");
      final int _cursorIndexOfChildId = _cursor.getColumnIndexOrThrow("ChildId");
      final int _cursorIndexOfSent = _cursor.getColumnIndexOrThrow("Sent");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOfContent = _cursor.getColumnIndexOrThrow("Content");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("Type");
      // getCount presizes the list to the exact row count.
      final List<Comment> _result = new ArrayList<Comment>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Comment _item;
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
        // Any nonzero value reads as sent, not only 1.
        _tmpSent = _tmp_3 != 0;
        final String _tmpContent;
        _tmpContent = _cursor.getString(_cursorIndexOfContent);
        final CommentType _tmpType;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfType);
        }
        _tmpType = CommentTypeConverter.toCommentType(_tmp_4);
        // The constructor takes no Id, so it is set afterwards; a NULL Id column leaves it null.
        _item = new Comment(_tmpDate,_tmpChildId,_tmpType,_tmpContent,_tmpSent);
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
  public List<Comment> getNoSent() {
    final String _sql = "SELECT * FROM Comment WHERE Sent = 0";
    // The query has no placeholders, so the statement is acquired with zero bind slots.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // The mapping mirrors the loop in getAllBetween, so a change to Comment's columns or
      // constructor must be made in both.
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("Date");
      final int _cursorIndexOfChildId = _cursor.getColumnIndexOrThrow("ChildId");
      final int _cursorIndexOfSent = _cursor.getColumnIndexOrThrow("Sent");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOfContent = _cursor.getColumnIndexOrThrow("Content");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("Type");
      final List<Comment> _result = new ArrayList<Comment>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Comment _item;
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
        final String _tmpContent;
        _tmpContent = _cursor.getString(_cursorIndexOfContent);
        final CommentType _tmpType;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfType);
        }
        _tmpType = CommentTypeConverter.toCommentType(_tmp_2);
        _item = new Comment(_tmpDate,_tmpChildId,_tmpType,_tmpContent,_tmpSent);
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
}
