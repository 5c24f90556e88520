/*
 * Declares the Room queries for the three tables. Inserts return the new row id and deletes return
 * the number of rows removed. Screenshot and video lists are paged newest first, and game rows are
 * read as a live list, a membership check or bare package names.
 */
package com.drareren.screenrecorder.data.local.dao

import android.arch.lifecycle.LiveData
import android.arch.paging.DataSource
import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query
import com.drareren.screenrecorder.data.local.entity.GameLauncherShortCut
import com.drareren.screenrecorder.data.local.entity.ScreenShotLink
import com.drareren.screenrecorder.data.local.entity.VideoLink

@Dao
interface AppDao {

    //Screenshot link
    @Insert
    fun insertScreenShot(screenShotLink: ScreenShotLink): Long

    /**
     * Matches the row by its _id primary key and returns 0 if no row has that id.
     */
    @Delete
    fun deleteScreenShot(screenShotLink: ScreenShotLink): Int

    /**
     * Removes every row whose screenshot_link equals path; returns how many went, 0 when nothing
     * matched.
     */
    @Query("DELETE FROM tbl_screenshot WHERE screenshot_link = :path")
    fun deleteScreenShotByPath(path: String): Int

    @Query("SELECT * FROM tbl_screenshot ORDER BY _id DESC")
    fun getScreenShotLinks(): DataSource.Factory<Int, ScreenShotLink>

    //Video Link
    @Insert
    fun insertVideo(videoLink: VideoLink): Long

    @Delete
    fun deleteVideo(videoLink: VideoLink): Int

    @Query("DELETE FROM tbl_video WHERE video_link = :path")
    fun deleteVideoByPath(path: String): Int

    @Query("SELECT * FROM tbl_video ORDER BY _id DESC")
    fun getVideoLinks(): DataSource.Factory<Int, VideoLink>

    //Game
    @Insert
    fun insertGame(gameLauncherShortCut: GameLauncherShortCut): Long

    @Query("DELETE FROM tbl_app WHERE package_name = :packageName")
    fun deleteGameByPackageName(packageName: String): Int

    /**
     * LiveData emits again whenever tbl_app changes, sorted by name.
     */
    @Query("SELECT * FROM tbl_app ORDER BY app_name ASC")
    fun observeGames(): LiveData<List<GameLauncherShortCut>>

    /**
     * Room reads the count as true when it is nonzero, so two matching rows give true just as one
     * does, and no match gives false.
     */
    @Query("SELECT COUNT(package_name) FROM tbl_app WHERE package_name=:packageName")
    fun containsGame(packageName: String): Boolean

    /**
     * Runs synchronously and returns an empty list when tbl_app has no rows.
     */
    @Query("SELECT package_name FROM tbl_app")
    fun getAllPackageNames(): List<String>

    @Query("DELETE FROM tbl_app")
    fun clearGames()
}
