/*
 * Cuts an MP4 between two times given in seconds by rebuilding it with mp4parser. trim first uses
 * findSyncTime to snap the range on the one track that has sync samples: the start moves back to
 * the previous sync sample and the end moves forward to the next. A second track with sync samples
 * makes it throw. Every track is then mapped from times to sample indices, wrapped in CroppedTrack
 * and AppendTrack, and the built container is written to dst.
 */
package com.drareren.screenrecorder.tasktrimvideo

import com.googlecode.mp4parser.authoring.Movie
import com.googlecode.mp4parser.authoring.Track
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator
import com.googlecode.mp4parser.authoring.tracks.AppendTrack
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack
import java.io.File
import java.io.FileOutputStream
import java.nio.channels.FileChannel
import java.util.Arrays
import java.util.LinkedList

/**
 * Trims a video with mp4parser.
 */
internal object VideoTrimmer {

    fun trim(src: File, dst: File, startTime: Long, endTime: Long) {
        // Movie
        val movie = MovieCreator.build(src.absolutePath)
        val tracks = movie.tracks
        // The original track list is held in tracks so each one can be added back in cropped form.
        movie.tracks = LinkedList()
        var startTimeDouble = startTime.toDouble()
        var endTimeDouble = endTime.toDouble()
        var timeCorrected = false

        for (track in tracks) {
            // Moving the cut onto sync samples lets the cropped track start at a sample that can
            // be decoded on its own.
            if (track.syncSamples != null && track.syncSamples.isNotEmpty()) {
                if (timeCorrected) {
                    throw RuntimeException("The startTime has already been corrected by another track with SyncSample. Not Supported.")
                }
                startTimeDouble = findSyncTime(track, startTimeDouble, false)
                endTimeDouble = findSyncTime(track, endTimeDouble, true)
                timeCorrected = true
            }
        }
        for (track in tracks) {
            var currentTime = 0.0
            var startSample = -1L
            var endSample = -1L
            var i = 0
            var previousTime = -1.0

            // Sample times are durations divided by the timescale. With 1000-unit samples at
            // timescale 1000 (1 s each), a start of 2.0 and an end of 4.0 give startSample 2 and
            // endSample 4.
            while (i < track.sampleDurations.size) {
                val delta = track.sampleDurations[i]
                // Picks the last sample starting at or before the cut. The currentTime > previousTime check
                // ignores zero-duration samples that repeat a timestamp.
                if (currentTime > previousTime && currentTime <= startTimeDouble) {
                    startSample = i.toLong()
                }
                if (currentTime > previousTime && currentTime <= endTimeDouble) {
                    endSample = i.toLong()
                }

                previousTime = currentTime

                // advance to the next sample's timestamp
                currentTime += delta.toDouble() / track.trackMetaData.timescale.toDouble()
                i++
            }
            // A range reaching the track's end keeps its last sample.
            if (currentTime <= endTimeDouble) endSample = i.toLong()

            movie.addTrack(AppendTrack(CroppedTrack(track, startSample, endSample)))
        }

        val out = DefaultMp4Builder().build(movie)

        // Both the channel and the stream are closed even when writing fails.
        val fos = FileOutputStream(dst)
        var fc: FileChannel? = null
        try {
            fc = fos.channel
            out.writeContainer(fc)
        } finally {
            fc?.close()
            fos.close()
        }
    }

    private fun findSyncTime(track: Track, cutHere: Double, next: Boolean): Double {
        // Filled by position in syncSamples; the binary search treats syncSamples as sorted,
        // 1-based sample numbers, hence currentSample + 1.
        val timeOfSyncSamples = DoubleArray(track.syncSamples.size)
        var previous = 0.0
        var currentSample = 0
        var currentTime = 0.0

        for (delta in track.sampleDurations) {
            val position = Arrays.binarySearch(track.syncSamples, currentSample + 1L)
            if (position >= 0) {
                timeOfSyncSamples[position] = currentTime
            }
            currentSample++
            currentTime += delta.toDouble() / track.trackMetaData.timescale.toDouble()
        }
        // With sync samples at 0, 2 and 4 s, a cut at 3 gives 2 (previous) or 4 (next). A cut past
        // 4 gives 4 (previous) or the track's end (next).
        for (timeOfSyncSample in timeOfSyncSamples) {
            if (timeOfSyncSample > cutHere) {
                return if (next)
                    timeOfSyncSample
                else
                    previous
            }
            previous = timeOfSyncSample
        }
        // Reached only when no sync sample lies after the cut.
        return if (next) currentTime else timeOfSyncSamples[timeOfSyncSamples.size - 1]
    }
}
