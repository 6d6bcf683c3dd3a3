package app

import java.io.File

/**
 * An extracted XAPK: its base APK, the app's package and the downloaded .xapk file it came from.
 */
class XapkBundle(val baseApk: File, val identifier: String, val downloadedXapkFile: File)
