/*
 * Declares the Comment table operations: single or batch saves that replace a conflicting row, one
 * child's comments within an inclusive date range ordered oldest first, and all comments whose
 * Sent flag is 0, in no set order.
 */
package com.zaldelin.tucky.models.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.zaldelin.tucky.models.event.Comment;

import java.util.Date;
import java.util.List;

/**
 * REPLACE overwrites a row with the same Id or the same (Date, ChildId, Type, Content).
 */
@Dao
public interface CommentDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void save(Comment comment);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void save(List<Comment> comments);

    @Query("SELECT * FROM Comment WHERE childId = :childId AND Date BETWEEN :start AND :end ORDER BY Date")
    List<Comment> getAllBetween(String childId, Date start, Date end);

    @Query("SELECT * FROM Comment WHERE Sent = 0")
    List<Comment> getNoSent();
}
