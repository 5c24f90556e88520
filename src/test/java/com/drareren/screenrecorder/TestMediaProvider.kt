/*
 * Serves MediaStore's authority in tests from an in-memory SQLite database, with one table per
 * media type named by the uri's second path segment. insert fills in the name and size from the
 * file at _data. query, update and delete narrow to a single row when the uri ends in an id, and
 * delete removes each matched file before its row. install registers the provider so the app's
 * content resolver calls reach it.
 */
package com.drareren.screenrecorder

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.Robolectric
import java.io.File

/**
 * Plays the system's media provider, which Robolectric lacks: rows for the media URIs
 * (content://media/external/{video,images}/media[/id]), with the name and size read from the
 * file as a media scan would, and a deleted row taking its file along, as the system's does.
 * Duration and resolution are whatever the inserted values give.
 */
class TestMediaProvider : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        // A null database name makes SQLiteOpenHelper keep the database in memory, so every new
        // provider starts empty.
        db = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                for (table in TABLES) {
                    db.execSQL("CREATE TABLE $table (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, " +
                            "mime_type TEXT, _display_name TEXT, duration INTEGER, resolution TEXT, _size INTEGER)")
                }
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }.writableDatabase
        return true
    }

    /**
     * For the path external/video/media the segments are external, video and media, so index 1
     * picks the table "video" or "images".
     */
    private fun table(uri: Uri) = uri.pathSegments[1]

    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>?> =
            if (uri.pathSegments.size > 3) Pair("_id = ?", arrayOf(uri.lastPathSegment!!)) else Pair(selection, args)

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        // Copying leaves the caller's ContentValues unchanged.
        val row = ContentValues(values)
        // A null _data makes File's constructor throw, so every insert must give a path.
        val file = File(row.getAsString(MediaStore.MediaColumns.DATA))
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
        // length() is 0 for a file that does not exist.
        row.put(MediaStore.MediaColumns.SIZE, file.length())
        // db.insert returns the new row id, or -1 on failure, and that number is appended to the
        // insert uri.
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, row))
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val (where, args) = where(uri, selection, selectionArgs)
        // sortOrder is not applied, so rows come back in the database's own order.
        return db.query(table(uri), projection, where, args, null, null, null)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (where, args) = where(uri, selection, selectionArgs)
        // Reads the matched paths with the same selection before the rows are gone, then deletes
        // those files.
        db.query(table(uri), arrayOf(MediaStore.MediaColumns.DATA), where, args, null, null, null).use {
            while (it.moveToNext()) File(it.getString(0)).delete()
        }
        // Returns the number of rows removed, which is the count the resolver's delete reports.
        return db.delete(table(uri), where, args)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (where, args) = where(uri, selection, selectionArgs)
        return db.update(table(uri), values, where, args)
    }

    /**
     * No MIME type is reported for any uri.
     */
    override fun getType(uri: Uri): String? = null

    companion object {
        private val TABLES = listOf("video", "images")

        /**
         * Registers a new instance under MediaStore.AUTHORITY and returns it.
         */
        fun install(): TestMediaProvider = Robolectric.setupContentProvider(TestMediaProvider::class.java, MediaStore.AUTHORITY)
    }
}
