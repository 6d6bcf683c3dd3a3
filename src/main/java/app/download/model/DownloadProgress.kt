/*
 * Wraps the downloaded, total and speed byte counts in ByteSize, which precomputes rounded
 * kilobyte, megabyte and gigabyte values. getPercent derives a one-decimal percent from the
 * megabyte values, and getProgressLabel turns that percent, or the downloaded size, into text.
 */
package app.download.model

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * @param downloadedBytes bytes downloaded so far
 * @param totalBytes total size of the content
 * @param speedBytes download speed
 * */
class DownloadProgress(downloadedBytes: Long, totalBytes: Long, speedBytes: Long) {

    val total = ByteSize(totalBytes)
    val downloaded = ByteSize(downloadedBytes)
    val speed = ByteSize(speedBytes)

    class ByteSize(val bytes: Long) {
        val kilobytes: Float
        val megabytes: Float
        val gigabytes: Float

        init {
            when {
                bytes > 0 -> {
                    // Each unit is rounded to two decimals from the already rounded smaller unit,
                    // so 1536 bytes gives 1.5 KB, 0.0 MB and 0.0 GB, and 1 to 5 bytes give 0.0 KB.
                    kilobytes = (bytes / 1024f * 100).roundToInt() / 100f
                    megabytes = (kilobytes / 1024f * 100).roundToInt() / 100f
                    gigabytes = (megabytes / 1024f * 100).roundToInt() / 100f
                }
                else -> {
                    // A zero or negative count sets every unit to -1, so hasValue is false and
                    // format gives N/A.
                    kilobytes = -1f
                    megabytes = -1f
                    gigabytes = -1f
                }
            }
        }

        fun hasValue(): Boolean =
            bytes > 0 || kilobytes > 0 || megabytes > 0 || gigabytes > 0

        // The tests are strict, so 1073741824 bytes has gigabytes 1.0, not above 1, and prints
        // 1024.0 MB.
        fun format(): String = when {
            gigabytes > 1 -> "$gigabytes GB"
            megabytes > 1 -> "$megabytes MB"
            kilobytes > 1 -> "$kilobytes KB"
            bytes > 0 -> "$bytes bytes"
            else -> "N/A"
        }
    }

    fun getProgressLabel(): String =
        if (total.hasValue()) "${getPercent()} %" else downloaded.format()

    /**
     * Works in megabytes, so a total under about 5 KB rounds to 0.0 MB and gives 0. For example,
     * 2.5 MB of 10 MB gives 25.0, and a zero downloaded count (-1 MB) is clamped to 0.
     */
    fun getPercent(): Float = if (total.bytes > 0 && total.megabytes > 0f)
        max(0f, (downloaded.megabytes / total.megabytes * 100 * 10).roundToInt() / 10f)
    else 0f
}
