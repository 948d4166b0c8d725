/*
 * Implements SubscriptionDao over a RoomDatabase: save binds a Subscription's Id, TuckyId and
 * start and end dates into an INSERT OR REPLACE and runs it in a transaction, which endTransaction
 * rolls back if the insert throws.
 */
package com.zaldelin.tucky.models.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zaldelin.tucky.models.Subscription;
import com.zaldelin.tucky.models.converter.LocalDateConverter;

@SuppressWarnings("unchecked")
public final class SubscriptionDao_Impl implements SubscriptionDao {
  private final RoomDatabase __db;

  /**
   * Holds the INSERT SQL and the per-entity binding; it is created once so each save reuses it.
   */
  private final EntityInsertionAdapter __insertionAdapterOfSubscription;

  public SubscriptionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSubscription = new EntityInsertionAdapter<Subscription>(__db) {
      @Override
      public String createQuery() {
        // The Id comes from the server, so a reloaded subscription replaces its stored row.
        return "INSERT OR REPLACE INTO `Subscription`(`Id`,`TuckyId`,`StartDate`,`EndDate`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Subscription value) {
        // getId() boxes a primitive long, so it is never null.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getTuckyId());
        final String _tmp;
        _tmp = LocalDateConverter.fromDate(value.getStartDate());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = LocalDateConverter.fromDate(value.getEndDate());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
      }
    };
  }

  @Override
  public void save(final Subscription subscription) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfSubscription.insert(subscription);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
