/*
 * A download listener that is also told when the display name changes.
 */
package app.download.listener

interface NamedDownloadListener : DownloadListener {

    fun onDisplayNameChanged(displayName: String)
}
