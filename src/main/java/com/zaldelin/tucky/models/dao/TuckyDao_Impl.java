/*
 * Stores and loads Tucky records in a SQLite table named Tucky through the RoomDatabase passed to
 * the constructor. Writes go through two adapters built once in the constructor. One binds an
 * entity to an INSERT OR REPLACE and the other to an UPDATE OR REPLACE keyed by Id, and each write
 * runs in its own transaction. Reads run a SELECT, look up every column index by name, build each
 * Tucky from its Address and then fill the other fields through setters. Status is written as an
 * integer from TuckyStatusConverter.fromStatus and turned back with toStatus on every read path.
 */
package com.zaldelin.tucky.models.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zaldelin.tucky.models.Tucky;
import com.zaldelin.tucky.models.converter.TuckyStatusConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements TuckyDao over one database. The two adapter fields are declared with raw types, which
 * is what the unchecked suppression covers. Apart from those adapters, no state is kept between
 * calls.
 */
@SuppressWarnings("unchecked")
public final class TuckyDao_Impl implements TuckyDao {
  /**
   * Every query and transaction in this class goes through this database, and both adapters are
   * built against it too.
   */
  private final RoomDatabase __db;

  /**
   * Built once in the constructor and reused for every insert. Its statement binds exactly ten
   * parameters in the column order of its INSERT.
   */
  private final EntityInsertionAdapter __insertionAdapterOfTucky;

