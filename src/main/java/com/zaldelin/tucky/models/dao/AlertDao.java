/*
 * Room access for Alert rows. Insert fails on a conflicting row, update matches by primary key,
 * and getNoSent returns rows whose Sent flag is 0.
 */
package com.zaldelin.tucky.models.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.zaldelin.tucky.models.event.Alert;

import java.util.List;

@Dao
public interface AlertDao {

    @Insert(onConflict = OnConflictStrategy.FAIL)
    void save(Alert alert);

    @Update
    void update(Alert alert);

    @Query("SELECT * FROM Alert WHERE Sent = 0")
    List<Alert> getNoSent();
}
