/*
 * Represents a paired device: persisted columns hold its address, an optional link to a child,
 * device information strings and a connection status, while @Ignore fields hold live Bluetooth
 * state that Room never stores. Unique indexes allow only one row per address and only one device
 * per child, and deleting the child deletes the device row. The non-persisted fields (GATT handle,
 * three scheduled timeouts and an initialisation step counter) are null or 0 on every object Room
 * loads, so callers have to set them again after a load.
 */
package com.zaldelin.tucky.models;

import android.bluetooth.BluetoothGatt;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import java.util.concurrent.ScheduledFuture;

@Entity(tableName = "Tucky", indices = {@Index(value = {"AssociateChildId"}, unique = true), @Index(value = {"Address"}, unique = true)}, foreignKeys = @ForeignKey(entity =  Child.class, parentColumns = "Id", childColumns = "AssociateChildId", onDelete = ForeignKey.CASCADE, onUpdate = ForeignKey.NO_ACTION))
public class Tucky {

    // Each status carries a fixed integer code; toInt and fromInt map between them, so fromInt(4)
    // gives CONNECTED.
    public enum Status {
        UNKNOWN(0),
        DISCONNECTED(1),
        CONNECTING(2),
        INITIALING(3),
        CONNECTED(4),
        DISCONNECTING(5),
        RECONNECTING(6);

        private int value;

        Status(int value) {
            this.value = value;
        }

        public int toInt() {
            return this.value;
        }


        /**
         * Linear scan over the seven values; a code with no match, such as 9, falls back to
         * UNKNOWN instead of throwing.
         */
        public static Status fromInt(int value) {
            for (Status status : Status.values())
                if (status.value == value)
                    return status;
            return UNKNOWN;
        }

    }

    // A primitive id of 0 means the row has not been inserted yet; Room then generates the key on
    // insert.
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "Id")
    private long mId;

    @ColumnInfo(name = "Address")
    private String mAddress;

    // Null means no child is linked, which isAssociated reports; SQLite treats NULLs as distinct
    // in a unique index, so any number of unlinked devices can coexist.
    @ColumnInfo(name = "AssociateChildId")
    private String mAssociateChildId;

    // Empty-string defaults keep these NOT NULL columns valid before the device information has
    // been read.
    @ColumnInfo(name = "ModelName")
    private String mModelName = "";

    @ColumnInfo(name = "SerialNumber")
    private String mSerialNumber = "";

    @ColumnInfo(name = "FirmwareRevision")
    private String mFirmwareRevision = "";

    @ColumnInfo(name = "HardwareRevision")
    private String mHardwareRevision = "";

    @ColumnInfo(name = "SoftwareRevision")
    private String mSoftwareRevision = "";

    @ColumnInfo(name = "ManufacturerName")
    private String mManufacturerName = "";

    @ColumnInfo(name = "Status")
    private Status mStatus = Status.UNKNOWN;

    // Live connection handle; never stored, so it is null after every load.
    @Ignore
    private BluetoothGatt mGatt = null;

    // Holders for scheduled tasks; a setter replaces the reference without cancelling the previous
    // future, so cancelling is up to the caller.
    @Ignore
    private ScheduledFuture<?> mConnectionTimeout = null;

    @Ignore
    private ScheduledFuture<?> mInitialisationTimeout = null;

    @Ignore
    private ScheduledFuture<?> mLongDisconnectionTimeout = null;

    // This is a step counter. It is set back to 0 by resetInitialisationState and advanced one step
    // at a time by incInitialisationState.
    @Ignore
    private int mInitialisationState = 0;

    // Room uses this constructor; the address must be non-null because the column is NOT NULL with
    // a unique index.
    public Tucky(String address) {
        mAddress = address;
    }

    @Override
    public String toString() {
        return "Tucky{" +
                "mId=" + mId +
                ", mAddress='" + mAddress + '\'' +
                "mStatus='" + mStatus + '\'' +
                '}';
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getAssociateChildId() {
        return mAssociateChildId;
    }

    public void setAssociateChildId(String associateChildId) {
        mAssociateChildId = associateChildId;
    }

    public boolean isAssociated() {
        return mAssociateChildId != null;
    }

    public String getModelName() {
        return mModelName;
    }

    public void setModelName(String modelName) {
        mModelName = modelName;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        mSerialNumber = serialNumber;
    }

    public String getFirmwareRevision() {
        return mFirmwareRevision;
    }

    public void setFirmwareRevision(String firmwareRevision) {
        mFirmwareRevision = firmwareRevision;
    }

    public String getHardwareRevision() {
        return mHardwareRevision;
    }

    public void setHardwareRevision(String hardwareRevision) {
        mHardwareRevision = hardwareRevision;
    }

    public String getSoftwareRevision() {
        return mSoftwareRevision;
    }

    public void setSoftwareRevision(String softwareRevision) {
        mSoftwareRevision = softwareRevision;
    }

    public String getManufacturerName() {
        return mManufacturerName;
    }

    public void setManufacturerName(String manufacturerName) {
        mManufacturerName = manufacturerName;
    }

    public Status getStatus() {
        return mStatus;
    }

    public void setStatus(Status status) {
        mStatus = status;
    }

    public BluetoothGatt getGatt() {
        return mGatt;
    }

    public void setGatt(BluetoothGatt gatt) {
        mGatt = gatt;
    }

    public ScheduledFuture<?> getConnectionTimeout() {
        return mConnectionTimeout;
    }

    public void setConnectionTimeout(ScheduledFuture<?> connectionTimeout) {
        mConnectionTimeout = connectionTimeout;
    }

    public ScheduledFuture<?> getInitialisationTimeout() {
        return mInitialisationTimeout;
    }

    public void setInitialisationTimeout(ScheduledFuture<?> initialisationTimeout) {
        mInitialisationTimeout = initialisationTimeout;
    }

    public ScheduledFuture<?> getLongDisconnectionTimeout() {
        return mLongDisconnectionTimeout;
    }

    public void setLongDisconnectionTimeout(ScheduledFuture<?> longDisconnectionTimeout) {
        mLongDisconnectionTimeout = longDisconnectionTimeout;
    }

    public int getInitialisationState() {
        return mInitialisationState;
    }

    public void resetInitialisationState() {
        mInitialisationState = 0;
    }

    public void incInitialisationState() {
        mInitialisationState++;
    }
}
