package com.zaldelin.tucky.models.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.zaldelin.tucky.models.event.Connection;

import java.util.Date;
import java.util.List;

/**
 * REPLACE overwrites a row with the same Id or the same (Date, ChildId, Status). getLast gives the
 * newest state whatever its age, or null when the child has none.
 */
@Dao
public interface ConnectionDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void save(Connection connection);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void save(List<Connection> connections);

    @Query("SELECT * FROM Connection WHERE childId = :childId AND Date BETWEEN :start AND :end ORDER BY Date")
    List<Connection> getAllBetween(String childId, Date start, Date end);

    @Query("SELECT * FROM Connection WHERE Sent = 0")
    List<Connection> getNoSent();

    @Query("SELECT * FROM Connection WHERE ChildId = :childId ORDER BY Date DESC, Id DESC LIMIT 1")
    Connection getLast(String childId);
}
