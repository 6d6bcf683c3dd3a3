/*
 * Relays one download's callbacks to one ActiveDownloadItem row. Each callback launches its view
 * changes on a new MainScope, whose dispatcher is the main thread, so the widgets are touched
 * there whatever thread reports. Progress rewrites the bar, percent, size, title and speed.
 * Network loss runs a full refreshViews, and failure or completion hides the row.
 */
package app.download.model

import android.view.View
import app.download.listener.DownloadListener
import app.download.state.DownloadStatus
import com.velvivel.mdm.download_manager.helpers.DownloadException
import com.velvivel.uem.androidtv.R
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

internal class ActiveDownloadListener(val tag: String, val item: ActiveDownloadItem) :
    DownloadListener {

    override fun getId(): String = tag

    override fun onNetworkLost() {
        MainScope().launch {
            item.refreshViews()
        }
    }

    override fun onProgressChange(downloadProgress: DownloadProgress?) {
        // Checked before the null test, so a verifying task shows the checksum message even with
        // null progress, and the bar is left as it was.
        if (item.downloader.status == DownloadStatus.Verifying) {
            MainScope().launch {
                item.sizeText.text = item.context.getString(R.string.verifying_checksum)
                item.percentText.text = "--"
            }
            return
        }
        // Null progress is shown as a restart: a spinning enabled bar, the restarting message and
        // cleared speed text.
        if (downloadProgress == null) {
            MainScope().launch {
                item.updateProgressBar(true, true)
                item.sizeText.text = item.context.getString(R.string.restarting_download)
                item.percentText.text = "--"
                item.speedText.text = ""
            }
            return
        }
        MainScope().launch {
            // The first non-null progress sets PAUSE_ICON, so the next click switches to
            // RESUME_ICON.
            if (!item.showingResume) {
                item.showingResume = true
                item.pauseResumeIcon.background = ActiveDownloadItem.PAUSE_ICON
            }
            item.title.text = item.downloader.getDisplayName()
            // With an unknown total, the bar spins and only the downloaded size shows, e.g.
            // 5242880 bytes as 5.0 MB.
            if (downloadProgress.total.hasValue()) {
                item.updateProgressBar(false, true)
                item.progressBar.progress = downloadProgress.getPercent().toInt()
                val percent = downloadProgress.getPercent().toInt()
                item.percentText.text = if (percent < 0 || percent > 100) "--" else "$percent%"
                item.sizeText.text =
                    "${downloadProgress.downloaded.format()}/${downloadProgress.total.format()}"
            } else {
                item.updateProgressBar(true, true)
                item.percentText.text = ""
                item.sizeText.text = "${downloadProgress.downloaded.format()}"
            }
            val speed = downloadProgress.speed
            // Checked from the largest unit down, with two-decimal units, e.g. 1536 bytes gives
            // "1.5 KB/s". A speed of 0 shows "0 B/s", and a negative speed shows "---".
            item.speedText.text = when {
                // The tests are strict, so a speed of exactly 1048576 bytes has megabytes 1.0 and
                // shows 1024.0 KB/s.
                speed.gigabytes > 1 -> "${speed.gigabytes} GB/s"

                speed.megabytes > 1 -> "${speed.megabytes} MB/s"

                speed.kilobytes > 1 -> "${speed.kilobytes} KB/s"

                speed.bytes >= 0 -> "${speed.bytes} B/s"

                else -> "---"

            }
        }
    }

    /**
     * The row is hidden whatever the exception or success flag; onDownloadComplete below does the
     * same.
     */
    override fun onDownloadFailed(downloadException: DownloadException, success: Boolean) {
        MainScope().launch {
            item.view.visibility = View.GONE
        }
    }

    override fun onDownloadComplete(downloadFile: DownloadFile, success: Boolean) {
        MainScope().launch {
            item.view.visibility = View.GONE
        }
    }
}
