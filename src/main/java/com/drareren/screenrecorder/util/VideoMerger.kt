/*
 * Concatenates a list of mp4 clips into one output file using mp4parser. All sound tracks are
 * joined into one audio track and all video tracks into one video track.
 */
package com.drareren.screenrecorder.util

import com.googlecode.mp4parser.authoring.Movie
import com.googlecode.mp4parser.authoring.Track
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator
import com.googlecode.mp4parser.authoring.tracks.AppendTrack
import java.io.FileOutputStream
import java.io.IOException
import java.util.LinkedList

/**
 * Joins the audio tracks and the video tracks of the given clips into one mp4 file.
 */
object VideoMerger {

    fun appendVideos(videoUris: List<String>, outputFile: String) {

        // Keeps every clip parsed so far; a clip whose MovieCreator.build throws is never added,
        // so later passes leave it out.
        val movies = arrayListOf<Movie>()

        videoUris.forEach {
            try {
                movies.add(MovieCreator.build(it))

                // For clips A, B and C, the file holds A after the first pass, A+B after the
                // second and A+B+C at the end.
                val videoTracks = LinkedList<Track>()
                val audioTracks = LinkedList<Track>()

                // output is rebuilt from all clips read so far after each clip
                movies.forEach { movie ->
                    movie.tracks.forEach { track ->
                        if (track.handler == "soun") {
                            audioTracks.add(track)
                        }
                        if (track.handler == "vide") {
                            videoTracks.add(track)
                        }
                    }
                }

                val result = Movie()

                if (audioTracks.isNotEmpty()) {
                    // AppendTrack plays the gathered tracks back to back in the order of
                    // videoUris; a track kind that no clip has is left out of the result.
                    result.addTrack(AppendTrack(*audioTracks.toTypedArray()))
                }

                if (videoTracks.isNotEmpty()) {
                    result.addTrack(AppendTrack(*videoTracks.toTypedArray()))
                }

                val out = DefaultMp4Builder().build(result)

                // FileOutputStream truncates outputFile, so each pass replaces the previous output
                // instead of adding to it.
                FileOutputStream(outputFile).channel.use { fc ->
                    out.writeContainer(fc)
                }
            } catch (e: IOException) {
                // Only IOException is caught; the loop logs it and goes on with the next clip,
                // while any other exception leaves the method.
                timber.log.Timber.e("appendVideos: Error append videos -> %s", e.toString())
                e.printStackTrace()
            }
        }
    }
}
