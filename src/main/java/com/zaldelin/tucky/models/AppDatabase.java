/*
 * Declares the Room database for the app: eleven entity tables, six type converter classes for
 * columns Room cannot store directly, and one abstract DAO accessor per data area, whose bodies
 * Room generates. Callers reach it only through getInstance, which lazily builds a single database
 * object backed by one file and hands that object to every later caller. The builder allows
 * queries on the main thread, so entity callbacks such as onSent can save through a DAO on
 * whatever thread calls them. One hand-written migration covers schema version 1 to 2, and the
 * builder's destructive fallback handles any other upgrade.
 */
package com.zaldelin.tucky.models;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.zaldelin.tucky.models.converter.ConnectionStatusConverter;
import com.zaldelin.tucky.models.converter.DateConverter;
import com.zaldelin.tucky.models.converter.DayStatusConverter;
import com.zaldelin.tucky.models.converter.GenderConverter;
import com.zaldelin.tucky.models.converter.LocalDateConverter;
import com.zaldelin.tucky.models.converter.PositionConverter;
import com.zaldelin.tucky.models.dao.AlertDao;
import com.zaldelin.tucky.models.dao.ChildBatteryDao;
import com.zaldelin.tucky.models.dao.ChildDao;
import com.zaldelin.tucky.models.dao.ChildInformationDao;
import com.zaldelin.tucky.models.dao.ChildPositionDao;
import com.zaldelin.tucky.models.dao.CommentDao;
import com.zaldelin.tucky.models.dao.ConnectionDao;
import com.zaldelin.tucky.models.dao.DayDao;
import com.zaldelin.tucky.models.dao.SubscriptionDao;
import com.zaldelin.tucky.models.dao.TemperatureDao;
import com.zaldelin.tucky.models.dao.TuckyAndSubscriptionsDao;
import com.zaldelin.tucky.models.dao.TuckyDao;
import com.zaldelin.tucky.models.event.Alert;
import com.zaldelin.tucky.models.event.Comment;
import com.zaldelin.tucky.models.event.Connection;
import com.zaldelin.tucky.models.event.Temperature;

/**
 * Room compares this version with the one recorded in the database file to decide whether
 * migrations must run, so it has to rise whenever an entity's columns change; with exportSchema
 * off, no schema history is written out.
 */
@Database(entities = {Child.class, ChildInformation.class, ChildPosition.class, ChildBattery.class, Temperature.class, Alert.class, Day.class, Comment.class, Connection.class, Tucky.class, Subscription.class}, version = 5, exportSchema = false)
@TypeConverters({DateConverter.class, GenderConverter.class, DayStatusConverter.class, PositionConverter.class, ConnectionStatusConverter.class, LocalDateConverter.class})
public abstract class AppDatabase extends RoomDatabase {
    // Name of the file in the app's database directory; a different name opens a separate, empty
    // database instead of renaming the existing one.
    private static final String DB_NAME = "database.db";
    // Written only inside the synchronized getInstance; volatile makes the finished object visible
    // to threads that read the field.
    private static volatile AppDatabase mInstance;

    public abstract ChildDao childDao();
    public abstract ChildInformationDao childInformationDao();
    public abstract ChildPositionDao childPositionDao();
    public abstract ChildBatteryDao childBatteryDao();
    public abstract TemperatureDao temperatureDao();
    public abstract AlertDao alertDao();
    public abstract DayDao dayDao();
    public abstract CommentDao commentDao();
    public abstract ConnectionDao connectionDao();
    public abstract TuckyDao tuckyDao();
    public abstract TuckyAndSubscriptionsDao tuckyAndSubscriptionsDao();
    public abstract SubscriptionDao subscriptionDao();

    // Returns one shared instance, built on the first call and reused after that. Synchronized so
    // concurrent first calls share one instance.
    public static synchronized AppDatabase getInstance(Context context) {
        // Only the first caller's context builds the database; later calls ignore their context
        // argument.
        if (mInstance == null) {
            mInstance = create(context);
        }
        return mInstance;
    }

    private static AppDatabase create(final Context context) {
        // Room applies registered migrations only when they chain from the stored version all the
        // way to 5; when no such chain exists, the destructive fallback drops and recreates every
        // table, discarding local rows. allowMainThreadQueries removes Room's check that otherwise
        // throws when a DAO call runs on the main thread.
        return Room.databaseBuilder(context, AppDatabase.class, DB_NAME)
                .fallbackToDestructiveMigration()
                .addMigrations(MIGRATION_1_2)
                .allowMainThreadQueries()
                .build();
    }

