package com.drareren.screenrecorder.service.camera

import android.annotation.TargetApi
import android.media.CamcorderProfile
import android.os.Build
import android.util.Size

import java.util.Collections

object SizeChooser {

    /**
     * This walks choices in their given order. It returns the first size no taller than targetSize
     * that is exactly 16:9 or 4:3 in integer math, e.g. 1280x720 because 720*16/9=1280. Otherwise
     * it returns the last size no taller than targetSize, and if there is none, the last choice. An
     * empty array throws.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    internal fun chooseAspectSize(targetSize: Size, choices: Array<Size>): Size {
        var result: Size? = null
        for (item in choices) {
            if (item.height <= targetSize.height) {

                if (item.width == item.height * 16 / 9) {
                    return item
                } else if (item.width == item.height * 4 / 3) {
                    return item
                } else if (targetSize.height >= item.height) {
                    result = item
                }

            }
        }
        return result ?: choices[choices.size - 1]
    }

    /**
     * Given `choices` of `Size`s supported by a camera, chooses the smallest one whose
     * width and height are at least as large as the respective requested values, and whose aspect
     * ratio matches with the specified value.
     *
     * @param choices     The list of sizes that the camera supports for the intended output class
     * @param width       The minimum desired width
     * @param height      The minimum desired height
     * @param aspectRatio The aspect ratio
     * @return The optimal `Size`, or `aspectRatio` itself if none were big enough
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    internal fun chooseOptimalSize(choices: Array<Size>, width: Int, height: Int, aspectRatio: Size): Size {
        val bigEnough = ArrayList<Size>()
        val w = aspectRatio.width
        val h = aspectRatio.height
        for (option in choices) {
            // The ratio test uses integer division, e.g. aspect 1920x1080 with option 1280x720
            // gives 1280*1080/1920=720, a match. Truncation can let near ratios pass.
            if (option.height == option.width * h / w && option.width >= width && option.height >= height) {
                bigEnough.add(option)
            }
        }

        if (bigEnough.size > 0) {
            // The smallest area among the big-enough sizes keeps the preview buffer no larger than
            // needed.
            return Collections.min(bigEnough, CompareSizesByArea())
        } else {
            return aspectRatio
        }
    }

    /**
     * Profile ids 0 to 6 map to qualities, and 5 repeats 0. An unknown id or unavailable quality
     * falls back to QUALITY_HIGH without checking hasProfile.
     */
    fun getCamcorderProfile(cameraID: Int, profileId: Int): CamcorderProfile?{
        var camcorderProfile: CamcorderProfile? = null
        when(profileId) {
            0 -> if (CamcorderProfile.hasProfile(cameraID, CamcorderProfile.QUALITY_HIGH))
                camcorderProfile = CamcorderProfile.get(cameraID, CamcorderProfile.QUALITY_HIGH)
            1 -> if (CamcorderProfile.hasProfile(cameraID, CamcorderProfile.QUALITY_1080P))
                camcorderProfile = CamcorderProfile.get(cameraID, CamcorderProfile.QUALITY_1080P)
            2 -> if (CamcorderProfile.hasProfile(cameraID, CamcorderProfile.QUALITY_720P))
                camcorderProfile = CamcorderProfile.get(cameraID, CamcorderProfile.QUALITY_720P)
            3 -> if (CamcorderProfile.hasProfile(cameraID, CamcorderProfile.QUALITY_480P))
                camcorderProfile = CamcorderProfile.get(cameraID, CamcorderProfile.QUALITY_480P)
            4 -> if (CamcorderProfile.hasProfile(cameraID, CamcorderProfile.QUALITY_QVGA))
                camcorderProfile = CamcorderProfile.get(cameraID, CamcorderProfile.QUALITY_QVGA)
            5 -> if (CamcorderProfile.hasProfile(cameraID, CamcorderProfile.QUALITY_HIGH))
                camcorderProfile = CamcorderProfile.get(cameraID, CamcorderProfile.QUALITY_HIGH)
            6 -> if (CamcorderProfile.hasProfile(cameraID, CamcorderProfile.QUALITY_HIGH_SPEED_HIGH) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                camcorderProfile = CamcorderProfile.get(cameraID, CamcorderProfile.QUALITY_HIGH_SPEED_HIGH)
        }

        if (camcorderProfile == null)
            camcorderProfile = CamcorderProfile.get(cameraID, CamcorderProfile.QUALITY_HIGH)

        return camcorderProfile

    }

    /**
     * Compares two `Size`s based on their areas.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    class CompareSizesByArea : Comparator<Size> {

        /**
         * The result is only -1, 0 or 1, so callers see ordering and never the area difference.
         */
        override fun compare(lhs: Size, rhs: Size): Int {
            // We cast here to ensure the multiplications won't overflow
            return java.lang.Long.signum(lhs.width.toLong() * lhs.height - rhs.width.toLong() * rhs.height)
        }

    }
}
