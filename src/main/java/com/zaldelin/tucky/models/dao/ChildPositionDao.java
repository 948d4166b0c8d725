package com.zaldelin.tucky.models.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.zaldelin.tucky.models.ChildPosition;

/**
 * REPLACE overwrites a row with the same key, including the unique ChildId, so a new position
 * for a child takes the place of the old one. get() yields null when nothing matches.
 */
@Dao
public interface ChildPositionDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void save(ChildPosition position);

    @Query("SELECT * FROM ChildPosition WHERE childId = :childId")
    ChildPosition get(String childId);
}
