/*
 * Keeps one shared player that drives a VideoView for the trim screen. load stores the view,
 * activity and listener and wires the prepared, completion and tap callbacks. Playing and pausing
 * start or stop a Runnable that sends the position each second, and they switch the activity's
 * play icon. release stops playback and clears the references; the other methods then do nothing
 * until load is called again.
 */
package com.drareren.screenrecorder.tasktrimvideo.player

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.VideoView
import com.drareren.screenrecorder.tasktrimvideo.TrimVideoActivity

/**
 * Plays the video being trimmed in the activity's VideoView. A tap on the wrapper layout toggles
 * play and pause; while playing, the position is reported every second.
 */
class VideoPlayer private constructor() {

    interface Listener {
        fun onDurationReady(durationMillis: Long)
        fun showTime(duration: Long)
    }

    private var playerView: VideoView? = null
    private var activity: TrimVideoActivity? = null
    private var listener: Listener? = null

    /**
     * Posts to the main looper, so the ticks run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val progressTick = object : Runnable {
        override fun run() {
            playerView?.let { listener?.showTime(it.currentPosition.toLong()) }
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * The duration, in milliseconds, reaches the listener once the video is prepared.
     */
    fun load(context: Context, activity: TrimVideoActivity, playerView: VideoView, wrapperLayout: View, uri: Uri, listener: Listener) {
        this.playerView = playerView
        this.activity = activity
        this.listener = listener

        // The duration is valid only once the video is prepared, so it is reported from this
        // callback.
        playerView.setOnPreparedListener { listener.onDurationReady(it.duration.toLong()) }
        playerView.setOnCompletionListener {
            // At the end of the video the ticks stop and the play icon returns.
            handler.removeCallbacks(progressTick)
            activity.setPlayIconVisible(true)
        }
        wrapperLayout.setOnClickListener {
            if (isPlaying()) pause() else play()
        }

        playerView.setVideoURI(uri)
        activity.setPlayIconVisible(true)
    }

    private fun play() {
        playerView?.start()
        activity?.setPlayIconVisible(false)
        handler.post(progressTick)
    }

    fun isPlaying(): Boolean = playerView?.isPlaying ?: false

    fun pause() {
        // The ticks stop first, so no position is sent after the pause.
        handler.removeCallbacks(progressTick)
        playerView?.pause()
        activity?.setPlayIconVisible(true)
    }

    fun seekTo(positionMs: Long) {
        // VideoView seeks with an Int, so the Long position is narrowed.
        playerView?.seekTo(positionMs.toInt())
    }

    /**
     * Stops playback and lets go of the views; the shared instance can load again afterwards.
     */
    fun release() {
        handler.removeCallbacks(progressTick)
        playerView?.stopPlayback()
        playerView = null
        activity = null
        listener = null
    }

    companion object {
        private var instance: VideoPlayer? = null

        /**
         * Created on the first call and kept for the process, so it is reused after release.
         */
        fun getInstance(): VideoPlayer {
            if (instance == null) {
                instance = VideoPlayer()
            }
            return instance!!
        }
    }
}
