/*
 * Builds, opens and checks the app's local SQLite database of eleven tables, and hands out its DAO
 * objects. createOpenHelper passes a RoomOpenHelper delegate to the configured
 * SupportSQLiteOpenHelper factory, so table creation, schema checks and the per-connection setup
 * in onOpen run when the helper first opens the file. Every table except Child hangs off Child,
 * directly or through Tucky, by ON DELETE CASCADE foreign keys. Each DAO getter builds its
 * implementation with this object the first time it is called and caches it in a volatile field,
 * so later calls return the same instance. createAllTables, dropAllTables, validateMigration,
 * createInvalidationTracker and clearAllTables each name the same eleven tables and must be kept
 * in step.
 */
package com.zaldelin.tucky.models;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.zaldelin.tucky.models.dao.AlertDao;
import com.zaldelin.tucky.models.dao.AlertDao_Impl;
import com.zaldelin.tucky.models.dao.ChildBatteryDao;
import com.zaldelin.tucky.models.dao.ChildBatteryDao_Impl;
import com.zaldelin.tucky.models.dao.ChildDao;
import com.zaldelin.tucky.models.dao.ChildDao_Impl;
import com.zaldelin.tucky.models.dao.ChildInformationDao;
import com.zaldelin.tucky.models.dao.ChildInformationDao_Impl;
import com.zaldelin.tucky.models.dao.ChildPositionDao;
import com.zaldelin.tucky.models.dao.ChildPositionDao_Impl;
import com.zaldelin.tucky.models.dao.CommentDao;
import com.zaldelin.tucky.models.dao.CommentDao_Impl;
import com.zaldelin.tucky.models.dao.ConnectionDao;
import com.zaldelin.tucky.models.dao.ConnectionDao_Impl;
import com.zaldelin.tucky.models.dao.DayDao;
import com.zaldelin.tucky.models.dao.DayDao_Impl;
import com.zaldelin.tucky.models.dao.SubscriptionDao;
import com.zaldelin.tucky.models.dao.SubscriptionDao_Impl;
import com.zaldelin.tucky.models.dao.TemperatureDao;
import com.zaldelin.tucky.models.dao.TemperatureDao_Impl;
import com.zaldelin.tucky.models.dao.TuckyAndSubscriptionsDao;
import com.zaldelin.tucky.models.dao.TuckyAndSubscriptionsDao_Impl;
import com.zaldelin.tucky.models.dao.TuckyDao;
import com.zaldelin.tucky.models.dao.TuckyDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Each DAO field starts null and is set at most once, inside a synchronized block of its getter.
   * volatile makes that write visible to the unlocked null check other threads run first.
   */
  private volatile ChildDao _childDao;

  private volatile ChildBatteryDao _childBatteryDao;

  private volatile ChildPositionDao _childPositionDao;

  private volatile ChildInformationDao _childInformationDao;

  private volatile TemperatureDao _temperatureDao;

  private volatile ConnectionDao _connectionDao;

  private volatile CommentDao _commentDao;

  private volatile AlertDao _alertDao;

  private volatile DayDao _dayDao;

  private volatile TuckyDao _tuckyDao;

  private volatile SubscriptionDao _subscriptionDao;

  private volatile TuckyAndSubscriptionsDao _tuckyAndSubscriptionsDao;

  /**
   * Gives the open helper a callback that creates the schema on a fresh file, checks it after an
   * upgrade and turns on foreign keys on every open. The helper is only configured here: nothing
   * touches the file until a readable or writable database is first requested.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 2 passed to the delegate is the schema version RoomOpenHelper compares with the version
    // stored in the file. The first string after the delegate must equal the value createAllTables
    // writes into room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      // Runs against a file with no schema yet, so the IF NOT EXISTS clauses on the tables only
      // matter if some already exist. The plain CREATE INDEX statements have no such clause and
      // would fail on an index that already exists.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Child is the root table: its text Id is the target of every ChildId and AssociateChildId
        // foreign key below. Deleting one Child row cascades to that child's battery, position,
        // information, temperature, comment, connection, alert, day and Tucky rows, and from Tucky
        // on to Subscription.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Child` (`Id` TEXT NOT NULL, `Sent` INTEGER NOT NULL, `Deleted` INTEGER NOT NULL, PRIMARY KEY(`Id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ChildBattery` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT, `ChildId` TEXT, `Sent` INTEGER NOT NULL, `Date` INTEGER, `Value` INTEGER NOT NULL, FOREIGN KEY(`ChildId`) REFERENCES `Child`(`Id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // The unique index allows at most one ChildBattery row per child id, so a second insert
        // for child "a" fails with a constraint error. SQLite treats NULLs as distinct in a unique
        // index, so any number of rows with a null ChildId are still allowed.
        _db.execSQL("CREATE UNIQUE INDEX `index_ChildBattery_ChildId` ON `ChildBattery` (`ChildId`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ChildPosition` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT, `ChildId` TEXT, `Sent` INTEGER NOT NULL, `Date` INTEGER, `Value` INTEGER, FOREIGN KEY(`ChildId`) REFERENCES `Child`(`Id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Same one-row-per-child rule as ChildBattery. Value is nullable here, while
        // ChildBattery's Value is NOT NULL.
        _db.execSQL("CREATE UNIQUE INDEX `index_ChildPosition_ChildId` ON `ChildPosition` (`ChildId`)");
        // Weight, Size, FeverAlertTemperature and EnablePositionAlert are NOT NULL, so an insert
        // must always supply them. The name, birth date, gender and picture columns may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ChildInformation` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT, `ChildId` TEXT, `Sent` INTEGER NOT NULL, `Date` INTEGER, `FirstName` TEXT, `LastName` TEXT, `BirthDate` INTEGER, `Weight` REAL NOT NULL, `Size` INTEGER NOT NULL, `Gender` INTEGER, `Picture` TEXT, `FeverAlertTemperature` REAL NOT NULL, `EnablePositionAlert` INTEGER NOT NULL, FOREIGN KEY(`ChildId`) REFERENCES `Child`(`Id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE UNIQUE INDEX `index_ChildInformation_ChildId` ON `ChildInformation` (`ChildId`)");
        // Id is INTEGER PRIMARY KEY without AUTOINCREMENT, so it aliases the rowid. An insert with
        // a null Id gets one more than the current largest Id, which can reuse numbers: with rows
        // 1 to 5, deleting 5 and inserting again yields 5. Alert's AUTOINCREMENT key never reuses
        // a number.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Temperature` (`Date` INTEGER NOT NULL, `ChildId` TEXT NOT NULL, `Sent` INTEGER NOT NULL, `Id` INTEGER, `Value` REAL NOT NULL, `Color` INTEGER, PRIMARY KEY(`Id`), FOREIGN KEY(`ChildId`) REFERENCES `Child`(`Id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // The plain ChildId index serves per-child lookups and the cascade delete from Child.
        // Duplicates are allowed in it.
        _db.execSQL("CREATE  INDEX `index_Temperature_ChildId` ON `Temperature` (`ChildId`)");
        // At most one reading per child per Date value: two rows for child "a" at Date 1000
        // conflict. The same Date for two different children is allowed.
        _db.execSQL("CREATE UNIQUE INDEX `index_Temperature_Date_ChildId` ON `Temperature` (`Date`, `ChildId`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Comment` (`Date` INTEGER NOT NULL, `ChildId` TEXT NOT NULL, `Sent` INTEGER NOT NULL, `Id` INTEGER, `Content` TEXT, `Type` INTEGER, PRIMARY KEY(`Id`), FOREIGN KEY(`ChildId`) REFERENCES `Child`(`Id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE  INDEX `index_Comment_ChildId` ON `Comment` (`ChildId`)");
        // All four columns must match for a conflict. Because NULLs are distinct in a unique
        // index, two rows with the same Date and ChildId and a null Type or Content never collide.
        _db.execSQL("CREATE UNIQUE INDEX `index_Comment_Date_ChildId_Type_Content` ON `Comment` (`Date`, `ChildId`, `Type`, `Content`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Connection` (`Date` INTEGER NOT NULL, `ChildId` TEXT NOT NULL, `Sent` INTEGER NOT NULL, `Id` INTEGER, `Status` INTEGER, PRIMARY KEY(`Id`), FOREIGN KEY(`ChildId`) REFERENCES `Child`(`Id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE  INDEX `index_Connection_ChildId` ON `Connection` (`ChildId`)");
        // Blocks a repeat of the same Status for the same child at the same Date. A different
        // Status at that Date is allowed, and so is a null Status.
        _db.execSQL("CREATE UNIQUE INDEX `index_Connection_Date_ChildId_Status` ON `Connection` (`Date`, `ChildId`, `Status`)");
        // Every column except Id is NOT NULL, and the unique index on Date, ChildId and Type
        // allows one alert of each type per child and Date.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Alert` (`Date` INTEGER NOT NULL, `ChildId` TEXT NOT NULL, `Sent` INTEGER NOT NULL, `Id` INTEGER PRIMARY KEY AUTOINCREMENT, `Type` INTEGER NOT NULL, FOREIGN KEY(`ChildId`) REFERENCES `Child`(`Id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE  INDEX `index_Alert_ChildId` ON `Alert` (`ChildId`)");
        _db.execSQL("CREATE UNIQUE INDEX `index_Alert_Date_ChildId_Type` ON `Alert` (`Date`, `ChildId`, `Type`)");
        // The date is kept as three separate integer columns. There is no unique index, so a child
        // may have several Day rows for the same date.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Day` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT, `ChildId` TEXT, `Year` INTEGER NOT NULL, `Month` INTEGER NOT NULL, `DayOfMonth` INTEGER NOT NULL, `Status` INTEGER, FOREIGN KEY(`ChildId`) REFERENCES `Child`(`Id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE  INDEX `index_Day_ChildId` ON `Day` (`ChildId`)");
        // Address is NOT NULL and unique, and each child id can be linked to at most one Tucky
        // row. AssociateChildId may be null, leaving a row unlinked. Deleting the linked Child
        // deletes the Tucky row itself rather than clearing the link.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Tucky` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `Address` TEXT NOT NULL, `AssociateChildId` TEXT, `ModelName` TEXT NOT NULL, `SerialNumber` TEXT NOT NULL, `FirmwareRevision` TEXT NOT NULL, `HardwareRevision` TEXT NOT NULL, `SoftwareRevision` TEXT NOT NULL, `ManufacturerName` TEXT NOT NULL, `Status` INTEGER, FOREIGN KEY(`AssociateChildId`) REFERENCES `Child`(`Id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE UNIQUE INDEX `index_Tucky_AssociateChildId` ON `Tucky` (`AssociateChildId`)");
        _db.execSQL("CREATE UNIQUE INDEX `index_Tucky_Address` ON `Tucky` (`Address`)");
        // Unlike the other tables, the dates here are TEXT and the foreign key points at Tucky.Id,
        // so deleting a Tucky row removes its subscriptions. Id is NOT NULL but is still an
        // INTEGER PRIMARY KEY and therefore a rowid alias.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Subscription` (`Id` INTEGER NOT NULL, `TuckyId` INTEGER NOT NULL, `StartDate` TEXT, `EndDate` TEXT, PRIMARY KEY(`Id`), FOREIGN KEY(`TuckyId`) REFERENCES `Tucky`(`Id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE  INDEX `index_Subscription_TuckyId` ON `Subscription` (`TuckyId`)");
        // This bookkeeping table is kept out of dropAllTables, clearAllTables and the invalidation
        // tracker.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row under id 42, overwriting any earlier value. The
        // stored string must match the first string passed to RoomOpenHelper below.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"d63a9eb70c28f87e5e91ef64329132d0\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `Child`");
        _db.execSQL("DROP TABLE IF EXISTS `ChildBattery`");
        _db.execSQL("DROP TABLE IF EXISTS `ChildPosition`");
        _db.execSQL("DROP TABLE IF EXISTS `ChildInformation`");
        _db.execSQL("DROP TABLE IF EXISTS `Temperature`");
        _db.execSQL("DROP TABLE IF EXISTS `Comment`");
        _db.execSQL("DROP TABLE IF EXISTS `Connection`");
        _db.execSQL("DROP TABLE IF EXISTS `Alert`");
        _db.execSQL("DROP TABLE IF EXISTS `Day`");
        _db.execSQL("DROP TABLE IF EXISTS `Tucky`");
        _db.execSQL("DROP TABLE IF EXISTS `Subscription`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stored before the callbacks run, so code they trigger can already reach the open
        // database through this object.
        mDatabase = _db;
        // SQLite leaves foreign key enforcement off on each new connection. Without this line none
        // of the ON DELETE CASCADE clauses would fire, and orphan rows could be inserted.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up table-change tracking on this connection before any callback gets a chance to
        // write.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsChild = new HashMap<String, TableInfo.Column>(3);
        // Column arguments are name, declared type, NOT NULL flag and position in the primary key.
        // A position of 1 marks the only key column and 0 marks a column outside the key.
        _columnsChild.put("Id", new TableInfo.Column("Id", "TEXT", true, 1));
        _columnsChild.put("Sent", new TableInfo.Column("Sent", "INTEGER", true, 0));
        _columnsChild.put("Deleted", new TableInfo.Column("Deleted", "INTEGER", true, 0));
        // Child has no foreign keys or indices, so empty sets are expected. An extra one in the
        // file would count as a mismatch.
        final HashSet<TableInfo.ForeignKey> _foreignKeysChild = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChild = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChild = new TableInfo("Child", _columnsChild, _foreignKeysChild, _indicesChild);
        // Reads the live schema for the named table from the opened file, for comparison with the
        // expected description.
        final TableInfo _existingChild = TableInfo.read(_db, "Child");
        if (! _infoChild.equals(_existingChild)) {
          throw new IllegalStateException("Migration didn't properly handle Child(com.zaldelin.tucky.models.Child).\n"
                  + " Expected:\n" + _infoChild + "\n"
                  + " Found:\n" + _existingChild);
        }
        final HashMap<String, TableInfo.Column> _columnsChildBattery = new HashMap<String, TableInfo.Column>(5);
        // The NOT NULL flag is false because the SQL declares the column only as INTEGER PRIMARY
        // KEY AUTOINCREMENT. Tucky's Id below is declared NOT NULL and so expects true.
        _columnsChildBattery.put("Id", new TableInfo.Column("Id", "INTEGER", false, 1));
        _columnsChildBattery.put("ChildId", new TableInfo.Column("ChildId", "TEXT", false, 0));
        _columnsChildBattery.put("Sent", new TableInfo.Column("Sent", "INTEGER", true, 0));
        _columnsChildBattery.put("Date", new TableInfo.Column("Date", "INTEGER", false, 0));
        _columnsChildBattery.put("Value", new TableInfo.Column("Value", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChildBattery = new HashSet<TableInfo.ForeignKey>(1);
        // Foreign key arguments are referenced table, ON DELETE action, ON UPDATE action, local
        // columns and referenced columns. Changing an action in the CREATE statement requires the
        // same change here.
        _foreignKeysChildBattery.add(new TableInfo.ForeignKey("Child", "CASCADE", "NO ACTION",Arrays.asList("ChildId"),Arrays.asList("Id")));
        final HashSet<TableInfo.Index> _indicesChildBattery = new HashSet<TableInfo.Index>(1);
        // The true flag matches CREATE UNIQUE INDEX. A plain CREATE INDEX would be described with
        // false.
        _indicesChildBattery.add(new TableInfo.Index("index_ChildBattery_ChildId", true, Arrays.asList("ChildId")));
        final TableInfo _infoChildBattery = new TableInfo("ChildBattery", _columnsChildBattery, _foreignKeysChildBattery, _indicesChildBattery);
        final TableInfo _existingChildBattery = TableInfo.read(_db, "ChildBattery");
        if (! _infoChildBattery.equals(_existingChildBattery)) {
          throw new IllegalStateException("Migration didn't properly handle ChildBattery(com.zaldelin.tucky.models.ChildBattery).\n"
                  + " Expected:\n" + _infoChildBattery + "\n"
                  + " Found:\n" + _existingChildBattery);
        }
        final HashMap<String, TableInfo.Column> _columnsChildPosition = new HashMap<String, TableInfo.Column>(5);
        _columnsChildPosition.put("Id", new TableInfo.Column("Id", "INTEGER", false, 1));
        _columnsChildPosition.put("ChildId", new TableInfo.Column("ChildId", "TEXT", false, 0));
        _columnsChildPosition.put("Sent", new TableInfo.Column("Sent", "INTEGER", true, 0));
        _columnsChildPosition.put("Date", new TableInfo.Column("Date", "INTEGER", false, 0));
        // Value is expected nullable here, as in the ChildPosition SQL, while ChildBattery's Value
        // is expected NOT NULL.
        _columnsChildPosition.put("Value", new TableInfo.Column("Value", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChildPosition = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysChildPosition.add(new TableInfo.ForeignKey("Child", "CASCADE", "NO ACTION",Arrays.asList("ChildId"),Arrays.asList("Id")));
        final HashSet<TableInfo.Index> _indicesChildPosition = new HashSet<TableInfo.Index>(1);
        _indicesChildPosition.add(new TableInfo.Index("index_ChildPosition_ChildId", true, Arrays.asList("ChildId")));
        final TableInfo _infoChildPosition = new TableInfo("ChildPosition", _columnsChildPosition, _foreignKeysChildPosition, _indicesChildPosition);
        final TableInfo _existingChildPosition = TableInfo.read(_db, "ChildPosition");
        if (! _infoChildPosition.equals(_existingChildPosition)) {
          throw new IllegalStateException("Migration didn't properly handle ChildPosition(com.zaldelin.tucky.models.ChildPosition).\n"
                  + " Expected:\n" + _infoChildPosition + "\n"
                  + " Found:\n" + _existingChildPosition);
        }
        // The initial capacity of 13 matches the number of columns put into the map.
        final HashMap<String, TableInfo.Column> _columnsChildInformation = new HashMap<String, TableInfo.Column>(13);
        _columnsChildInformation.put("Id", new TableInfo.Column("Id", "INTEGER", false, 1));
        _columnsChildInformation.put("ChildId", new TableInfo.Column("ChildId", "TEXT", false, 0));
        _columnsChildInformation.put("Sent", new TableInfo.Column("Sent", "INTEGER", true, 0));
        _columnsChildInformation.put("Date", new TableInfo.Column("Date", "INTEGER", false, 0));
        _columnsChildInformation.put("FirstName", new TableInfo.Column("FirstName", "TEXT", false, 0));
        _columnsChildInformation.put("LastName", new TableInfo.Column("LastName", "TEXT", false, 0));
        _columnsChildInformation.put("BirthDate", new TableInfo.Column("BirthDate", "INTEGER", false, 0));
        _columnsChildInformation.put("Weight", new TableInfo.Column("Weight", "REAL", true, 0));
        _columnsChildInformation.put("Size", new TableInfo.Column("Size", "INTEGER", true, 0));
        _columnsChildInformation.put("Gender", new TableInfo.Column("Gender", "INTEGER", false, 0));
        _columnsChildInformation.put("Picture", new TableInfo.Column("Picture", "TEXT", false, 0));
        // REAL with NOT NULL, matching FeverAlertTemperature REAL NOT NULL in the CREATE
        // statement.
        _columnsChildInformation.put("FeverAlertTemperature", new TableInfo.Column("FeverAlertTemperature", "REAL", true, 0));
        _columnsChildInformation.put("EnablePositionAlert", new TableInfo.Column("EnablePositionAlert", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChildInformation = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysChildInformation.add(new TableInfo.ForeignKey("Child", "CASCADE", "NO ACTION",Arrays.asList("ChildId"),Arrays.asList("Id")));
        final HashSet<TableInfo.Index> _indicesChildInformation = new HashSet<TableInfo.Index>(1);
        _indicesChildInformation.add(new TableInfo.Index("index_ChildInformation_ChildId", true, Arrays.asList("ChildId")));
        final TableInfo _infoChildInformation = new TableInfo("ChildInformation", _columnsChildInformation, _foreignKeysChildInformation, _indicesChildInformation);
        final TableInfo _existingChildInformation = TableInfo.read(_db, "ChildInformation");
        if (! _infoChildInformation.equals(_existingChildInformation)) {
          throw new IllegalStateException("Migration didn't properly handle ChildInformation(com.zaldelin.tucky.models.ChildInformation).\n"
                  + " Expected:\n" + _infoChildInformation + "\n"
                  + " Found:\n" + _existingChildInformation);
        }
        final HashMap<String, TableInfo.Column> _columnsTemperature = new HashMap<String, TableInfo.Column>(6);
        _columnsTemperature.put("Date", new TableInfo.Column("Date", "INTEGER", true, 0));
        _columnsTemperature.put("ChildId", new TableInfo.Column("ChildId", "TEXT", true, 0));
        _columnsTemperature.put("Sent", new TableInfo.Column("Sent", "INTEGER", true, 0));
        // Id is expected as key position 1 even though it is declared after Date, ChildId and
        // Sent. Declaration order does not affect the comparison.
        _columnsTemperature.put("Id", new TableInfo.Column("Id", "INTEGER", false, 1));
        _columnsTemperature.put("Value", new TableInfo.Column("Value", "REAL", true, 0));
        _columnsTemperature.put("Color", new TableInfo.Column("Color", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTemperature = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysTemperature.add(new TableInfo.ForeignKey("Child", "CASCADE", "NO ACTION",Arrays.asList("ChildId"),Arrays.asList("Id")));
        // Temperature has two indices, and both must be found with the same names, uniqueness and
        // columns.
        final HashSet<TableInfo.Index> _indicesTemperature = new HashSet<TableInfo.Index>(2);
        _indicesTemperature.add(new TableInfo.Index("index_Temperature_ChildId", false, Arrays.asList("ChildId")));
        // The columns are listed in the same order as in the CREATE UNIQUE INDEX statement for
        // this index.
        _indicesTemperature.add(new TableInfo.Index("index_Temperature_Date_ChildId", true, Arrays.asList("Date","ChildId")));
        final TableInfo _infoTemperature = new TableInfo("Temperature", _columnsTemperature, _foreignKeysTemperature, _indicesTemperature);
        final TableInfo _existingTemperature = TableInfo.read(_db, "Temperature");
        if (! _infoTemperature.equals(_existingTemperature)) {
          throw new IllegalStateException("Migration didn't properly handle Temperature(com.zaldelin.tucky.models.event.Temperature).\n"
                  + " Expected:\n" + _infoTemperature + "\n"
                  + " Found:\n" + _existingTemperature);
        }
        final HashMap<String, TableInfo.Column> _columnsComment = new HashMap<String, TableInfo.Column>(6);
        _columnsComment.put("Date", new TableInfo.Column("Date", "INTEGER", true, 0));
        _columnsComment.put("ChildId", new TableInfo.Column("ChildId", "TEXT", true, 0));
        _columnsComment.put("Sent", new TableInfo.Column("Sent", "INTEGER", true, 0));
        _columnsComment.put("Id", new TableInfo.Column("Id", "INTEGER", false, 1));
        _columnsComment.put("Content", new TableInfo.Column("Content", "TEXT", false, 0));
        _columnsComment.put("Type", new TableInfo.Column("Type", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysComment = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysComment.add(new TableInfo.ForeignKey("Child", "CASCADE", "NO ACTION",Arrays.asList("ChildId"),Arrays.asList("Id")));
        final HashSet<TableInfo.Index> _indicesComment = new HashSet<TableInfo.Index>(2);
        _indicesComment.add(new TableInfo.Index("index_Comment_ChildId", false, Arrays.asList("ChildId")));
        // The four-column unique index is expected with exactly the columns of the CREATE
        // statement: Date, ChildId, Type and Content.
        _indicesComment.add(new TableInfo.Index("index_Comment_Date_ChildId_Type_Content", true, Arrays.asList("Date","ChildId","Type","Content")));
        final TableInfo _infoComment = new TableInfo("Comment", _columnsComment, _foreignKeysComment, _indicesComment);
        final TableInfo _existingComment = TableInfo.read(_db, "Comment");
        if (! _infoComment.equals(_existingComment)) {
          throw new IllegalStateException("Migration didn't properly handle Comment(com.zaldelin.tucky.models.event.Comment).\n"
                  + " Expected:\n" + _infoComment + "\n"
                  + " Found:\n" + _existingComment);
        }
        final HashMap<String, TableInfo.Column> _columnsConnection = new HashMap<String, TableInfo.Column>(5);
        _columnsConnection.put("Date", new TableInfo.Column("Date", "INTEGER", true, 0));
        _columnsConnection.put("ChildId", new TableInfo.Column("ChildId", "TEXT", true, 0));
        _columnsConnection.put("Sent", new TableInfo.Column("Sent", "INTEGER", true, 0));
        _columnsConnection.put("Id", new TableInfo.Column("Id", "INTEGER", false, 1));
        _columnsConnection.put("Status", new TableInfo.Column("Status", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysConnection = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysConnection.add(new TableInfo.ForeignKey("Child", "CASCADE", "NO ACTION",Arrays.asList("ChildId"),Arrays.asList("Id")));
        final HashSet<TableInfo.Index> _indicesConnection = new HashSet<TableInfo.Index>(2);
        _indicesConnection.add(new TableInfo.Index("index_Connection_ChildId", false, Arrays.asList("ChildId")));
        // Status appears both as a nullable column and as the third column of the unique index.
        _indicesConnection.add(new TableInfo.Index("index_Connection_Date_ChildId_Status", true, Arrays.asList("Date","ChildId","Status")));
        final TableInfo _infoConnection = new TableInfo("Connection", _columnsConnection, _foreignKeysConnection, _indicesConnection);
        final TableInfo _existingConnection = TableInfo.read(_db, "Connection");
        if (! _infoConnection.equals(_existingConnection)) {
          throw new IllegalStateException("Migration didn't properly handle Connection(com.zaldelin.tucky.models.event.Connection).\n"
                  + " Expected:\n" + _infoConnection + "\n"
                  + " Found:\n" + _existingConnection);
        }
        final HashMap<String, TableInfo.Column> _columnsAlert = new HashMap<String, TableInfo.Column>(5);
        _columnsAlert.put("Date", new TableInfo.Column("Date", "INTEGER", true, 0));
        _columnsAlert.put("ChildId", new TableInfo.Column("ChildId", "TEXT", true, 0));
        _columnsAlert.put("Sent", new TableInfo.Column("Sent", "INTEGER", true, 0));
        _columnsAlert.put("Id", new TableInfo.Column("Id", "INTEGER", false, 1));
        // Alert's Type is expected NOT NULL, while Comment's Type is nullable.
        _columnsAlert.put("Type", new TableInfo.Column("Type", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAlert = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysAlert.add(new TableInfo.ForeignKey("Child", "CASCADE", "NO ACTION",Arrays.asList("ChildId"),Arrays.asList("Id")));
        final HashSet<TableInfo.Index> _indicesAlert = new HashSet<TableInfo.Index>(2);
        _indicesAlert.add(new TableInfo.Index("index_Alert_ChildId", false, Arrays.asList("ChildId")));
        _indicesAlert.add(new TableInfo.Index("index_Alert_Date_ChildId_Type", true, Arrays.asList("Date","ChildId","Type")));
        final TableInfo _infoAlert = new TableInfo("Alert", _columnsAlert, _foreignKeysAlert, _indicesAlert);
        final TableInfo _existingAlert = TableInfo.read(_db, "Alert");
        if (! _infoAlert.equals(_existingAlert)) {
          throw new IllegalStateException("Migration didn't properly handle Alert(com.zaldelin.tucky.models.event.Alert).\n"
                  + " Expected:\n" + _infoAlert + "\n"
                  + " Found:\n" + _existingAlert);
        }
        final HashMap<String, TableInfo.Column> _columnsDay = new HashMap<String, TableInfo.Column>(6);
        _columnsDay.put("Id", new TableInfo.Column("Id", "INTEGER", false, 1));
        _columnsDay.put("ChildId", new TableInfo.Column("ChildId", "TEXT", false, 0));
        _columnsDay.put("Year", new TableInfo.Column("Year", "INTEGER", true, 0));
        _columnsDay.put("Month", new TableInfo.Column("Month", "INTEGER", true, 0));
        _columnsDay.put("DayOfMonth", new TableInfo.Column("DayOfMonth", "INTEGER", true, 0));
        _columnsDay.put("Status", new TableInfo.Column("Status", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDay = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysDay.add(new TableInfo.ForeignKey("Child", "CASCADE", "NO ACTION",Arrays.asList("ChildId"),Arrays.asList("Id")));
        final HashSet<TableInfo.Index> _indicesDay = new HashSet<TableInfo.Index>(1);
        // Day expects only the non-unique ChildId index. A unique index added on its date columns
        // would have to be listed here as well.
        _indicesDay.add(new TableInfo.Index("index_Day_ChildId", false, Arrays.asList("ChildId")));
        final TableInfo _infoDay = new TableInfo("Day", _columnsDay, _foreignKeysDay, _indicesDay);
        final TableInfo _existingDay = TableInfo.read(_db, "Day");
        if (! _infoDay.equals(_existingDay)) {
          throw new IllegalStateException("Migration didn't properly handle Day(com.zaldelin.tucky.models.Day).\n"
                  + " Expected:\n" + _infoDay + "\n"
                  + " Found:\n" + _existingDay);
        }
        final HashMap<String, TableInfo.Column> _columnsTucky = new HashMap<String, TableInfo.Column>(10);
        // Unlike the other integer keys, this Id is declared NOT NULL, so its flag is true.
        _columnsTucky.put("Id", new TableInfo.Column("Id", "INTEGER", true, 1));
        _columnsTucky.put("Address", new TableInfo.Column("Address", "TEXT", true, 0));
        _columnsTucky.put("AssociateChildId", new TableInfo.Column("AssociateChildId", "TEXT", false, 0));
        _columnsTucky.put("ModelName", new TableInfo.Column("ModelName", "TEXT", true, 0));
        _columnsTucky.put("SerialNumber", new TableInfo.Column("SerialNumber", "TEXT", true, 0));
        _columnsTucky.put("FirmwareRevision", new TableInfo.Column("FirmwareRevision", "TEXT", true, 0));
        _columnsTucky.put("HardwareRevision", new TableInfo.Column("HardwareRevision", "TEXT", true, 0));
        _columnsTucky.put("SoftwareRevision", new TableInfo.Column("SoftwareRevision", "TEXT", true, 0));
        _columnsTucky.put("ManufacturerName", new TableInfo.Column("ManufacturerName", "TEXT", true, 0));
        _columnsTucky.put("Status", new TableInfo.Column("Status", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTucky = new HashSet<TableInfo.ForeignKey>(1);
        // The local column of this foreign key is AssociateChildId, not ChildId.
        _foreignKeysTucky.add(new TableInfo.ForeignKey("Child", "CASCADE", "NO ACTION",Arrays.asList("AssociateChildId"),Arrays.asList("Id")));
        final HashSet<TableInfo.Index> _indicesTucky = new HashSet<TableInfo.Index>(2);
        // Both Tucky indices are unique: one per linked child and one per Address.
        _indicesTucky.add(new TableInfo.Index("index_Tucky_AssociateChildId", true, Arrays.asList("AssociateChildId")));
        _indicesTucky.add(new TableInfo.Index("index_Tucky_Address", true, Arrays.asList("Address")));
        final TableInfo _infoTucky = new TableInfo("Tucky", _columnsTucky, _foreignKeysTucky, _indicesTucky);
        final TableInfo _existingTucky = TableInfo.read(_db, "Tucky");
        if (! _infoTucky.equals(_existingTucky)) {
          throw new IllegalStateException("Migration didn't properly handle Tucky(com.zaldelin.tucky.models.Tucky).\n"
                  + " Expected:\n" + _infoTucky + "\n"
                  + " Found:\n" + _existingTucky);
        }
        final HashMap<String, TableInfo.Column> _columnsSubscription = new HashMap<String, TableInfo.Column>(4);
        _columnsSubscription.put("Id", new TableInfo.Column("Id", "INTEGER", true, 1));
        _columnsSubscription.put("TuckyId", new TableInfo.Column("TuckyId", "INTEGER", true, 0));
        _columnsSubscription.put("StartDate", new TableInfo.Column("StartDate", "TEXT", false, 0));
        _columnsSubscription.put("EndDate", new TableInfo.Column("EndDate", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSubscription = new HashSet<TableInfo.ForeignKey>(1);
        // The only foreign key that targets Tucky instead of Child.
        _foreignKeysSubscription.add(new TableInfo.ForeignKey("Tucky", "CASCADE", "NO ACTION",Arrays.asList("TuckyId"),Arrays.asList("Id")));
        final HashSet<TableInfo.Index> _indicesSubscription = new HashSet<TableInfo.Index>(1);
        _indicesSubscription.add(new TableInfo.Index("index_Subscription_TuckyId", false, Arrays.asList("TuckyId")));
        final TableInfo _infoSubscription = new TableInfo("Subscription", _columnsSubscription, _foreignKeysSubscription, _indicesSubscription);
        final TableInfo _existingSubscription = TableInfo.read(_db, "Subscription");
        if (! _infoSubscription.equals(_existingSubscription)) {
          throw new IllegalStateException("Migration didn't properly handle Subscription(com.zaldelin.tucky.models.Subscription).\n"
                  + " Expected:\n" + _infoSubscription + "\n"
                  + " Found:\n" + _existingSubscription);
        }
      }
    }, "d63a9eb70c28f87e5e91ef64329132d0", "e1bc73f8fd3ce162d317379a8e2bdda2");
    // The file name comes from the Room configuration. For SupportSQLiteOpenHelper a null name
    // means an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The configured factory builds the actual helper, and the callback above runs inside it when
    // the database is first opened.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Lists the tables whose changes observers can be told about. A table missing from this list
    // cannot be observed, and the names must match the SQL table names exactly.
    return new InvalidationTracker(this, "Child","ChildBattery","ChildPosition","ChildInformation","Temperature","Comment","Connection","Alert","Day","Tucky","Subscription");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    final boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        // This has to run before beginTransaction, because SQLite ignores changes to foreign_keys
        // inside a transaction.
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // Inside the transaction this postpones foreign key checks until commit, so deleting rows
        // in any order does not fail partway through. Cascades from the first DELETE on Child may
        // already empty the child tables.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      _db.execSQL("DELETE FROM `Child`");
      _db.execSQL("DELETE FROM `ChildBattery`");
      _db.execSQL("DELETE FROM `ChildPosition`");
      _db.execSQL("DELETE FROM `ChildInformation`");
      _db.execSQL("DELETE FROM `Temperature`");
      _db.execSQL("DELETE FROM `Comment`");
      _db.execSQL("DELETE FROM `Connection`");
      _db.execSQL("DELETE FROM `Alert`");
      _db.execSQL("DELETE FROM `Day`");
      _db.execSQL("DELETE FROM `Tucky`");
      _db.execSQL("DELETE FROM `Subscription`");
      super.setTransactionSuccessful();
    } finally {
      // Commits if setTransactionSuccessful was reached and rolls back otherwise, so on a failed
      // DELETE no table is left partly cleared.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // The cursor returned by the checkpoint query is closed at once. Only the side effect of
      // writing the WAL back into the main file is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when an outer transaction is
      // still open on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ChildDao childDao() {
    if (_childDao != null) {
      return _childDao;
    } else {
      synchronized(this) {
        if(_childDao == null) {
          // The DAO gets this database object, so its queries share this object's helper and
          // invalidation tracker.
          _childDao = new ChildDao_Impl(this);
        }
        return _childDao;
      }
    }
  }

  @Override
  public ChildBatteryDao childBatteryDao() {
    if (_childBatteryDao != null) {
      return _childBatteryDao;
    } else {
      synchronized(this) {
        if(_childBatteryDao == null) {
          _childBatteryDao = new ChildBatteryDao_Impl(this);
        }
        return _childBatteryDao;
      }
    }
  }

  @Override
  public ChildPositionDao childPositionDao() {
    if (_childPositionDao != null) {
      return _childPositionDao;
    } else {
      synchronized(this) {
        if(_childPositionDao == null) {
          _childPositionDao = new ChildPositionDao_Impl(this);
        }
        return _childPositionDao;
      }
    }
  }

  @Override
  public ChildInformationDao childInformationDao() {
    if (_childInformationDao != null) {
      return _childInformationDao;
    } else {
      synchronized(this) {
        if(_childInformationDao == null) {
          _childInformationDao = new ChildInformationDao_Impl(this);
        }
        return _childInformationDao;
      }
    }
  }

  @Override
  public TemperatureDao temperatureDao() {
    if (_temperatureDao != null) {
      return _temperatureDao;
    } else {
      synchronized(this) {
        if(_temperatureDao == null) {
          // Created at most once for the life of this database object, and never released or
          // rebuilt.
          _temperatureDao = new TemperatureDao_Impl(this);
        }
        return _temperatureDao;
      }
    }
  }

  @Override
  public ConnectionDao connectionDao() {
    if (_connectionDao != null) {
      return _connectionDao;
    } else {
      synchronized(this) {
        if(_connectionDao == null) {
          _connectionDao = new ConnectionDao_Impl(this);
        }
        return _connectionDao;
      }
    }
  }

  @Override
  public CommentDao commentDao() {
    if (_commentDao != null) {
      return _commentDao;
    } else {
      synchronized(this) {
        if(_commentDao == null) {
          _commentDao = new CommentDao_Impl(this);
        }
        return _commentDao;
      }
    }
  }

  @Override
  public AlertDao alertDao() {
    if (_alertDao != null) {
      return _alertDao;
    } else {
      synchronized(this) {
        if(_alertDao == null) {
          _alertDao = new AlertDao_Impl(this);
        }
        return _alertDao;
      }
    }
  }

  @Override
  public DayDao dayDao() {
    if (_dayDao != null) {
      return _dayDao;
    } else {
      synchronized(this) {
        if(_dayDao == null) {
          _dayDao = new DayDao_Impl(this);
        }
        return _dayDao;
      }
    }
  }

  @Override
  public TuckyDao tuckyDao() {
    if (_tuckyDao != null) {
      return _tuckyDao;
    } else {
      synchronized(this) {
        if(_tuckyDao == null) {
          // Same pattern. The lock is the database object itself, which all getters share, so two
          // different DAOs are never created at the same moment.
          _tuckyDao = new TuckyDao_Impl(this);
        }
        return _tuckyDao;
      }
    }
  }

  @Override
  public SubscriptionDao subscriptionDao() {
    if (_subscriptionDao != null) {
      return _subscriptionDao;
    } else {
      synchronized(this) {
        if(_subscriptionDao == null) {
          _subscriptionDao = new SubscriptionDao_Impl(this);
        }
        return _subscriptionDao;
      }
    }
  }

  @Override
  public TuckyAndSubscriptionsDao tuckyAndSubscriptionsDao() {
    if (_tuckyAndSubscriptionsDao != null) {
      return _tuckyAndSubscriptionsDao;
    } else {
      synchronized(this) {
        if(_tuckyAndSubscriptionsDao == null) {
          // Built against the same database object as tuckyDao and subscriptionDao, so all three
          // work on the same Tucky and Subscription tables.
          _tuckyAndSubscriptionsDao = new TuckyAndSubscriptionsDao_Impl(this);
        }
        return _tuckyAndSubscriptionsDao;
      }
    }
  }
}
