package com.zaldelin.tucky.models.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.zaldelin.tucky.models.Day;

/**
 * get() yields null when the day has no row. Month is the 0-based Calendar.MONTH.
 */
@Dao
public interface DayDao {

    @Query("SELECT * FROM Day WHERE ChildId = :childId AND Year = :year AND Month = :month AND DayOfMonth = :day LIMIT 1")
    Day get(String childId, int year, int month, int day);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void save(Day day);
}
