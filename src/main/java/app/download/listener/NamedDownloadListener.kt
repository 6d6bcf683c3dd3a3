package app.download.listener

/**
 * Adds one callback for when a download's display name changes.
 */
interface NamedDownloadListener : DownloadListener2 {

    fun onDisplayNameChanged(displayName: String)
}
