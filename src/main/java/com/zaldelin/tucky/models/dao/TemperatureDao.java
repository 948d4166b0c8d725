/*
 * Declares the Temperature table operations: replacing saves of one reading, several readings or a
 * list, range and unsent queries, and two time-windowed reads measured against SQLite's current
 * clock.
 */
package com.zaldelin.tucky.models.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.zaldelin.tucky.models.event.Temperature;

import java.util.Date;
import java.util.List;

/**
 * getLast and getLast3hours only look at readings from the last 15 minutes or 3 hours; getLast
 * yields null when there is none.
 */
@Dao
public interface TemperatureDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void save(Temperature temperature);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void save(Temperature... temperatures);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void save(List<Temperature> temperatures);

    @Query("SELECT * FROM Temperature WHERE childId = :childId AND Date BETWEEN :start AND :end ORDER BY Date")
    List<Temperature> getAllBetween(String childId, Date start, Date end);

    @Query("SELECT * FROM Temperature WHERE Sent = 0")
    List<Temperature> getNoSent();

    /**
     * Date is compared with strftime('%s'), which gives Unix seconds. With now at 10000 the window
     * is 9100 < Date < 10300, both ends exclusive. Rows come newest first, so the newest reading
     * in the window is returned.
     */
    @Query("SELECT * FROM Temperature WHERE ChildId = :childId AND Date < CAST(strftime('%s', 'now', '+5 minutes') AS INT) AND Date > CAST(strftime('%s', 'now', '-15 minutes') AS INT) ORDER BY Date DESC")
    Temperature getLast(String childId);

    /**
     * Same upper bound, but the lower bound is 10800 seconds back, and every match is returned,
     * newest first.
     */
    @Query("SELECT * FROM Temperature WHERE ChildId = :childId AND Date < CAST(strftime('%s', 'now', '+5 minutes') AS INT) AND Date > CAST(strftime('%s', 'now', '-3 hours') AS INT) ORDER BY Date DESC")
    List<Temperature> getLast3hours(String childId);
}