  /**
   * Built once in the constructor and reused for every update. Its statement has eleven
   * parameters: ten SET values and then the Id used in the WHERE clause.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfTucky;

  /**
   * Both adapters must be built here, before any insert or update call, because those methods use
   * the fields without checking them.
   */
  public TuckyDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTucky = new EntityInsertionAdapter<Tucky>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a bound Id of 0 into NULL, while any other Id is written as given.
        // For example, an entity with id 0 inserts with a NULL Id, and one with id 12 inserts with
        // Id 12. OR REPLACE means that a row clashing on a unique constraint is deleted and
        // replaced instead of failing the insert.
        return "INSERT OR REPLACE INTO `Tucky`(`Id`,`Address`,`AssociateChildId`,`ModelName`,`SerialNumber`,`FirmwareRevision`,`HardwareRevision`,`SoftwareRevision`,`ManufacturerName`,`Status`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Tucky value) {
        // Parameter positions 1 to 10 must follow the column list in createQuery. Moving a column
        // there without moving its bind here would write values into the wrong columns.
        stmt.bindLong(1, value.getId());
        // Each nullable string column takes bindNull when its getter returns null and bindString
        // otherwise, so a null field is stored as SQL NULL rather than as text.
        if (value.getAddress() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAddress());
        }
        if (value.getAssociateChildId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getAssociateChildId());
        }
        if (value.getModelName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getModelName());
        }
        if (value.getSerialNumber() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getSerialNumber());
        }
        if (value.getFirmwareRevision() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getFirmwareRevision());
        }
        if (value.getHardwareRevision() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getHardwareRevision());
        }
        if (value.getSoftwareRevision() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getSoftwareRevision());
        }
        if (value.getManufacturerName() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getManufacturerName());
        }
        final Integer _tmp4;
        // The stored Status is whatever fromStatus returns for the status. A null result is written
        // as SQL NULL.
        _tmp4 = TuckyStatusConverter.fromStatus(value.getStatus());
        if (_tmp4 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, _tmp4);
        }
      }
    };
    this.__updateAdapterOfTucky = new EntityDeletionOrUpdateAdapter<Tucky>(__db) {
      @Override
      public String createQuery() {
        // Placeholders 1 to 10 set the new column values and placeholder 11 selects the row by Id.
        // OR REPLACE resolves a unique-constraint clash by deleting the other row instead of
        // aborting.
        return "UPDATE OR REPLACE `Tucky` SET `Id` = ?,`Address` = ?,`AssociateChildId` = ?,`ModelName` = ?,`SerialNumber` = ?,`FirmwareRevision` = ?,`HardwareRevision` = ?,`SoftwareRevision` = ?,`ManufacturerName` = ?,`Status` = ? WHERE `Id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Tucky value) {
        // The bind order must match the SET list in createQuery, exactly as in the insertion
        // adapter above.
        stmt.bindLong(1, value.getId());
        if (value.getAddress() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAddress());
        }
        if (value.getAssociateChildId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getAssociateChildId());
        }
        if (value.getModelName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getModelName());
        }
        if (value.getSerialNumber() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getSerialNumber());
        }
        if (value.getFirmwareRevision() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getFirmwareRevision());
        }
        if (value.getHardwareRevision() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getHardwareRevision());
        }
        if (value.getSoftwareRevision() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getSoftwareRevision());
        }
        if (value.getManufacturerName() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getManufacturerName());
        }
        final Integer _tmp4;
        // Status goes through the same fromStatus mapping as on insert, so reads via toStatus see
        // one encoding.
        _tmp4 = TuckyStatusConverter.fromStatus(value.getStatus());
        if (_tmp4 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, _tmp4);
        }
        // The WHERE Id is bound from the same getId as parameter 1, so the Id column is rewritten
        // with its own value. If no row has this Id, nothing is changed and no row is inserted.
        stmt.bindLong(11, value.getId());
      }
    };
  }

  /**
   * Wraps the single insert in a transaction and returns the row id reported by insertAndReturnId.
   */
  @Override
  public long insert(final Tucky t) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfTucky.insertAndReturnId(t);
      // The transaction is marked successful only after the insert returns. If insertAndReturnId
      // throws, this line is skipped and endTransaction rolls the insert back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Runs on both the normal and the exception path, so the transaction begun above is always
      // closed. It commits only when setTransactionSuccessful was reached.
      __db.endTransaction();
    }
  }

  /**
   * Updates the row whose Id equals t's id inside a transaction. The caller gets no count, so an
   * update that matched no row looks the same as one that did.
   */
  @Override
  public void update(final Tucky t) {
    __db.beginTransaction();
    try {
      // handle binds t through the update adapter and executes the UPDATE; any row count it
      // produces is not used here.
      __updateAdapterOfTucky.handle(t);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns the first row whose AssociateChildId equals childId, or null when there is none. A
   * null childId is bound as NULL, and "= NULL" never matches in SQL, so that call always returns
   * null. When several rows match, the query has no ORDER BY, so which one comes first is not
   * fixed.
   */
  @Override
  public Tucky getWithAssociateChild(final String childId) {
    final String _sql = "SELECT * FROM Tucky WHERE AssociateChildId = ?";
    // The statement is acquired with one argument slot and is handed back with release in the
    // finally block, after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (childId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, childId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Columns are found by name, so the order of columns from SELECT * does not matter. A
      // missing column makes getColumnIndexOrThrow throw before any row is read.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("Address");
      final int _cursorIndexOfAssociateChildId = _cursor.getColumnIndexOrThrow("AssociateChildId");
      final int _cursorIndexOfModelName = _cursor.getColumnIndexOrThrow("ModelName");
      final int _cursorIndexOfSerialNumber = _cursor.getColumnIndexOrThrow("SerialNumber");
      final int _cursorIndexOfFirmwareRevision = _cursor.getColumnIndexOrThrow("FirmwareRevision");
      final int _cursorIndexOfHardwareRevision = _cursor.getColumnIndexOrThrow("HardwareRevision");
      final int _cursorIndexOfSoftwareRevision = _cursor.getColumnIndexOrThrow("SoftwareRevision");
      final int _cursorIndexOfManufacturerName = _cursor.getColumnIndexOrThrow("ManufacturerName");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("Status");
      final Tucky _result;
      // moveToFirst returns false on an empty result, which takes the else branch and returns
      // null. Any rows after the first are ignored.
      if(_cursor.moveToFirst()) {
        final String _tmpAddress;
        _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        // Address is the only value the constructor receives, so it is read first. Every other
        // field is applied afterwards through setters.
        _result = new Tucky(_tmpAddress);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpAssociateChildId;
        _tmpAssociateChildId = _cursor.getString(_cursorIndexOfAssociateChildId);
        _result.setAssociateChildId(_tmpAssociateChildId);
        final String _tmpModelName;
        _tmpModelName = _cursor.getString(_cursorIndexOfModelName);
        _result.setModelName(_tmpModelName);
        final String _tmpSerialNumber;
        _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
        _result.setSerialNumber(_tmpSerialNumber);
        final String _tmpFirmwareRevision;
        _tmpFirmwareRevision = _cursor.getString(_cursorIndexOfFirmwareRevision);
        _result.setFirmwareRevision(_tmpFirmwareRevision);
        final String _tmpHardwareRevision;
        _tmpHardwareRevision = _cursor.getString(_cursorIndexOfHardwareRevision);
        _result.setHardwareRevision(_tmpHardwareRevision);
        final String _tmpSoftwareRevision;
        _tmpSoftwareRevision = _cursor.getString(_cursorIndexOfSoftwareRevision);
        _result.setSoftwareRevision(_tmpSoftwareRevision);
        final String _tmpManufacturerName;
        _tmpManufacturerName = _cursor.getString(_cursorIndexOfManufacturerName);
        _result.setManufacturerName(_tmpManufacturerName);
        final Integer _tmpStatus;
        // The NULL check comes before getInt, so a NULL column reaches toStatus as null instead of
        // as a number.
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        }
        final Integer _converterTemp0;
        _converterTemp0 = _tmpStatus;
        _result.setStatus(TuckyStatusConverter.toStatus(_converterTemp0));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the statement in finally happens on every path, including
      // when a column lookup or a converter throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same row-to-object steps as getWithAssociateChild, but matching on Address. A null address is
   * bound as NULL and therefore never matches, and an empty result gives null.
   */
  @Override
  public Tucky getWithAddress(final String address) {
    final String _sql = "SELECT * FROM Tucky WHERE Address = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (address == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, address);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("Address");
      final int _cursorIndexOfAssociateChildId = _cursor.getColumnIndexOrThrow("AssociateChildId");
      final int _cursorIndexOfModelName = _cursor.getColumnIndexOrThrow("ModelName");
      final int _cursorIndexOfSerialNumber = _cursor.getColumnIndexOrThrow("SerialNumber");
      final int _cursorIndexOfFirmwareRevision = _cursor.getColumnIndexOrThrow("FirmwareRevision");
      final int _cursorIndexOfHardwareRevision = _cursor.getColumnIndexOrThrow("HardwareRevision");
      final int _cursorIndexOfSoftwareRevision = _cursor.getColumnIndexOrThrow("SoftwareRevision");
      final int _cursorIndexOfManufacturerName = _cursor.getColumnIndexOrThrow("ManufacturerName");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("Status");
      final Tucky _result;
      if(_cursor.moveToFirst()) {
        final String _tmpAddress;
        _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        // The constructor receives the Address just read, so the returned object carries the
        // stored address even though the WHERE clause compared against the argument.
        _result = new Tucky(_tmpAddress);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpAssociateChildId;
        _tmpAssociateChildId = _cursor.getString(_cursorIndexOfAssociateChildId);
        _result.setAssociateChildId(_tmpAssociateChildId);
        final String _tmpModelName;
        _tmpModelName = _cursor.getString(_cursorIndexOfModelName);
        _result.setModelName(_tmpModelName);
        final String _tmpSerialNumber;
        _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
        _result.setSerialNumber(_tmpSerialNumber);
        final String _tmpFirmwareRevision;
        _tmpFirmwareRevision = _cursor.getString(_cursorIndexOfFirmwareRevision);
        _result.setFirmwareRevision(_tmpFirmwareRevision);
        final String _tmpHardwareRevision;
        _tmpHardwareRevision = _cursor.getString(_cursorIndexOfHardwareRevision);
        _result.setHardwareRevision(_tmpHardwareRevision);
        final String _tmpSoftwareRevision;
        _tmpSoftwareRevision = _cursor.getString(_cursorIndexOfSoftwareRevision);
        _result.setSoftwareRevision(_tmpSoftwareRevision);
        final String _tmpManufacturerName;
        _tmpManufacturerName = _cursor.getString(_cursorIndexOfManufacturerName);
        _result.setManufacturerName(_tmpManufacturerName);
        final Integer _tmpStatus;
        // The NULL check keeps a NULL Status distinct from a stored number before it reaches
        // toStatus.
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        }
        final Integer _converterTemp0;
        _converterTemp0 = _tmpStatus;
        _result.setStatus(TuckyStatusConverter.toStatus(_converterTemp0));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor and the pooled statement are released here whether or not reading the row
      // succeeded.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns every row with a non-null AssociateChildId, in the order SQLite yields them, since
   * there is no ORDER BY. With no such rows it returns an empty list, never null.
   */
  @Override
  public List<Tucky> getAssociated() {
    final String _sql = "SELECT * FROM Tucky WHERE AssociateChildId IS NOT NULL";
    // Zero argument slots are acquired because the query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("Address");
      final int _cursorIndexOfAssociateChildId = _cursor.getColumnIndexOrThrow("AssociateChildId");
      final int _cursorIndexOfModelName = _cursor.getColumnIndexOrThrow("ModelName");
      final int _cursorIndexOfSerialNumber = _cursor.getColumnIndexOrThrow("SerialNumber");
      final int _cursorIndexOfFirmwareRevision = _cursor.getColumnIndexOrThrow("FirmwareRevision");
      final int _cursorIndexOfHardwareRevision = _cursor.getColumnIndexOrThrow("HardwareRevision");
      final int _cursorIndexOfSoftwareRevision = _cursor.getColumnIndexOrThrow("SoftwareRevision");
      final int _cursorIndexOfManufacturerName = _cursor.getColumnIndexOrThrow("ManufacturerName");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("Status");
      // getCount is used only to size the list up front. For example, three matching rows give a
      // list of capacity 3, filled by the loop below.
      final List<Tucky> _result = new ArrayList<Tucky>(_cursor.getCount());
      // The cursor starts before the first row, so the first moveToNext lands on row one. The loop
      // ends when moveToNext returns false after the last row.
      while(_cursor.moveToNext()) {
        final Tucky _item;
        final String _tmpAddress;
        _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        // Each row gets a fresh Tucky, so list entries never share an instance.
        _item = new Tucky(_tmpAddress);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpAssociateChildId;
        _tmpAssociateChildId = _cursor.getString(_cursorIndexOfAssociateChildId);
        _item.setAssociateChildId(_tmpAssociateChildId);
        final String _tmpModelName;
        _tmpModelName = _cursor.getString(_cursorIndexOfModelName);
        _item.setModelName(_tmpModelName);
        final String _tmpSerialNumber;
        _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
        _item.setSerialNumber(_tmpSerialNumber);
        final String _tmpFirmwareRevision;
        _tmpFirmwareRevision = _cursor.getString(_cursorIndexOfFirmwareRevision);
        _item.setFirmwareRevision(_tmpFirmwareRevision);
        final String _tmpHardwareRevision;
        _tmpHardwareRevision = _cursor.getString(_cursorIndexOfHardwareRevision);
        _item.setHardwareRevision(_tmpHardwareRevision);
        final String _tmpSoftwareRevision;
        _tmpSoftwareRevision = _cursor.getString(_cursorIndexOfSoftwareRevision);
        _item.setSoftwareRevision(_tmpSoftwareRevision);
        final String _tmpManufacturerName;
        _tmpManufacturerName = _cursor.getString(_cursorIndexOfManufacturerName);
        _item.setManufacturerName(_tmpManufacturerName);
        final Integer _tmpStatus;
        // NULL Status is passed to toStatus as null, not read as a number.
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        }
        final Integer _converterTemp0;
        _converterTemp0 = _tmpStatus;
        _item.setStatus(TuckyStatusConverter.toStatus(_converterTemp0));
        // Items are appended in cursor order, after all fields including Status are set.
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Loads every row of the table with no filter and no ORDER BY, so list order is whatever SQLite
   * returns. An empty table gives an empty list.
   */
  @Override
  public List<Tucky> getAll() {
    final String _sql = "SELECT * FROM Tucky";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("Address");
      final int _cursorIndexOfAssociateChildId = _cursor.getColumnIndexOrThrow("AssociateChildId");
      final int _cursorIndexOfModelName = _cursor.getColumnIndexOrThrow("ModelName");
      final int _cursorIndexOfSerialNumber = _cursor.getColumnIndexOrThrow("SerialNumber");
      final int _cursorIndexOfFirmwareRevision = _cursor.getColumnIndexOrThrow("FirmwareRevision");
      final int _cursorIndexOfHardwareRevision = _cursor.getColumnIndexOrThrow("HardwareRevision");
      final int _cursorIndexOfSoftwareRevision = _cursor.getColumnIndexOrThrow("SoftwareRevision");
      final int _cursorIndexOfManufacturerName = _cursor.getColumnIndexOrThrow("ManufacturerName");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("Status");
      // Sized from getCount as in getAssociated, so a table of five rows gives a list of capacity
      // 5.
      final List<Tucky> _result = new ArrayList<Tucky>(_cursor.getCount());
      // Each pass copies one row into a new Tucky using the same column indexes found above, then
      // appends it.
      while(_cursor.moveToNext()) {
        final Tucky _item;
        final String _tmpAddress;
        _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        _item = new Tucky(_tmpAddress);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpAssociateChildId;
        _tmpAssociateChildId = _cursor.getString(_cursorIndexOfAssociateChildId);
        _item.setAssociateChildId(_tmpAssociateChildId);
        final String _tmpModelName;
        _tmpModelName = _cursor.getString(_cursorIndexOfModelName);
        _item.setModelName(_tmpModelName);
        final String _tmpSerialNumber;
        _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
        _item.setSerialNumber(_tmpSerialNumber);
        final String _tmpFirmwareRevision;
        _tmpFirmwareRevision = _cursor.getString(_cursorIndexOfFirmwareRevision);
        _item.setFirmwareRevision(_tmpFirmwareRevision);
        final String _tmpHardwareRevision;
        _tmpHardwareRevision = _cursor.getString(_cursorIndexOfHardwareRevision);
        _item.setHardwareRevision(_tmpHardwareRevision);
        final String _tmpSoftwareRevision;
        _tmpSoftwareRevision = _cursor.getString(_cursorIndexOfSoftwareRevision);
        _item.setSoftwareRevision(_tmpSoftwareRevision);
        final String _tmpManufacturerName;
        _tmpManufacturerName = _cursor.getString(_cursorIndexOfManufacturerName);
        _item.setManufacturerName(_tmpManufacturerName);
        final Integer _tmpStatus;
        // NULL Status is passed to toStatus as null, not read as a number.
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        }
        final Integer _converterTemp0;
        _converterTemp0 = _tmpStatus;
        _item.setStatus(TuckyStatusConverter.toStatus(_converterTemp0));
        _result.add(_item);
      }
      // The list is returned before the finally block runs, so the cursor and statement are
      // released after the rows have already been copied out.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
