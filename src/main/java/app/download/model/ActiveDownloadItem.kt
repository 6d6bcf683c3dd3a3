/*
 * Binds one row view to a DownloadTask, showing its name, status text, icon, progress bar, percent
 * and size. On creation the row fills its views from the task. If DownloadService still holds or
 * queues the task, it registers an ActiveDownloadListener to keep the row updated; otherwise the
 * row is hidden. refreshViews and that listener write to the same widgets. The listener also sets
 * showingResume, which the pause/resume click flips.
 */
package app.download.model

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.download.DownloadTask
import app.download.state.DownloadStatus
import app.util.MdmUtil
import com.velvivel.mdm.VelvivelApplication
import com.velvivel.mdm.download_manager.DownloadService
import com.velvivel.mdm.views.CircularImageView
import com.velvivel.uem.androidtv.R

internal class ActiveDownloadItem(val view: View, var downloader: DownloadTask) {
    val context = VelvivelApplication.appContext
    val icon = view.findViewById<CircularImageView>(R.id.adi_icon)
    val title = view.findViewById<TextView>(R.id.adi_title)
    val percentText = view.findViewById<TextView>(R.id.adi_progress_percent)
    val sizeText = view.findViewById<TextView>(R.id.adi_progress_size)
    val progressBar = view.findViewById<ProgressBar>(R.id.adi_progress_bar)
    val speedText = view.findViewById<TextView>(R.id.adi_speed_state)
    val pauseResumeButton = view.findViewById<FrameLayout>(R.id.adi_pause_resume_btn)
    val pauseResumeIcon = view.findViewById<ImageView>(R.id.adi_pause_resume_icon)
    val cancelButton = view.findViewById<FrameLayout>(R.id.adi_cancel_btn)
    /**
     * Set true by the listener on the first non-null progress and flipped by each pause/resume
     * click; it only decides which icon background is shown.
     */
    var showingResume = false

    init {
        refreshViews()

        // Only active or queued downloads get a progress listener; any other row hides at once.
        val ds = DownloadService.getInstance()
        if (ds.getActiveDownload(downloader.downloadId) != null || ds.isQueued(downloader.downloadId)) {
            // When the service has an active instance, the listener is added to that one; a queued
            // task keeps the object already held.
            val activeDownload = ds.getActiveDownload(downloader.downloadId)
            downloader = activeDownload ?: downloader
            downloader.addListener(ActiveDownloadListener("ActiveDownloadItem-${downloader.downloadId}", this))
            // The bar spins until the task has progress, and uses the disabled drawable while the
            // task is only queued.
            updateProgressBar(downloader.progress == null, activeDownload != null)
        } else {
            updateProgressBar(true, false)
            // The service no longer holds the task: its download ended before the row was bound.
            view.visibility = View.GONE
        }
        pauseResumeButton.setOnClickListener { onPauseResumeClick(it) }
        cancelButton.setOnClickListener { it.onCancelClick() }
    }

    /**
     * Also resets the height to 24dp when indeterminate and 8dp otherwise, in pixels truncated to
     * an Int, so at density 2.75 8dp becomes 22px.
     */
    fun updateProgressBar(indeterminate: Boolean, enabled: Boolean) {
        progressBar.isIndeterminate = indeterminate
        progressBar.progressDrawable = ContextCompat.getDrawable(
            context,
            if (enabled) R.drawable.download_progress_bar_enabled else R.drawable.download_progress_bar_disabled
        )
        // New LayoutParams are built on each call, so margins or gravity from the layout are
        // replaced by FrameLayout defaults.
        progressBar.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            ((if (indeterminate) 24 else 8) * context.resources.displayMetrics.density).toInt()
        )
    }

    /**
     * Rebinds all widgets from the current task state and is called from init and from the
     * listener's onNetworkLost. With no progress yet, the bar, percent and size keep their old
     * values.
     */
    fun refreshViews() {
        val ds = DownloadService.getInstance()
        downloader = ds.getActiveDownload(downloader.downloadId) ?: downloader
        title.text = downloader.getDisplayName()
        speedText.text = when (downloader.status) {
            DownloadStatus.Waiting -> "Waiting to Download"

            DownloadStatus.Paused -> "Paused"

            DownloadStatus.Downloading -> "Downloading"

            DownloadStatus.CopyingDownload -> "Copying"

            DownloadStatus.WaitingForNetwork -> "Waiting For Network"

            DownloadStatus.WaitingToDownload -> {
                val downloadTask = ds.getActiveDownload(downloader.downloadId)
                if (downloadTask == null) "Waiting on another download" else "Waiting for ${downloadTask.getDisplayName()}"
            }

            else -> ""

        }
        icon.setImageDrawable(ContextCompat.getDrawable(context, downloader.getIconRes()))
        downloader.progress?.let { progress ->
            if (progress.total.hasValue()) {
                // hasValue holds only for a positive byte count, so a known total gives a
                // determinate bar whose drawable follows network connectivity.
                progressBar.progress = progress.getPercent().toInt()
                updateProgressBar(false, MdmUtil.isNetworkConnected(context))
                val percent = progress.getPercent().toInt()
                // getPercent keeps one decimal and toInt truncates, so 99.9 shows 99%. A value
                // above 100, which happens when downloaded exceeds total, shows --.
                percentText.text = if (percent < 0 || percent > 100) "--" else "$percent%"
                sizeText.text = "${progress.downloaded.format()}/${progress.total.format()}"
            } else {
                updateProgressBar(true, MdmUtil.isNetworkConnected(context))
                percentText.text = ""
                sizeText.text = ""
            }
        }
    }

    /**
     * Loaded once from the application context; the same Drawable objects are set on every row.
     */
    companion object {
        val PAUSE_ICON =
            ContextCompat.getDrawable(VelvivelApplication.appContext, R.drawable.ic_download_pause)

        val RESUME_ICON =
            ContextCompat.getDrawable(VelvivelApplication.appContext, R.drawable.ic_download_resume)
    }
}

/**
 * Only flips showingResume and swaps the icon (true shows PAUSE_ICON, false RESUME_ICON); it makes
 * no call to the task or the service.
 */
private fun ActiveDownloadItem.onPauseResumeClick(view: View) {
    showingResume = !showingResume
    pauseResumeIcon.background = if (showingResume) ActiveDownloadItem.PAUSE_ICON else ActiveDownloadItem.RESUME_ICON
}

private fun View.onCancelClick() {
    // Cancel does nothing
}
