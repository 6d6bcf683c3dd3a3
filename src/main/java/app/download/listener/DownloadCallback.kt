/*
 * Hooks for a start, a stop, and an error given as text.
 */
package app.download.listener

interface DownloadCallback {
    fun onStart()
    fun onStop()
    fun onError(error: String)
}
