package com.zaldelin.tucky.models;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.zaldelin.tucky.models.enums.DayStatus;

import java.util.Calendar;
import java.util.Date;

/**
 * Sync state of one calendar day for one child. Month is the 0-based Calendar.MONTH. Days are
 * removed along with their Child through the cascade.
 */
@Entity(foreignKeys = @ForeignKey(
        entity = Child.class, parentColumns = "Id", childColumns = "ChildId", onDelete = ForeignKey.CASCADE, onUpdate = ForeignKey.NO_ACTION
), indices = @Index(value = {"ChildId"}))
public class Day {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "Id")
    private Long mId;

    @ColumnInfo(name = "ChildId")
    private String mChildId;

    @ColumnInfo(name = "Year")
    private int mYear;

    @ColumnInfo(name = "Month")
    private int mMonth;

    @ColumnInfo(name = "DayOfMonth")
    private int mDayOfMonth;

    @ColumnInfo(name = "Status")
    private DayStatus mStatus;

    public Day(String childId, int year, int month, int dayOfMonth, DayStatus status) {
        mChildId = childId;
        mYear = year;
        mMonth = month;
        mDayOfMonth = dayOfMonth;
        mStatus = status;
    }

    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        mId = id;
    }

    public String getChildId() {
        return mChildId;
    }

    public int getYear() {
        return mYear;
    }

    public int getMonth() {
        return mMonth;
    }

    public int getDayOfMonth() {
        return mDayOfMonth;
    }

    public DayStatus getStatus() {
        return mStatus;
    }

    public void setStatus(DayStatus status) {
        mStatus = status;
    }

    /**
     * Local midnight at the start of the day.
     */
    public Date getStartDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(mYear, mMonth, mDayOfMonth, 0, 0, 0);
        return calendar.getTime();
    }

    /**
     * Last millisecond of the same local day, so an inclusive BETWEEN does not reach the next
     * day's midnight.
     */
    public Date getEndDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(mYear, mMonth, mDayOfMonth, 23, 59, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }
}
