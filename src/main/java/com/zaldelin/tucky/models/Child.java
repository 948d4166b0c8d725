/*
 * Room entity for the Child table, keyed by a caller-supplied string Id and carrying Deleted and
 * Sent flags; battery, information and position rows, and any Tucky device linked to the child,
 * reference this Id and are deleted with it through cascading foreign keys.
 */
package com.zaldelin.tucky.models;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "Child")
public class Child {
    /**
     * Intent action strings for broadcasts about a child being deleted or created; sender and
     * receivers have to use these exact constants.
     */
    public static final String BROADCAST_DELETE_CHILD = "com.zaldelin.tucky.models.Child.BROADCAST_DELETE_CHILD";
    public static final String BROADCAST_CREATE_CHILD = "com.zaldelin.tucky.models.Child.BROADCAST_CREATE_CHILD";

    @PrimaryKey
    @ColumnInfo(name = "Id")
    private @NonNull
    String mId;

    @ColumnInfo(name = "Deleted")
    private boolean mDeleted;

    @ColumnInfo(name = "Sent")
    private boolean mSent;

    public boolean isSent() {
        return mSent;
    }

    public void setSent(boolean sent) {
        this.mSent = sent;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public void setDeleted(boolean deleted) {
        mDeleted = deleted;
    }

    public @NonNull String getId() {
        return mId;
    }

    public void setId(@NonNull String id) {
        mId = id;
    }

    @NonNull
    @Override
    public String toString() {
        return String.format("Child %s", mId);
    }

    /**
     * Room builds rows through this constructor; id must be non-null because it is the primary
     * key.
     */
    public Child(@NonNull String id, boolean deleted, boolean sent) {
        mId = id;
        mDeleted = deleted;
        mSent = sent;
    }
}
