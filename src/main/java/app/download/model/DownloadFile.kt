/*
 * Holds a downloaded file's name, optional display name and size, and serialises them to a JSON
 * string. The display name falls back to the file name. Size starts as ByteSize(-1), an unknown
 * size whose format is N/A, until setSize replaces it.
 */
package app.download.model

import app.logging.LogUtil
import org.json.JSONException
import org.json.JSONObject

class DownloadFile {

    var name: String = "defaultDownload_4387.hex"

    private var displayName: String? = null
    fun getDisplayName(): String = displayName ?: name

    fun setDisplayName(displayName: String) {
        this.displayName = displayName
    }
    var size: DownloadProgress.ByteSize = DownloadProgress.ByteSize(-1)

    // Default download file
    constructor() {}

    // Optional Constructor to skip Default Download File
    constructor(name: String) {
        this.name = name
    }

    fun setSize(bytes: Long) {
        this.size = DownloadProgress.ByteSize(bytes)
    }

    fun toJSONString(): String {
        val json = JSONObject()
        try {
            json.put("name", name)
            json.put("size", size.bytes)
            // getDisplayName never returns null, so displayName is always written, equal to name
            // when none was set.
            if (getDisplayName() != null)
                json.put("displayName", getDisplayName())
        } catch (e: JSONException) {
            // On a JSON error, the fields put before it are still returned.
            LogUtil.logError("DownloadFile", "toJSONString: ", e)
        }
        return json.toString()
    }

    override fun toString(): String = toJSONString()
}
