/*
 * Room access for Child rows, where deleted and sent are 0/1 flags.
 */
package com.zaldelin.tucky.models.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.zaldelin.tucky.models.Child;

import java.util.List;

@Dao
public interface ChildDao {

    /**
     * Rows flagged deleted are hidden, so a soft-deleted child returns null.
     */
    @Query("SELECT * FROM Child WHERE id = :id AND deleted = 0")
    Child get(String id);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void save(Child child);

    @Delete
    void delete(Child child);

    /**
     * Removes every row regardless of its flags.
     */
    @Query("DELETE FROM Child")
    void deleteAll();

    /**
     * Sorted by name without regard to letter case.
     */
    @Query("SELECT * FROM Child WHERE deleted = 0 ORDER BY name COLLATE NOCASE")
    List<Child> getAll();

    @Update
    void update(Child child);

    @Query("SELECT * FROM Child WHERE sent = 0")
    List<Child> getNotSent();

    /**
     * Returns rows that are both flagged deleted and marked sent.
     */
    @Query("SELECT * FROM Child WHERE deleted = 1 AND sent = 1")
    List<Child> getDeleted();
}
