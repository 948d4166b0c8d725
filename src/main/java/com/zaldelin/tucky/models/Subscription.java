/*
 * Room entity for a dated subscription attached to one Tucky device; the non-unique TuckyId index
 * lets a device hold many rows, all deleted when the device row is deleted, and the LocalDate
 * columns go through a converter registered on the database.
 */
package com.zaldelin.tucky.models;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import org.threeten.bp.LocalDate;

@Entity(foreignKeys = @ForeignKey(entity =  Tucky.class, parentColumns = "Id", childColumns = "TuckyId", onDelete = ForeignKey.CASCADE, onUpdate = ForeignKey.NO_ACTION), indices = @Index(value = {"TuckyId"}))
public class Subscription {

    @PrimaryKey
    @ColumnInfo(name = "Id")
    private long mId;

    @ColumnInfo(name = "TuckyId")
    private long mTuckyId;

    @ColumnInfo(name = "StartDate")
    private LocalDate mStartDate;

    @ColumnInfo(name = "EndDate")
    private LocalDate mEndDate;

    public Subscription(long id, long tuckyId, LocalDate startDate, LocalDate endDate) {
        mId = id;
        mTuckyId = tuckyId;
        mStartDate = startDate;
        mEndDate = endDate;
    }

    // getId boxes the primitive; setId unboxes its argument, so passing null throws
    // NullPointerException.
    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        mId = id;
    }

    public long getTuckyId() {
        return mTuckyId;
    }

    public void setTuckyId(long tuckyId) {
        this.mTuckyId = tuckyId;
    }

    public LocalDate getStartDate() {
        return mStartDate;
    }

    public void setStartDate(LocalDate startDate) {
        this.mStartDate = startDate;
    }

    public LocalDate getEndDate() {
        return mEndDate;
    }

    public void setEndDate(LocalDate endDate) {
        this.mEndDate = endDate;
    }
}
