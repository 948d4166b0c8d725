/*
 * Loads Tucky rows together with their Subscription rows inside one transaction. Each read method
 * maps Tucky rows from a cursor, keeps one empty list per non-null Id in an ArrayMap keyed by that
 * Id, and assigns the same list object to the result's subscriptions field. The private helper
 * then runs a single IN query on Subscription for all collected keys and appends each row to the
 * list for its TuckyId, so results are filled in place after they are built. The helper splits key
 * sets larger than the bind-parameter limit into chunks and recurses.
 */
package com.zaldelin.tucky.models.dao;

import android.database.Cursor;

import androidx.collection.ArrayMap;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.StringUtil;

import com.zaldelin.tucky.models.Subscription;
import com.zaldelin.tucky.models.TuckyAndSubscriptions;
import com.zaldelin.tucky.models.converter.LocalDateConverter;
import com.zaldelin.tucky.models.converter.TuckyStatusConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.threeten.bp.LocalDate;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TuckyAndSubscriptionsDao_Impl implements TuckyAndSubscriptionsDao {
  // Database used for both the Tucky query and the Subscription query, and for the transaction
  // around them.
  private final RoomDatabase __db;

  public TuckyAndSubscriptionsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public TuckyAndSubscriptions getTuckyAndSubscriptions(String id) {
    // A null id binds NULL and matches no row, so the method then returns null.
    final String _sql = "SELECT * FROM Tucky WHERE Id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    // The transaction covers both queries, so the Tucky row and its subscriptions are read from
    // the same state of the database.
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        // Maps Tucky Id to the list that is also attached to the result object; the helper fills
        // these lists.
        final ArrayMap<Long, ArrayList<Subscription>> _collectionSubscription = new ArrayMap<Long, ArrayList<Subscription>>();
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
        final TuckyAndSubscriptions _result;
        // Only the first row is mapped; the result is a single object or null.
        if(_cursor.moveToFirst()) {
          final String _tmpAddress;
          _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
          // Address goes to the constructor; the remaining columns are applied through setters.
          _result = new TuckyAndSubscriptions(_tmpAddress);
          final long _tmpId;
          _tmpId = _cursor.getLong(_cursorIndexOfId);
          _result.setId(_tmpId);
          _result.setAssociateChildId(_cursor.getString(_cursorIndexOfAssociateChildId));
          _result.setModelName(_cursor.getString(_cursorIndexOfModelName));
          _result.setSerialNumber(_cursor.getString(_cursorIndexOfSerialNumber));
          _result.setFirmwareRevision(_cursor.getString(_cursorIndexOfFirmwareRevision));
          _result.setHardwareRevision(_cursor.getString(_cursorIndexOfHardwareRevision));
          _result.setSoftwareRevision(_cursor.getString(_cursorIndexOfSoftwareRevision));
          _result.setManufacturerName(_cursor.getString(_cursorIndexOfManufacturerName));
          final Integer _tmp;
          if (_cursor.isNull(_cursorIndexOfStatus)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getInt(_cursorIndexOfStatus);
          }
          // Status is read as a nullable Integer so a NULL column reaches TuckyStatusConverter as
          // null instead of a number.
          _result.setStatus(TuckyStatusConverter.toStatus(_tmp));
          // A list is attached only when Id is not NULL; otherwise subscriptions keeps whatever
          // value the object was built with.
          if (!_cursor.isNull(_cursorIndexOfId)) {
            final Long _tmpKey;
            _tmpKey = _cursor.getLong(_cursorIndexOfId);
            // Reusing an existing list means rows with the same Id share one list.
            ArrayList<Subscription> _tmpSubscriptionsCollection = _collectionSubscription.get(_tmpKey);
            if (_tmpSubscriptionsCollection == null) {
              _tmpSubscriptionsCollection = new ArrayList<Subscription>();
              _collectionSubscription.put(_tmpKey, _tmpSubscriptionsCollection);
            }
            _result.subscriptions = _tmpSubscriptionsCollection;
          }
        } else {
          _result = null;
        }
        // Must run before returning, while the transaction is open; with no row the map is empty
        // and the helper returns at once.
        __fetchRelationshipSubscriptionAscomZaldelinTuckyModelsSubscription(_collectionSubscription);
        // Marked successful before the finally blocks run, so endTransaction commits instead of
        // rolling back.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<TuckyAndSubscriptions> getAll() {
    // Every Tucky row, in no specified order; each gets its subscriptions through the same
    // map-and-fill steps as the single lookup.
    final String _sql = "SELECT * FROM Tucky";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        final ArrayMap<Long, ArrayList<Subscription>> _collectionSubscription = new ArrayMap<Long, ArrayList<Subscription>>();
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
        // Presized to the cursor's row count.
        final List<TuckyAndSubscriptions> _result = new ArrayList<TuckyAndSubscriptions>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final TuckyAndSubscriptions _item;
          final String _tmpAddress;
          _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
          _item = new TuckyAndSubscriptions(_tmpAddress);
          final long _tmpId;
          _tmpId = _cursor.getLong(_cursorIndexOfId);
          _item.setId(_tmpId);
          _item.setAssociateChildId(_cursor.getString(_cursorIndexOfAssociateChildId));
          _item.setModelName(_cursor.getString(_cursorIndexOfModelName));
          _item.setSerialNumber(_cursor.getString(_cursorIndexOfSerialNumber));
          _item.setFirmwareRevision(_cursor.getString(_cursorIndexOfFirmwareRevision));
          _item.setHardwareRevision(_cursor.getString(_cursorIndexOfHardwareRevision));
          _item.setSoftwareRevision(_cursor.getString(_cursorIndexOfSoftwareRevision));
          _item.setManufacturerName(_cursor.getString(_cursorIndexOfManufacturerName));
          final Integer _tmp;
          if (_cursor.isNull(_cursorIndexOfStatus)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getInt(_cursorIndexOfStatus);
          }
          _item.setStatus(TuckyStatusConverter.toStatus(_tmp));
          // Rows sharing an Id end up with the same list object, so both see the same
          // subscriptions.
          if (!_cursor.isNull(_cursorIndexOfId)) {
            final Long _tmpKey;
            _tmpKey = _cursor.getLong(_cursorIndexOfId);
            ArrayList<Subscription> _tmpSubscriptionsCollection = _collectionSubscription.get(_tmpKey);
            if (_tmpSubscriptionsCollection == null) {
              _tmpSubscriptionsCollection = new ArrayList<Subscription>();
              _collectionSubscription.put(_tmpKey, _tmpSubscriptionsCollection);
            }
            _item.subscriptions = _tmpSubscriptionsCollection;
          }
          _result.add(_item);
        }
        // One batched subscription fetch for all collected Ids, instead of a query per Tucky row.
        __fetchRelationshipSubscriptionAscomZaldelinTuckyModelsSubscription(_collectionSubscription);
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  // Appends Subscription rows into the lists held in _map, matched by TuckyId; the map itself is
  // not changed, only the lists it holds.
  private void __fetchRelationshipSubscriptionAscomZaldelinTuckyModelsSubscription(
      ArrayMap<Long, ArrayList<Subscription>> _map) {
    final Set<Long> _keySet = _map.keySet();
    // No keys means no Tucky row had an Id, so no query is run.
    if (_keySet.isEmpty()) {
      return;
    }
    // Too many keys for one query's bind parameters: fetch in chunks
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Chunks share the original list objects, so rows fetched per chunk still land in the
      // caller's lists. Example with limit N and 2N+2 keys: recursive calls get N, N, then 2 keys.
      ArrayMap<Long, ArrayList<Subscription>> _tmpInnerMap = new ArrayMap<Long, ArrayList<Subscription>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      final int _limit = _map.size();
      int _mapIndex = 0;
      int _tmpIndex = 0;
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        // A full chunk is fetched at once and a fresh map started for the next keys.
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipSubscriptionAscomZaldelinTuckyModelsSubscription(_tmpInnerMap);
          _tmpInnerMap = new ArrayMap<Long, ArrayList<Subscription>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Fetches the final partial chunk; skipped when the key count is an exact multiple of the
      // limit.
      if (_tmpIndex > 0) {
        __fetchRelationshipSubscriptionAscomZaldelinTuckyModelsSubscription(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `Id`,`TuckyId`,`StartDate`,`EndDate` FROM `Subscription` WHERE `TuckyId` IN (");
    final int _inputSize = _keySet.size();
    // Adds one ? per key, comma-separated, so the argument count below equals the key count.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Keys are bound in key-set iteration order starting at index 1.
    for (Long _item : _keySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = __db.query(_stmt);
    try {
      // getColumnIndex returns -1 instead of throwing, and a missing key column leaves every list
      // empty.
      final int _itemKeyIndex = _cursor.getColumnIndex("TuckyId");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOfTuckyId = _cursor.getColumnIndexOrThrow("TuckyId");
      final int _cursorIndexOfStartDate = _cursor.getColumnIndexOrThrow("StartDate");
      final int _cursorIndexOfEndDate = _cursor.getColumnIndexOrThrow("EndDate");
      while(_cursor.moveToNext()) {
        final Long _tmpKey;
        // Rows with a NULL TuckyId cannot be matched to a list and are skipped.
        if (_cursor.isNull(_itemKeyIndex)) {
          _tmpKey = null;
        } else {
          _tmpKey = _cursor.getLong(_itemKeyIndex);
        }
        if (_tmpKey != null) {
          final ArrayList<Subscription> _tmpRelation = _map.get(_tmpKey);
          if (_tmpRelation != null) {
            final Subscription _item_1;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpTuckyId;
            _tmpTuckyId = _cursor.getLong(_cursorIndexOfTuckyId);
            final LocalDate _tmpStartDate;
            // Dates are stored as strings and turned into LocalDate by LocalDateConverter.
            _tmpStartDate = LocalDateConverter.toDate(_cursor.getString(_cursorIndexOfStartDate));
            final LocalDate _tmpEndDate;
            _tmpEndDate = LocalDateConverter.toDate(_cursor.getString(_cursorIndexOfEndDate));
            _item_1 = new Subscription(_tmpId,_tmpTuckyId,_tmpStartDate,_tmpEndDate);
            // Adding to the shared list makes the subscription visible through the Tucky object
            // that holds it.
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }
}
