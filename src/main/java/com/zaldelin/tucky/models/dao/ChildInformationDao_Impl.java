/*
 * Saves and loads one ChildInformation row per child, with thirteen columns. Dates go through
 * DateConverter to Long, gender through GenderConverter to Integer, booleans become 1 or 0, and
 * any null value is bound as SQL NULL. get maps the columns back with the same converters, builds
 * the object from every field except Id, then sets Id separately.
 */
package com.zaldelin.tucky.models.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zaldelin.tucky.models.ChildInformation;
import com.zaldelin.tucky.models.converter.DateConverter;
import com.zaldelin.tucky.models.converter.GenderConverter;
import com.zaldelin.tucky.models.enums.Gender;

import java.util.Date;

@SuppressWarnings("unchecked")
public final class ChildInformationDao_Impl implements ChildInformationDao {
  private final RoomDatabase __db;

  /**
   * Used only by save.
   */
  private final EntityInsertionAdapter __insertionAdapterOfChildInformation;

  public ChildInformationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChildInformation = new EntityInsertionAdapter<ChildInformation>(__db) {
      @Override
      public String createQuery() {
        // On a conflict on Id or on the unique ChildId, the old row is deleted and this one
        // inserted.
        return "INSERT OR REPLACE INTO `ChildInformation`(`Id`,`ChildId`,`Sent`,`Date`,`FirstName`,`LastName`,`BirthDate`,`Weight`,`Size`,`Gender`,`Picture`,`FeverAlertTemperature`,`EnablePositionAlert`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // The bind positions 1 to 13 follow the column list in the INSERT, so the order of the two
      // must match.
      @Override
      public void bind(SupportSQLiteStatement stmt, ChildInformation value) {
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
        _tmp = value.isSent() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        final Long _tmp_1;
        // A null converted value is bound as NULL.
        _tmp_1 = DateConverter.fromDate(value.getDate());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp_1);
        }
        if (value.getFirstName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getFirstName());
        }
        if (value.getLastName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getLastName());
        }
        final Long _tmp_2;
        _tmp_2 = DateConverter.fromDate(value.getBirthDate());
        if (_tmp_2 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp_2);
        }
        // The float weight widens to double without loss, and getFloat narrows it back, so 3.2f
        // stored comes back as 3.2f.
        stmt.bindDouble(8, value.getWeight());
        // Size is an int stored as an integer; the form stores 0 when no size is entered.
        stmt.bindLong(9, value.getSize());
        final Integer _tmp_3;
        _tmp_3 = GenderConverter.fromGender(value.getGender());
        if (_tmp_3 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, _tmp_3);
        }
        if (value.getPicture() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getPicture());
        }
        // The fever limit is stored in Celsius, and the display converts it when needed.
        stmt.bindDouble(12, value.getFeverAlertTemperature());
        final int _tmp_4;
        // Stored as 1 or 0 and read back as nonzero meaning true.
        _tmp_4 = value.isEnablePositionAlert() ? 1 : 0;
        stmt.bindLong(13, _tmp_4);
      }
    };
  }

  @Override
  public void save(final ChildInformation information) {
    // If the insert throws, the transaction is not marked successful and endTransaction rolls it
    // back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfChildInformation.insert(information);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public ChildInformation get(final String childId) {
    // There is no LIMIT; moveToFirst below takes the first row, and the unique ChildId allows only
    // one.
    final String _sql = "SELECT * FROM ChildInformation WHERE childId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null childId binds NULL, which matches no row in SQL, so get returns null.
    if (childId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, childId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Each index is looked up once by name, so the mapping does not depend on the table's column
      // order.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOfChildId = _cursor.getColumnIndexOrThrow("ChildId");
      final int _cursorIndexOfSent = _cursor.getColumnIndexOrThrow("Sent");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("Date");
      final int _cursorIndexOfFirstName = _cursor.getColumnIndexOrThrow("FirstName");
      final int _cursorIndexOfLastName = _cursor.getColumnIndexOrThrow("LastName");
      final int _cursorIndexOfBirthDate = _cursor.getColumnIndexOrThrow("BirthDate");
      final int _cursorIndexOfWeight = _cursor.getColumnIndexOrThrow("Weight");
      final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("Size");
      final int _cursorIndexOfGender = _cursor.getColumnIndexOrThrow("Gender");
      final int _cursorIndexOfPicture = _cursor.getColumnIndexOrThrow("Picture");
      final int _cursorIndexOfFeverAlertTemperature = _cursor.getColumnIndexOrThrow("FeverAlertTemperature");
      final int _cursorIndexOfEnablePositionAlert = _cursor.getColumnIndexOrThrow("EnablePositionAlert");
      final ChildInformation _result;
      if(_cursor.moveToFirst()) {
        final String _tmpChildId;
        _tmpChildId = _cursor.getString(_cursorIndexOfChildId);
        final boolean _tmpSent;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSent);
        _tmpSent = _tmp != 0;
        final Date _tmpDate;
        final Long _tmp_1;
        // The isNull check keeps a NULL date apart from a stored 0, which getLong alone would not
        // show.
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfDate);
        }
        _tmpDate = DateConverter.toDate(_tmp_1);
        final String _tmpFirstName;
        _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
        final String _tmpLastName;
        _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
        final Date _tmpBirthDate;
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfBirthDate)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfBirthDate);
        }
        _tmpBirthDate = DateConverter.toDate(_tmp_2);
        final float _tmpWeight;
        // Weight and fever limit are read with getFloat, matching how they were bound as doubles
        // from floats.
        _tmpWeight = _cursor.getFloat(_cursorIndexOfWeight);
        final int _tmpSize;
        _tmpSize = _cursor.getInt(_cursorIndexOfSize);
        final Gender _tmpGender;
        final Integer _tmp_3;
        // A NULL gender is passed on as a null Integer, not 0, so the converter can tell it apart.
        if (_cursor.isNull(_cursorIndexOfGender)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfGender);
        }
        _tmpGender = GenderConverter.toGender(_tmp_3);
        final String _tmpPicture;
        _tmpPicture = _cursor.getString(_cursorIndexOfPicture);
        final float _tmpFeverAlertTemperature;
        _tmpFeverAlertTemperature = _cursor.getFloat(_cursorIndexOfFeverAlertTemperature);
        final boolean _tmpEnablePositionAlert;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfEnablePositionAlert);
        _tmpEnablePositionAlert = _tmp_4 != 0;
        // The constructor takes no Id, so Id is read and set in a separate step.
        _result = new ChildInformation(_tmpChildId,_tmpSent,_tmpDate,_tmpFirstName,_tmpLastName,_tmpBirthDate,_tmpWeight,_tmpSize,_tmpGender,_tmpPicture,_tmpFeverAlertTemperature,_tmpEnablePositionAlert);
        final Long _tmpId;
        // The same NULL check as for the dates keeps a null Id from becoming 0.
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
      // Runs on every path, so the cursor is closed and the pooled query released even if mapping
      // throws.
      _cursor.close();
      _statement.release();
    }
  }
}