    // Rebuilds the ChildInformation table and adds the Tucky and Subscription tables.
    private static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // SQLite cannot change an existing column's constraints, so the table is rebuilt:
            // create the new definition, copy the rows, drop the old table, rename the copy. The
            // copy has to run before the drop or every row is lost.
            database.execSQL("CREATE TABLE IF NOT EXISTS `ChildInformation_new` " +
                    "(`Id` INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "`ChildId` TEXT, " +
                    "`Sent` INTEGER NOT NULL, " +
                    "`Date` INTEGER, " +
                    "`FirstName` TEXT, " +
                    "`LastName` TEXT, " +
                    "`BirthDate` INTEGER, " +
                    "`Weight` REAL NOT NULL, " +
                    "`Size` INTEGER NOT NULL, " +
                    "`Gender` INTEGER, " +
                    "`Picture` TEXT, " +
                    "`FeverAlertTemperature` REAL NOT NULL, " +
                    "`EnablePositionAlert` INTEGER NOT NULL, " +
                    "FOREIGN KEY(`ChildId`) REFERENCES `Child`(`Id`) ON UPDATE NO ACTION ON DELETE CASCADE )");

            // The unique index allows at most one information row per child, matching the unique
            // ChildId index on the entity; the copy below fails if the old table holds two rows
            // for the same child.
            database.execSQL("CREATE UNIQUE INDEX `index_ChildInformation_new_ChildId` ON `ChildInformation_new` (`ChildId`)");
            database.execSQL("INSERT INTO ChildInformation_new (Id, ChildId, Sent, Date, FirstName, LastName, BirthDate, Weight, Size, Gender, Picture, FeverAlertTemperature, EnablePositionAlert) SELECT Id, ChildId, Sent, Date, FirstName, LastName, BirthDate, Weight, Size, Gender, Picture, FeverAlertTemperature, EnablePositionAlert FROM ChildInformation");
            database.execSQL("DROP TABLE ChildInformation");
            database.execSQL("ALTER TABLE ChildInformation_new RENAME TO ChildInformation");

            // New device table: Address and AssociateChildId each get a unique index below, and
            // deleting a Child deletes the device row linked to it.
            database.execSQL("CREATE TABLE IF NOT EXISTS `Tucky` " +
                    "(`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`Address` TEXT NOT NULL, " +
                    "`AssociateChildId` TEXT, " +
                    "`ModelName` TEXT NOT NULL, " +
                    "`SerialNumber` TEXT NOT NULL, " +
                    "`FirmwareRevision` TEXT NOT NULL, " +
                    "`HardwareRevision` TEXT NOT NULL, " +
                    "`SoftwareRevision` TEXT NOT NULL, " +
                    "`ManufacturerName` TEXT NOT NULL, " +
                    "`Status` INTEGER, " +
                    "FOREIGN KEY(`AssociateChildId`) REFERENCES `Child`(`Id`) ON UPDATE NO ACTION ON DELETE CASCADE )");

            database.execSQL("CREATE UNIQUE INDEX `index_Tucky_AssociateChildId` ON `Tucky` (`AssociateChildId`)");
            database.execSQL("CREATE UNIQUE INDEX `index_Tucky_Address` ON `Tucky` (`Address`)");

            // Subscription Id has no AUTOINCREMENT, so each row's id comes from whoever inserts
            // it; deleting a Tucky row deletes its subscriptions.
            database.execSQL("CREATE TABLE IF NOT EXISTS `Subscription` " +
                    "(`Id` INTEGER NOT NULL, " +
                    "`TuckyId` INTEGER NOT NULL, " +
                    "`StartDate` TEXT, " +
                    "`EndDate` TEXT, " +
                    "PRIMARY KEY(`Id`), " +
                    "FOREIGN KEY(`TuckyId`) REFERENCES `Tucky`(`Id`) ON UPDATE NO ACTION ON DELETE CASCADE )");

            // Not unique, so one device can hold many subscriptions; the index serves lookups by
            // TuckyId, such as the relation that fills TuckyAndSubscriptions.
            database.execSQL("CREATE INDEX `index_Subscription_TuckyId` ON `Subscription` (`TuckyId`)");
        }
    };

}
