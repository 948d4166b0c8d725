package com.zaldelin.tucky.models.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;

import com.zaldelin.tucky.models.Subscription;

/**
 * The Id comes from the server, so saving a known subscription again replaces its row.
 */
@Dao
public interface SubscriptionDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void save(Subscription subscription);
}
