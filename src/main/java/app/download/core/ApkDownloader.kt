package app.download.core

import app.logging.LogUtil
import app.util.MdmUtil
import com.velvivel.mdm.VelvivelApplication
import java.net.HttpURLConnection
import java.net.URL

/**
 * Asks the server what an app URL serves before the download is queued: the address the file
 * comes from (after redirects) and whether it is an XAPK bundle.
 */
object ApkDownloader {

    /**
     * @param url the URL to download the file from
     * @param isXapk the file is an XAPK bundle (its served name ends in ".xapk")
     * @param groupKey the file name the server gives, which groups the downloads of one app
     */
    class Result(val url: String, val isXapk: Boolean, val groupKey: String?)

    /**
     * Blocking; call it off the main thread. When the server cannot be asked, the URL is returned
     * as it is, so the download itself reports the failure.
     */
    fun download(url: String): Result {
        var connection: HttpURLConnection? = null
        try {
            val context = VelvivelApplication.appContext
            connection = URL(url).openConnection() as HttpURLConnection
            connection.setRequestProperty("Authorization", "Bearer " + MdmUtil.getApiKey(context))
            connection.setRequestProperty("udid", MdmUtil.getUdid(context))
            connection.connectTimeout = 30000
            connection.readTimeout = 30000
            connection.responseCode
            val fileName = Regex("filename=\"?([^\";]+)\"?")
                .find(connection.getHeaderField("Content-Disposition") ?: "")?.groupValues?.get(1)
            val finalUrl = connection.url.toString()
            val servedName = fileName ?: finalUrl.substringBefore('?').substringAfterLast('/')
            return Result(finalUrl, servedName.endsWith(".xapk", true), fileName)
        } catch (e: Exception) {
            LogUtil.logError("ApkDownloader", "download: ", url, e)
            return Result(url, url.substringBefore('?').endsWith(".xapk", true), null)
        } finally {
            connection?.disconnect()
        }
    }
}
