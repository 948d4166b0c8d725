/*
 * Room access to ChildInformation: save inserts, replacing a row whose key conflicts; get finds
 * one by child id, or null when none matches.
 */
package com.zaldelin.tucky.models.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.zaldelin.tucky.models.ChildInformation;

@Dao
public interface ChildInformationDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void save(ChildInformation information);

    @Query("SELECT * FROM ChildInformation WHERE childId = :childId")
    ChildInformation get(String childId);
}
