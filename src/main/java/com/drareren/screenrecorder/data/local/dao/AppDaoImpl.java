/*
 * Stores and reads rows for the three tables through a single RoomDatabase. The constructor
 * prepares, once, the insert and delete adapters and the reusable delete statements. Each write
 * method opens a transaction, runs one statement, marks success only after it finishes and ends
 * the transaction in finally, so a thrown error rolls the write back. Videos and screenshots are
 * read through paged data-source factories, newest first. App entries come as a LiveData list that
 * is re-queried whenever tbl_app changes, or through direct cursor reads for package names and for
 * a membership test.
 */
package com.drareren.screenrecorder.data.local.dao;

import android.arch.paging.DataSource;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.paging.LimitOffsetDataSource;
import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.database.Cursor;

import com.drareren.screenrecorder.data.local.entity.GameLauncherShortCut;
import com.drareren.screenrecorder.data.local.entity.ScreenShotLink;
import com.drareren.screenrecorder.data.local.entity.VideoLink;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AppDaoImpl implements AppDao {
  /**
   * Shared by every adapter, statement and query below. All transactions and invalidation go
   * through it.
   */
  private final RoomDatabase __db;

  /**
   * Insertion adapters hold the INSERT text and the binding code, and compile the statement
   * against __db when it is first needed.
   */
  private final EntityInsertionAdapter __insertionAdapterOfVideoLink;

  private final EntityInsertionAdapter __insertionAdapterOfScreenShotLink;

  private final EntityInsertionAdapter __insertionAdapterOfGameLauncherShortCut;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfVideoLink;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfScreenShotLink;

  /**
   * Each SharedSQLiteStatement reuses one compiled statement across calls. Every acquire must be
   * matched by a release, which the delete methods do in finally.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteScreenShotByPath;

  private final SharedSQLiteStatement __preparedStmtOfDeleteVideoByPath;

  private final SharedSQLiteStatement __preparedStmtOfDeleteGameByPackageName;

  private final SharedSQLiteStatement __preparedStmtOfClearGames;

  public AppDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVideoLink = new EntityInsertionAdapter<VideoLink>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR ABORT makes an insert with an _id already in the table fail with a constraint
        // error instead of replacing the row. A null id is bound as NULL so AUTOINCREMENT picks
        // one.
        return "INSERT OR ABORT INTO `tbl_video`(`_id`,`video_link`,`video_link_sd_card`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VideoLink value) {
        // Bind positions follow the column list in createQuery: 1 is _id, 2 is video_link, 3 is
        // video_link_sd_card. A null Integer cannot be passed to bindLong, which takes a primitive
        // long, so null is bound explicitly.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getVideoLink() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getVideoLink());
        }
        if (value.getVideoLinkSdCard() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getVideoLinkSdCard());
        }
      }
    };
    this.__insertionAdapterOfScreenShotLink = new EntityInsertionAdapter<ScreenShotLink>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `tbl_screenshot`(`_id`,`screenshot_link`,`screenshot_link_sd_card`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ScreenShotLink value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getScreenShotLink() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getScreenShotLink());
        }
        if (value.getScreenShotLinkSdCard() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getScreenShotLinkSdCard());
        }
      }
    };
    this.__insertionAdapterOfGameLauncherShortCut = new EntityInsertionAdapter<GameLauncherShortCut>(__db) {
      @Override
      public String createQuery() {
        // Here icon comes first, so the positions shift: icon is 1, _id is 2, app_name is 3,
        // package_name is 4.
        return "INSERT OR ABORT INTO `tbl_app`(`icon`,`_id`,`app_name`,`package_name`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GameLauncherShortCut value) {
        if (value.getIcon() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindBlob(1, value.getIcon());
        }
        if (value.getId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getId());
        }
        if (value.getAppName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getAppName());
        }
        if (value.getPackageName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPackageName());
        }
      }
    };
    this.__deletionAdapterOfVideoLink = new EntityDeletionOrUpdateAdapter<VideoLink>(__db) {
      @Override
      public String createQuery() {
        // Deletes match on _id alone. A VideoLink with a null id binds NULL, and `_id = NULL` is
        // never true in SQL, so no row is removed.
        return "DELETE FROM `tbl_video` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VideoLink value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__deletionAdapterOfScreenShotLink = new EntityDeletionOrUpdateAdapter<ScreenShotLink>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `tbl_screenshot` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ScreenShotLink value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteVideoByPath = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row whose video_link equals the path; video_link_sd_card is not checked.
        return "DELETE FROM tbl_video WHERE video_link = ?";
      }
    };
    this.__preparedStmtOfDeleteScreenShotByPath = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM tbl_screenshot WHERE screenshot_link = ?";
      }
    };
    this.__preparedStmtOfDeleteGameByPackageName = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM tbl_app WHERE package_name = ?";
      }
    };
    this.__preparedStmtOfClearGames = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no parameters, so clearGames binds nothing before executing.
        return "DELETE FROM tbl_app";
      }
    };
  }

  @Override
  public long insertVideo(VideoLink videoLink) {
    __db.beginTransaction();
    try {
      // insertAndReturnId gives the new rowid, which for an INTEGER PRIMARY KEY table equals _id.
      // If the insert throws, success is never marked and the transaction rolls back.
      long _result = __insertionAdapterOfVideoLink.insertAndReturnId(videoLink);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertScreenShot(ScreenShotLink screenShotLink) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfScreenShotLink.insertAndReturnId(screenShotLink);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertGame(GameLauncherShortCut game) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfGameLauncherShortCut.insertAndReturnId(game);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteVideo(VideoLink videoLink) {
    // handle returns the number of rows deleted. Because _id is unique, this is 1 when the id
    // exists and 0 otherwise.
    int _total = 0;
    __db.beginTransaction();
    try {
      _total +=__deletionAdapterOfVideoLink.handle(videoLink);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteScreenShot(ScreenShotLink screenShotLink) {
    int _total = 0;
    __db.beginTransaction();
    try {
      _total +=__deletionAdapterOfScreenShotLink.handle(screenShotLink);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteScreenShotByPath(String path) {
    // The statement is acquired before the transaction starts and released after it ends, both in
    // finally, so it goes back to the shared slot even if execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteScreenShotByPath.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // A null path binds NULL, which matches no row, so the method returns 0.
      if (path == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, path);
      }
      // Returns the count of deleted rows; for example, 2 if two rows stored the same path.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteScreenShotByPath.release(_stmt);
    }
  }

  @Override
  public int deleteVideoByPath(String path) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteVideoByPath.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      if (path == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, path);
      }
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteVideoByPath.release(_stmt);
    }
  }

  @Override
  public int deleteGameByPackageName(String packageName) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteGameByPackageName.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      if (packageName == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, packageName);
      }
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteGameByPackageName.release(_stmt);
    }
  }

  @Override
  public void clearGames() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearGames.acquire();
    __db.beginTransaction();
    try {
      // The deleted-row count is not used, since this method returns nothing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearGames.release(_stmt);
    }
  }

  @Override
  public DataSource.Factory<Integer, VideoLink> getVideoLinks() {
    // Newest first, because AUTOINCREMENT makes _id grow with each insert.
    final String _sql = "SELECT * FROM  tbl_video ORDER BY _id DESC";
    // The query takes no bind arguments, hence 0.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new DataSource.Factory<Integer, VideoLink>() {
      @Override
      public LimitOffsetDataSource<VideoLink> create() {
        // LimitOffsetDataSource loads pages by adding LIMIT and OFFSET to the query, and
        // invalidates itself when tbl_video changes. The paging library then asks this factory for
        // a fresh source. false means it does not wrap its loads in a transaction.
        return new LimitOffsetDataSource<VideoLink>(__db, _statement, false, "tbl_video") {
          @Override
          protected List<VideoLink> convertRows(Cursor cursor) {
            // Column indexes are looked up by name once per cursor, so the column order of SELECT
            // * does not matter. A missing column throws.
            final int _cursorIndexOfId = cursor.getColumnIndexOrThrow("_id");
            final int _cursorIndexOfVideoLink = cursor.getColumnIndexOrThrow("video_link");
            final int _cursorIndexOfVideoLinkSdCard = cursor.getColumnIndexOrThrow("video_link_sd_card");
            // Pre-sizes the list to the number of rows in this page's cursor.
            final List<VideoLink> _result = new ArrayList<VideoLink>(cursor.getCount());
            while(cursor.moveToNext()) {
              final VideoLink _item;
              _item = new VideoLink();
              final Integer _tmp;
              // getInt cannot represent NULL, so this check keeps a missing id as null rather than
              // a number.
              if (cursor.isNull(_cursorIndexOfId)) {
                _tmp = null;
              } else {
                _tmp = cursor.getInt(_cursorIndexOfId);
              }
              _item.setId(_tmp);
              final String _tmp1;
              _tmp1 = cursor.getString(_cursorIndexOfVideoLink);
              _item.setVideoLink(_tmp1);
              final String _tmp2;
              _tmp2 = cursor.getString(_cursorIndexOfVideoLinkSdCard);
              _item.setVideoLinkSdCard(_tmp2);
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    };
  }

  @Override
  public DataSource.Factory<Integer, ScreenShotLink> getScreenShotLinks() {
    // Same newest-first paging as videos, but against tbl_screenshot; the table name passed below
    // is what triggers invalidation.
    final String _sql = "SELECT * FROM  tbl_screenshot ORDER BY _id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new DataSource.Factory<Integer, ScreenShotLink>() {
      @Override
      public LimitOffsetDataSource<ScreenShotLink> create() {
        return new LimitOffsetDataSource<ScreenShotLink>(__db, _statement, false, "tbl_screenshot") {
          @Override
          protected List<ScreenShotLink> convertRows(Cursor cursor) {
            final int _cursorIndexOfId = cursor.getColumnIndexOrThrow("_id");
            final int _cursorIndexOfScreenShotLink = cursor.getColumnIndexOrThrow("screenshot_link");
            final int _cursorIndexOfScreenShotLinkSdCard = cursor.getColumnIndexOrThrow("screenshot_link_sd_card");
            final List<ScreenShotLink> _result = new ArrayList<ScreenShotLink>(cursor.getCount());
            while(cursor.moveToNext()) {
              final ScreenShotLink _item;
              _item = new ScreenShotLink();
              final Integer _tmp;
              if (cursor.isNull(_cursorIndexOfId)) {
                _tmp = null;
              } else {
                _tmp = cursor.getInt(_cursorIndexOfId);
              }
              _item.setId(_tmp);
              final String _tmp1;
              _tmp1 = cursor.getString(_cursorIndexOfScreenShotLink);
              _item.setScreenShotLink(_tmp1);
              final String _tmp2;
              _tmp2 = cursor.getString(_cursorIndexOfScreenShotLinkSdCard);
              _item.setScreenShotLinkSdCard(_tmp2);
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    };
  }

  @Override
  public LiveData<List<GameLauncherShortCut>> observeGames() {
    final String _sql = "SELECT * FROM tbl_app ORDER BY _id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // ComputableLiveData runs compute on a background thread when the LiveData becomes active, and
    // again after each invalidate().
    return new ComputableLiveData<List<GameLauncherShortCut>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<GameLauncherShortCut> compute() {
        // The observer is created and registered only on the first compute; later recomputes reuse
        // it.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("tbl_app") {
            @Override
            public void onInvalidated(Set<String> tables) {
              // Any change to tbl_app schedules a new compute, so observers receive a fresh list.
              invalidate();
            }
          };
          // The tracker holds the observer weakly, so it does not keep this LiveData alive. The
          // _observer field is what keeps the observer reachable while the LiveData exists.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // Every recompute reuses the same query object, which is why it is released only in
        // finalize. The cursor is closed in finally each time.
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfIcon = _cursor.getColumnIndexOrThrow("icon");
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
          final int _cursorIndexOfAppName = _cursor.getColumnIndexOrThrow("app_name");
          final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("package_name");
          final List<GameLauncherShortCut> _result = new ArrayList<GameLauncherShortCut>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final GameLauncherShortCut _item;
            _item = new GameLauncherShortCut();
            final byte[] _tmp;
            // The icon is read as raw bytes and stored as-is.
            _tmp = _cursor.getBlob(_cursorIndexOfIcon);
            _item.setIcon(_tmp);
            final Integer _tmp_1;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getInt(_cursorIndexOfId);
            }
            _item.setId(_tmp_1);
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfAppName);
            _item.setAppName(_tmp_2);
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfPackageName);
            _item.setPackageName(_tmp_3);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The shared query is returned to its pool only when this object is finalized, because
        // compute may need it again at any time.
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public List<String> getAllPackageNames() {
    // There is no ORDER BY, so row order is unspecified, and a package name stored in two rows
    // appears twice.
    final String _sql = "SELECT package_name FROM tbl_app";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item;
        // Index 0 is the only selected column, package_name.
        _item = _cursor.getString(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Releasing the query after the cursor closes, in finally, returns it to the pool even if
      // reading throws.
      _statement.release();
    }
  }

  @Override
  public boolean containsGame(String packageName) {
    final String _sql = "SELECT package_name FROM tbl_app WHERE package_name = ?";
    // One bind argument for the package name.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null name binds NULL, which equals nothing in SQL, so containsGame(null) returns false.
    if (packageName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packageName);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final boolean _result;
      if(_cursor.moveToFirst()) {
        // the selected column is text, so any matching row means the game is stored
        _result = true;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
