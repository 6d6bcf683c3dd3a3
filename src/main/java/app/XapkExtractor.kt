package app

import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.zip.ZipFile

/**
 * Unpacks an XAPK bundle: a zip with manifest.json (package_name, split_apks) and the APKs.
 *
 * @param bundleId the package to report instead of the manifest's, or null
 * @param downloadedXapk the downloaded .xapk file
 */
class XapkExtractor(private val bundleId: String?, private val downloadedXapk: File) {

    /**
     * Extracts every entry of [zipFilePath] into [destDir]. Returns null when the zip is not an
     * XAPK (no manifest.json) or has no base APK.
     */
    @Throws(IOException::class)
    fun extract(zipFilePath: String, destDir: String): XapkBundle? {
        val dest = File(destDir)
        var manifest: JSONObject? = null
        ZipFile(zipFilePath).use { zip ->
            for (entry in zip.entries()) {
                val out = File(dest, entry.name)
                if (!out.canonicalPath.startsWith(dest.canonicalPath + File.separator)) {
                    throw IOException("Entry outside the bundle: " + entry.name)
                }
                if (entry.isDirectory) {
                    out.mkdirs()
                    continue
                }
                out.parentFile?.mkdirs()
                zip.getInputStream(entry).use { input -> out.outputStream().use { input.copyTo(it) } }
                if (entry.name == "manifest.json") {
                    manifest = JSONObject(out.readText())
                }
            }
        }
        val json = manifest ?: return null
        val packageName = json.optString("package_name")
        // The base APK is the split with id "base", else the APK named after the package.
        var baseName = "$packageName.apk"
        val splits = json.optJSONArray("split_apks")
        for (i in 0 until (splits?.length() ?: 0)) {
            val split = splits!!.getJSONObject(i)
            if (split.optString("id") == "base") {
                baseName = split.optString("file")
            }
        }
        val baseApk = File(dest, baseName)
        return if (baseApk.isFile) XapkBundle(baseApk, bundleId ?: packageName, downloadedXapk) else null
    }
}
