/*
 * Room access for ChildBattery rows: save replaces any row that conflicts, and get looks up a row
 * by child id.
 */
package com.zaldelin.tucky.models.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.zaldelin.tucky.models.ChildBattery;

@Dao
public interface ChildBatteryDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void save(ChildBattery battery);

    @Query("SELECT * FROM ChildBattery WHERE childId = :childId")
    ChildBattery get(String childId);
}
