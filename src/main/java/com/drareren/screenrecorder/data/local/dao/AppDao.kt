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
     * Matches the row by its primary key id and returns the number of rows deleted.
     */
    @Delete
    fun deleteScreenShot(screenShotLink: ScreenShotLink): Int

    /**
     * Removes every row whose screenShortLink equals path; returns how many went, 0 when nothing
     * matched.
     */
    @Query("DELETE FROM screenshot_table WHERE screenShortLink = :path")
    fun deleteScreenShotByPath(path: String): Int

    /**
     * Newest first, since a larger id means a later insert; handed out in pages.
     */
    @Query("SELECT * FROM screenshot_table ORDER BY id DESC")
    fun getScreenShotLinks(): DataSource.Factory<Int, ScreenShotLink>

    //Video Link
    @Insert
    fun insertVideo(screenShotLink: VideoLink): Long

    @Delete
    fun deleteVideo(screenShotLink: VideoLink): Int

    @Query("DELETE FROM video_link_table WHERE videoLink = :path")
    fun deleteVideoByPath(path: String): Int

    @Query("SELECT * FROM video_link_table ORDER BY id DESC")
    fun getVideoLinks(): DataSource.Factory<Int, VideoLink>

    //Game
    @Insert
    fun insertGame(gameLauncherShortCut: GameLauncherShortCut): Long

    @Query("DELETE FROM game_launcher_table WHERE packageName = :packageName")
    fun deleteGameByPackageName(packageName: String): Int

    /**
     * LiveData emits again whenever game_launcher_table changes, sorted by name.
     */
    @Query("SELECT * FROM game_launcher_table ORDER BY appName ASC")
    fun observeGames(): LiveData<List<GameLauncherShortCut>>

    /**
     * Room turns the count into a Boolean, so any nonzero count, including duplicate rows, reads
     * as true.
     */
    @Query("SELECT COUNT(packageName) FROM game_launcher_table WHERE packageName=:packageName")
    fun containsGame(packageName: String): Boolean

    @Query("SELECT packageName FROM game_launcher_table")
    fun getAllPackageNames(): List<String>

    @Query("DELETE FROM game_launcher_table")
    fun clearGames()
}
