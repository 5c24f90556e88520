package com.drareren.screenrecorder.util

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri

/**
 * Scanning starts on construction: connect, scan once connected, then disconnect before the
 * listener is told. A failed scan gives no uri, and the listener is not told.
 */
class MediaScanner(
        ctx: Context,
        private val mFilename: String,
        private val mMimeType: String,
        private val scanCompleted: ScanCompletedListener

) : MediaScannerConnection.MediaScannerConnectionClient {

    /**
     * Declared before init, so the connection exists when connect runs.
     */
    private val connection: MediaScannerConnection = MediaScannerConnection(ctx, this)

    init {
        connection.connect()
    }

    override fun onMediaScannerConnected() {
        connection.scanFile(mFilename, mMimeType)
    }

    override fun onScanCompleted(path: String, uri: Uri?) {
        connection.disconnect()
        if (uri != null) scanCompleted.onFileScanned(path, uri)
    }

    interface ScanCompletedListener {
        fun onFileScanned(path: String, uri: Uri)
    }
}
