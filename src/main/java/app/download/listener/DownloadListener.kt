/*
 * A download's observers implement this: getId identifies the observer, and the callbacks report
 * progress (possibly null), network loss, failure or completion.
 */
package app.download.listener

import app.download.model.DownloadFile
import app.download.model.DownloadProgress
import com.velvivel.mdm.download_manager.helpers.DownloadException

interface DownloadListener {
    fun getId(): String

    fun onProgressChange(downloadProgress: DownloadProgress?)

    fun onNetworkLost()

    fun onDownloadFailed(downloadException: DownloadException, success: Boolean)

    fun onDownloadComplete(downloadFile: DownloadFile, success: Boolean)
}
