/*
 * Sets up a SQLite database with three tables for video links, screenshot links and app entries,
 * and hands out one shared AppDao for it. createOpenHelper wraps a schema-version-5 delegate in a
 * RoomOpenHelper and passes it to the configured helper factory. The library then calls
 * createAllTables on a new database, onOpen on every open, and validateMigration after migrations
 * run. clearAllTables, the invalidation tracker and dropAllTables all cover the same three tables,
 * so a new table has to be added in each place.
 */
package com.drareren.screenrecorder.data.local;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;
import com.drareren.screenrecorder.data.local.dao.AppDao;
import com.drareren.screenrecorder.data.local.dao.AppDaoImpl;

import java.util.HashMap;
import java.util.HashSet;

public class AppDatabase_Impl extends AppDatabase {
  /**
   * Declared volatile so the unlocked read in appDao sees a fully built instance once another
   * thread has stored it.
   */
  private volatile AppDao _appDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's schema version is 5. RoomOpenHelper compares the first hash string passed
    // after the delegate with the row kept in room_master_table, so that string must equal the
    // value createAllTables inserts.
    final RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // With INTEGER PRIMARY KEY AUTOINCREMENT, inserting a NULL _id makes SQLite assign a new
        // id that is never reused, so ids only grow. The DAO's newest-first ordering relies on
        // this.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tbl_video` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `video_link` TEXT, `video_link_sd_card` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tbl_screenshot` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `screenshot_link` TEXT, `screenshot_link_sd_card` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tbl_app` (`icon` BLOB, `_id` INTEGER PRIMARY KEY AUTOINCREMENT, `app_name` TEXT, `package_name` TEXT)");
        // The master table keeps the schema identity hash under the fixed id 42. INSERT OR REPLACE
        // keeps it to a single row if this step runs again.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"7ee7d5bb5e23ce6e4fcc595244032bc9\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the three entity tables are dropped; room_master_table stays.
        _db.execSQL("DROP TABLE IF EXISTS `tbl_video`");
        _db.execSQL("DROP TABLE IF EXISTS `tbl_screenshot`");
        _db.execSQL("DROP TABLE IF EXISTS `tbl_app`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Callbacks are optional, so a null list is skipped; otherwise each one runs in list
        // order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The handle is stored and the invalidation tracker is initialised before user callbacks
        // run, so any callback that queries or observes tables finds them ready.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Rebuilds the expected shape of each table and compares it with what TableInfo.read finds
        // on disk. In each Column, false marks the column as nullable, and the last argument is
        // its primary-key position: 1 for _id, 0 for the others.
        final HashMap<String, TableInfo.Column> _columnsTblVideo = new HashMap<String, TableInfo.Column>(3);
        _columnsTblVideo.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1));
        _columnsTblVideo.put("video_link", new TableInfo.Column("video_link", "TEXT", false, 0));
        _columnsTblVideo.put("video_link_sd_card", new TableInfo.Column("video_link_sd_card", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTblVideo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTblVideo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTblVideo = new TableInfo("tbl_video", _columnsTblVideo, _foreignKeysTblVideo, _indicesTblVideo);
        final TableInfo _existingTblVideo = TableInfo.read(_db, "tbl_video");
        // Any difference, such as a missing column or a changed type, aborts the open with both
        // schemas in the message.
        if (! _infoTblVideo.equals(_existingTblVideo)) {
          throw new IllegalStateException("Migration didn't properly handle tbl_video(com.drareren.screenrecorder.data.local.entity.VideoLink).\n"
                  + " Expected:\n" + _infoTblVideo + "\n"
                  + " Found:\n" + _existingTblVideo);
        }
        final HashMap<String, TableInfo.Column> _columnsTblScreenshot = new HashMap<String, TableInfo.Column>(3);
        _columnsTblScreenshot.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1));
        _columnsTblScreenshot.put("screenshot_link", new TableInfo.Column("screenshot_link", "TEXT", false, 0));
        _columnsTblScreenshot.put("screenshot_link_sd_card", new TableInfo.Column("screenshot_link_sd_card", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTblScreenshot = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTblScreenshot = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTblScreenshot = new TableInfo("tbl_screenshot", _columnsTblScreenshot, _foreignKeysTblScreenshot, _indicesTblScreenshot);
        final TableInfo _existingTblScreenshot = TableInfo.read(_db, "tbl_screenshot");
        if (! _infoTblScreenshot.equals(_existingTblScreenshot)) {
          throw new IllegalStateException("Migration didn't properly handle tbl_screenshot(com.drareren.screenrecorder.data.local.entity.ScreenShotLink).\n"
                  + " Expected:\n" + _infoTblScreenshot + "\n"
                  + " Found:\n" + _existingTblScreenshot);
        }
        // The map is keyed by column name, so putting icon first here does not need to match the
        // CREATE TABLE order.
        final HashMap<String, TableInfo.Column> _columnsTblApp = new HashMap<String, TableInfo.Column>(4);
        _columnsTblApp.put("icon", new TableInfo.Column("icon", "BLOB", false, 0));
        _columnsTblApp.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1));
        _columnsTblApp.put("app_name", new TableInfo.Column("app_name", "TEXT", false, 0));
        _columnsTblApp.put("package_name", new TableInfo.Column("package_name", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTblApp = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTblApp = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTblApp = new TableInfo("tbl_app", _columnsTblApp, _foreignKeysTblApp, _indicesTblApp);
        final TableInfo _existingTblApp = TableInfo.read(_db, "tbl_app");
        if (! _infoTblApp.equals(_existingTblApp)) {
          throw new IllegalStateException("Migration didn't properly handle tbl_app(com.drareren.screenrecorder.data.local.entity.GameLauncherShortCut).\n"
                  + " Expected:\n" + _infoTblApp + "\n"
                  + " Found:\n" + _existingTblApp);
        }
      }
    }, "7ee7d5bb5e23ce6e4fcc595244032bc9", "218ba37fe15f43a6eb47ff635f2e4a12");
    // The RoomOpenHelper is set as the callback, so the helper from the factory sends its create,
    // upgrade and open events to the delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name)
            .callback(_openHelper)
            .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three deletes share one transaction. If any execSQL throws, setTransactionSuccessful
      // is skipped and endTransaction in finally rolls back, so either all three tables end up
      // empty or none do.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `tbl_video`");
      _db.execSQL("DELETE FROM `tbl_screenshot`");
      _db.execSQL("DELETE FROM `tbl_app`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only the tables listed here can be watched by observers such as the "tbl_app" observer that
    // observeGames registers.
    return new InvalidationTracker(this, "tbl_video","tbl_screenshot","tbl_app");
  }

  @Override
  public AppDao appDao() {
    // Fast path without locking. Inside the lock the null check repeats so two racing threads
    // cannot each build a DAO.
    if (_appDao != null) {
      return _appDao;
    } else {
      synchronized(this) {
        if(_appDao == null) {
          _appDao = new AppDaoImpl(this);
        }
        return _appDao;
      }
    }
  }
}
