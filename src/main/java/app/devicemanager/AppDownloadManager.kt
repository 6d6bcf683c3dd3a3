/*
 * Downloads app packages (plain APK or XAPK) for silent, enterprise and kiosk requests, then
 * installs them through whichever install route the device supports. Each public entry point
 * resolves a URL, calls ApkDownloader.download on a GlobalScope IO coroutine, builds a
 * DownloadTask and enqueues it with DownloadService. The task's completion Runnable leads to an
 * on…Complete handler. That handler sends XAPKs to extractAndInstallXapk and plain APKs to
 * superDeviceInstall, the system installer or the package installer. State shared across calls
 * includes the instance retry counters and AppInstallHelper's static kioskAppsMap,
 * lgAppInstallLock, pendingInstalls and downgrade session, plus the
 * "numberOfAppsSilentlyDownloading" preference (2 when a kiosk download starts, 1 on failure).
 */
package app.devicemanager

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View

import androidx.core.content.FileProvider

import app.XapkBundle
import app.XapkExtractor
import app.download.DownloadTask
import app.download.core.ApkDownloader
import app.download.core.DownloadCallback
import app.download.listener.DownloadListener
import app.download.model.DownloadFile
import app.download.model.DownloadProgress
import app.io.FileUtils
import app.logging.LogUtil
import app.util.ConnectionUtil
import app.util.DevicePolicyController
import app.util.DeviceSettings
import app.util.DeviceUtils
import app.util.MdmUtil
import app.util.PreferenceStore
import app.vendor.BrowsingDataManager
import app.vendor.KyoceraHelper
import app.vendor.LgHelper
import app.vendor.SystemAppAgent

import com.velvivel.mdm.VelvivelApplication
import com.velvivel.mdm.download_manager.DownloadService
import com.velvivel.mdm.download_manager.helpers.DownloadException
import com.velvivel.mdm.ui.LauncherActivity

import core.device.ConnectivityUtils
import core.platform.common.util.DeviceCapabilities

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.json.JSONException
import org.json.JSONObject

class AppDownloadManager(private val context: Context) {
    /**
     * Shared helper for version comparison, downgrade checks and the device owner, LG, Kyocera,
     * system-app and rooted install routes; a few methods build their own AppInstallHelper
     * instead.
     */
    val installHelper = AppInstallHelper(context)

    /**
     * Checking currently installing version and already existing version are same or not.
     */
    private fun isInstallingSameVersion(downloadedAPKPath: File, packageName: String): Boolean {
        // Any exception, including NameNotFoundException for a package that is not installed yet,
        // lands in the catch and yields false, so a missing app counts as a different version and
        // callers go on to install it.
        try {
            LogUtil.logDebug("AppDownloadManager", "isInstallingSameVersion: ", packageName)
            val pm = context.packageManager
            val appInstallHelper = AppInstallHelper(context)
            val currentVersion = AppInstallHelper.versionOf(pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)).toString()
            // A downloaded APK whose package info cannot be read is also reported as not the same
            // version.
            val packageInfo = appInstallHelper.getPackageInfoFromApk(pm, downloadedAPKPath.absolutePath)
                ?: return false
            val installingVersion = AppInstallHelper.versionOf(packageInfo).toString()
            // Only a compareVersions result of 0 counts as the same version; the strings come from
            // versionOf on each PackageInfo.
            return appInstallHelper.compareVersions(currentVersion, installingVersion) == 0
        } catch (e: Exception) {
            LogUtil.logError("AppDownloadManager", "isInstallingSameVersion Exception: ", e)
        }
        return false
    }

    /**
     * Broadcasts a request to refresh the kiosk launcher (LauncherActivity).
     */
    private fun refreshLauncher() {
        val intent = Intent("com.velvivel.mdm.REFRESH_LAUNCHER")
        context.sendBroadcast(intent)
    }

    /**
     * Extracts an XAPK on an IO coroutine and installs its base APK, blocking until done.
     *
     * @param downloadedXapk the downloaded .xapk file
     * @param updatedBundleId bundle ID handed to the extractor, or null
     */
    private fun extractAndInstallXapk(downloadedXapk: File, updatedBundleId: String? = null) {
        try {
            val zipFilePath = downloadedXapk.absolutePath
            // Drops the last five characters, the ".xapk" suffix, so
            // "/s/EnterpriseApp/com.x_VN_12.xapk" extracts into "/s/EnterpriseApp/com.x_VN_12".
            val destDir = zipFilePath.substring(0, downloadedXapk.absolutePath.length - 5)
            // The context carries a fresh Job, so the launched coroutine is not a child of
            // runBlocking, and only the explicit join below keeps the caller blocked until
            // extraction and install end.
            val ioContext = Job() + Dispatchers.IO
            runBlocking {
                launch(ioContext) {
                    val xapkExtractor = XapkExtractor(updatedBundleId, downloadedXapk)
                    val xapk = xapkExtractor.extract(zipFilePath, destDir)
                    // A null result from extract means nothing is installed and nothing is logged.
                    if (xapk != null) {
                        installXapk(xapk)
                    }
                }.join()
            }
        } catch (e: IOException) {
            LogUtil.logError("AppDownloadManager", "extractAndInstallXapk")
        }
    }

    /**
     * Installs the base APK of an extracted XAPK unless it would be a downgrade;
     * a blocked downgrade removes the downloaded file and its extraction folder.
     */
    private fun installXapk(xapk: XapkBundle) {
        try {
            LogUtil.logDebug("AppDownloadManager", "installXapk")
            val baseApk = xapk.baseApk
            val identifier: String = xapk.identifier
            val appInstallHelper = AppInstallHelper(VelvivelApplication.getAppContext())
            // A true result from isDowngradeBlocked blocks the install, and a missing or unreadable base
            // APK is treated the same way.
            val isDowngrade = if (baseApk != null) {
                // getPackageArchiveInfo with flags 0 reads only the package name and versionCode
                // from the base APK, which is enough for the downgrade check.
                val packageArchiveInfo = VelvivelApplication.getAppContext().packageManager
                    .getPackageArchiveInfo(baseApk.path, 0)
                packageArchiveInfo == null || appInstallHelper.isDowngradeBlocked(packageArchiveInfo.packageName, packageArchiveInfo.versionCode)
            } else {
                true
            }
            if (!isDowngrade) {
                LogUtil.logDebug("AppDownloadManager", "You can continue the installation")
                // Installs with the "Enterprise" type, so singleInstall picks a silent install or
                // the system package installer.
                singleInstall(baseApk, identifier, "Enterprise")
            } else {
                // On a blocked downgrade, the downloaded XAPK and its extraction folder are
                // removed so a later request downloads again.
                val downloadedXapkFile = xapk.downloadedXapkFile
                try {
                    // The extraction folder is removed only while the XAPK file still exists.
                    if (downloadedXapkFile.exists()) {
                        downloadedXapkFile.delete()
                        val xapkFileName = downloadedXapkFile.name
                        // Rebuilds the folder path under "/EnterpriseApp/" from the XAPK name
                        // minus ".xapk", which matches extractAndInstallXapk's destDir when the
                        // XAPK was stored in that folder.
                        val extractedDir = File(
                            MdmUtil.getStoragePath("/EnterpriseApp/", "") + File.separator +
                                xapkFileName.substring(0, xapkFileName.length - 5)
                        )
                        if (extractedDir.exists()) {
                            FileUtils.deleteDirectory(extractedDir)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: FileNotFoundException) {
            LogUtil.logError("AppDownloadManager", "xapkInstallation :", e)
        }
    }

    /**
     * For device owner installs: a downgrade of a package that is not restricted is recorded in
     * the downgrade session and the installed version is uninstalled; any other version change
     * or a fresh install installs the downloaded APK.
     */
    private fun handleDeviceOwnerAppInstall(identifier: String, downloadedApk: File) {
        // A compareVersions result of 1 is handled as a downgrade. For a restricted package, that
        // result falls through to the second branch, because 1 is not 0, so the downgraded APK is
        // installed directly. Equal versions do nothing, and a downloaded APK whose info cannot be
        // read returns without installing.
        val pm = context.packageManager
        try {
            val currentVersion = AppInstallHelper.versionOf(pm.getPackageInfo(identifier, PackageManager.GET_ACTIVITIES)).toString()
            val packageInfo = installHelper.getPackageInfoFromApk(pm, downloadedApk.absolutePath)
                ?: return
            val installingVersion = AppInstallHelper.versionOf(packageInfo).toString()
            val compareResult = installHelper.compareVersions(currentVersion, installingVersion)
            if (compareResult == 1 && !ConnectivityUtils.isPackageRestricted(identifier)) {
                LogUtil.logDebug("AppDownloadManager", "handleDeviceOwnerAppInstall: app downgrade")
                // Keeps the first APK recorded for an identifier; a later downgrade request for
                // the same package does not replace it.
                if (!AppInstallHelper.getAppDowngradeSession().containsKey(identifier)) {
                    AppInstallHelper.getAppDowngradeSession()[identifier] = downloadedApk
                }
                val jsonObject = JSONObject()
                jsonObject.put("identifier", identifier)
                // The uninstall is requested through a JSON payload holding only the identifier;
                // put can throw JSONException, caught below.
                MdmUtil.uninstallApplication(context, jsonObject)
            } else if (compareResult != 0) {
                LogUtil.logDebug("AppDownloadManager", "handleDeviceOwnerAppInstall: app update")
                installHelper.deviceOwnerInstall(downloadedApk)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // NameNotFoundException from getPackageInfo means the package is absent, so the APK is
            // installed as new.
            LogUtil.logDebug("AppDownloadManager", "handleDeviceOwnerAppInstall: fresh install")
            installHelper.deviceOwnerInstall(downloadedApk)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Installs an APK of the enterprise install type, silently when supported,
     * otherwise through the system package installer.
     */
    private fun singleInstall(targetFile: File, appIdentifier: String, installType: String) {
        // Only the install types "3" and "Enterprise" are handled; any other value does nothing.
        if (installType == "3" || installType == "Enterprise") {
            val isSilentInstallSupported = DeviceSettings.isSilentInstallSupported(context)
            if (isSilentInstallSupported) {
                superDeviceInstall(targetFile, appIdentifier)
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val apkUri = FileProvider.getUriForFile(context, "${context.getPackageName()}.provider", targetFile)
                    val intent = Intent("android.intent.action.INSTALL_PACKAGE")
                    intent.setData(apkUri)
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    context.startActivity(intent)
                } else {
                    // Below N a plain file URI is accepted, and FLAG_ACTIVITY_NEW_TASK lets the
                    // installer start from a non-activity context.
                    val apkUri = Uri.fromFile(targetFile)
                    val intent = Intent("android.intent.action.VIEW")
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    LogUtil.logDebug("AppDownloadManager", "singleInstall: launching ")
                    context.startActivity(intent)
                }
            }
        }
    }

    /**
     * Returns true as soon as the download coroutine is launched, before anything is downloaded or
     * installed. It returns false when storage is not writable, silent install is unsupported or
     * the payload has no "appId". Download, enqueue and install failures are only logged.
     */
    fun installAppSilent(appPayload: JSONObject, identifier: String?): Boolean {
        if (!MdmUtil.isExternalStorageWritable()) {
            return false
        }
        return if (DeviceSettings.isSilentInstallSupported(context)) {
            Log.d("AppDownloadManager", "samsung safe or lg or rooted device salient install")
            try {
                // getString throws JSONException when "appId" is missing; the catch below turns
                // that into false.
                val url = ConnectionUtil().getApkAppUrl(appPayload.getString("appId"))
                GlobalScope.launch(Dispatchers.IO) {
                    val fileResult = ApkDownloader.download(url)
                    // An XAPK is skipped when isDowngradeBlocked returns true, while a plain APK is
                    // always queued. A payload without identifier or versionCode is not judged
                    // here; installXapk checks the extracted APK's own version.
                    if (!fileResult.isXapk || !installHelper.isDowngradeBlocked(appPayload.optString("identifier", null), appPayload.optInt("versionCode", Int.MAX_VALUE))) {
                        // The payload travels with the task, and the completion Runnable is
                        // attached before the task is enqueued, so it is in place for the first
                        // completion.
                        val downloadTask = DownloadTask(
                            5,
                            fileResult.url,
                            fileResult.isXapk,
                            appPayload
                        )
                        downloadTask.onComplete = Runnable {
                            // After the file is saved, onSilentDownloadComplete decides between
                            // XAPK extraction and a silent APK install.
                            onSilentDownloadComplete(fileResult, downloadTask, identifier, appPayload)
                        }
                        downloadTask.setGroupKey(fileResult.groupKey)
                        try {
                            Log.d("AppDownloadManager", "installAppSilent: SILENT APP DOWNLOAD STARTED")
                            // An enqueue failure is only logged; installAppSilent has already
                            // returned true by then.
                            DownloadService.getInstance().enqueue(downloadTask, downloadTask.flags())
                        } catch (exception: Exception) {
                            Log.e("AppDownloadManager", "installAppSilent: ", exception)
                        }
                    } else {
                        LogUtil.logDebug("AppDownloadManager", "Xapk can't downgrade")
                    }
                }
                true
            } catch (e: JSONException) {
                Log.d("AppDownloadManager", "JSONException $e")
                false
            }
        } else {
            false
        }
    }

    private fun onSilentDownloadComplete(fileResult: ApkDownloader.Result, downloadTask: DownloadTask, identifier: String?, appPayload: JSONObject) {
        // The identifier argument is passed to the extractor as the bundle ID; the payload's
        // "identifier" is used only for plain APKs.
        if (fileResult.isXapk) {
            extractAndInstallXapk(downloadTask.targetFile(), identifier)
            return
        }
        try {
            // A payload without "identifier" throws here and the downloaded APK is left
            // uninstalled.
            val appIdentifier = appPayload.getString("identifier")
            // Skips the install when the installed version equals the downloaded one, which avoids
            // reinstalling an app that is already current.
            if (!isInstallingSameVersion(downloadTask.targetFile(), appIdentifier)) {
                superDeviceInstall(downloadTask.targetFile(), appIdentifier)
            }
        } catch (jsonException: JSONException) {
            Log.e("AppDownloadManager", "installAppSilent: silent app name not fetched from appPayload", jsonException)
        }
    }

    /**
     * Returns without feedback when storage is not writable or there is no network. A null url is
     * rebuilt from info.appId. Progress, failure and completion are reported through info's state
     * and progressBar, which are updated on the main thread from IO callbacks.
     */
    fun installEnterpriseApp(info: DownloadInfo, url: String?, updatedBundleId: String?) {
        if (!MdmUtil.isExternalStorageWritable() || !MdmUtil.isNetworkConnected(VelvivelApplication.getAppContext())) {
            return
        }
        val downloadUrl = url ?: ConnectionUtil().getApkAppUrl(info.appId)
        GlobalScope.launch(Dispatchers.IO) {
            val fileResult = ApkDownloader.download(downloadUrl)
            // A local helper shadows the installHelper field inside this coroutine.
            val installHelper = AppInstallHelper(VelvivelApplication.getAppContext())
            if (fileResult.isXapk && installHelper.isDowngradeBlocked(info.identifier, info.versionCode)) {
                val pb = info.progressBar
                // runBlocking on Main blocks the IO thread until the progress bar is hidden, so
                // the UI change happens before the early return.
                runBlocking(Dispatchers.Main) {
                    pb?.apply {
                        visibility = View.INVISIBLE
                        invalidate()
                    }
                }
                LogUtil.logDebug("AppDownloadManager", "Xapk can't downgrade")
                return@launch
            }
            val downloadService = DownloadService.getInstance()
            // The file name is identifier + "_VN_" + versionCode, or version when versionCode is
            // -1, plus the extension; identifier "com.x" with versionCode 12 gives
            // "com.x_VN_12.apk", and with versionCode -1 and version "1.2" gives
            // "com.x_VN_1.2.apk". safeAppTasks later reads the package name back as the text
            // before the first "_".
            val downloadTask = DownloadTask(
                7,
                fileResult.url,
                MdmUtil.getStoragePath("/EnterpriseApp/", ""),
                info.identifier + "_VN_" + (if (info.versionCode == -1) info.version else info.versionCode) + (if (fileResult.isXapk) ".xapk" else ".apk")
            )
            downloadTask.setEnterpriseFile(true)
            downloadTask.file.setDisplayName(info.name)
            downloadTask.setTitle(info.name)
            // Sets the completion Runnable and the error callback together; completion goes to
            // onEnterpriseDownloadComplete.
            downloadTask.setCallbacks(
                Runnable {
                    onEnterpriseDownloadComplete(info, downloadTask, fileResult, updatedBundleId)
                },
                object : DownloadCallback {
                    override fun onError(e: DownloadException) {
                        val pb = info.progressBar
                        runBlocking(Dispatchers.Main) {
                            pb?.apply {
                                visibility = View.INVISIBLE
                                invalidate()
                            }
                        }
                        // Removes a partial file so a retry does not find a stale file at the same
                        // target path.
                        try {
                            if (downloadTask.targetFile().exists()) {
                                downloadTask.targetFile().delete()
                            }
                        } catch (exception: Exception) {
                            exception.printStackTrace()
                        }
                        // State and the APP_DOWNLOAD_FAILED broadcast are only updated when an
                        // identifier is known, since the broadcast carries it as its only extra.
                        if (info.identifier != null) {
                            info.state = DownloadInfo.State.FAILED
                            val intent = Intent("com.velvivel.mdm.APP_DOWNLOAD_FAILED")
                            intent.putExtra("identifier", info.identifier)
                            context.sendBroadcast(intent)
                        }
                    }
                }
            )
            downloadTask.addListener(object : DownloadListener {
                // Built from the task's downloadId, so each task's listener has its own id.
                override fun getId(): String = "AppDownloadManager-${downloadTask.downloadId}"

                override fun onProgressChange(downloadProgress: DownloadProgress?) {
                    // A null progress resets the stored value to 0 without touching the bar.
                    if (downloadProgress == null) {
                        info.progress = 0
                        return
                    }
                    // After cancellation, progress events are ignored so the bar and stored value
                    // stay as cancellation left them.
                    if (info.state == DownloadInfo.State.CANCELLED) {
                        return
                    }
                    // toInt drops any fraction of the percentage, so 42.9 is shown as 42.
                    info.progress = downloadProgress.getPercent().toInt()
                    runBlocking(Dispatchers.Main) {
                        info.progressBar?.apply {
                            progress = info.progress
                            invalidate()
                        }
                    }
                }

                override fun onNetworkLost() {
                    runBlocking(Dispatchers.Main) {
                        info.progressBar?.apply {
                            visibility = View.INVISIBLE
                            invalidate()
                        }
                    }
                }

                // Left empty; failure and completion are handled through the DownloadCallback and
                // Runnable set above.
                override fun onDownloadFailed(e: DownloadException, retryable: Boolean) {
                }

                override fun onDownloadComplete(file: DownloadFile, isLast: Boolean) {
                }
            })
            val groupKey = fileResult.groupKey
            if (groupKey != null) {
                downloadTask.setGroupKey(groupKey)
            }
            try {
                downloadService.enqueue(downloadTask, downloadTask.flags())
                // DOWNLOADING is set only after enqueue returns without throwing.
                info.state = DownloadInfo.State.DOWNLOADING
                LogUtil.logError("AppDownloadManager", "installEnterpriseApp: download enqueued ")
            } catch (downloadException: DownloadException) {
                Log.e("AppDownloadManager", "EnterpriseAppDownload: $downloadException")
                // A duplicate download is ignored. ERROR_URL retries at most three times by
                // re-entering with a null url, so the URL is rebuilt from appId. kioskRetryCount
                // is an instance field that nothing in this class resets, so the limit is shared
                // by every app handled by this manager.
                when (downloadException.code) {
                    DownloadService.ERROR_DUPLICATE -> {
                        LogUtil.logDebug("AppDownloadManager", "installEnterpriseApp: ignore: duplicate download")
                    }
                    DownloadService.ERROR_URL -> {
                        if (kioskRetryCount < 3) {
                            kioskRetryCount++
                            Log.d("AppDownloadManager", "installEnterpriseApp: trying again count $kioskRetryCount")
                            installEnterpriseApp(info, null, updatedBundleId)
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    private fun onEnterpriseDownloadComplete(info: DownloadInfo, downloadTask: DownloadTask, fileResult: ApkDownloader.Result, updatedBundleId: String?) {
        // COMPLETE is set before installing, so a failed install still leaves the download marked
        // complete.
        info.state = DownloadInfo.State.COMPLETE
        val pb = info.progressBar
        // Hides the bar on the main thread before the install starts.
        runBlocking(Dispatchers.Main) {
            pb?.apply {
                visibility = View.INVISIBLE
                invalidate()
            }
        }
        val savedFile = downloadTask.targetFile()
        if (fileResult.isXapk) {
            extractAndInstallXapk(savedFile, updatedBundleId)
            return
        }
        // Chooses a file URI below N and a FileProvider URI from N on, for the same reason as in
        // singleInstall.
        val apkUri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Uri.fromFile(savedFile)
        } else {
            FileProvider.getUriForFile(context, context.applicationContext.packageName + ".provider", savedFile)
        }
        try {
            val intent = Intent("android.intent.action.VIEW")
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
            // NEW_TASK is needed to start an activity from a non-activity context; the read grant
            // lets the installer open the content URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(intent)
        } catch (exception: Exception) {
            LogUtil.logError("AppDownloadManager", "installEnterpriseApp: ", exception)
        }
    }

    /**
     * Retry count for ERROR_URL enqueue failures in installEnterpriseApp.
     */
    var kioskRetryCount = 0
    /**
     * Counts kiosk enqueues for this instance. The value stored in kioskAppsMap is taken before
     * each increment, and onError stops retrying once it reaches 3.
     */
    var kioskInstallAttempts = 0

    /**
     * kiosk app install asynchronously
     */
    fun installKioskEnterpriseApp(appInfo: AppItem) {
        // Returns unless appInfo reports it is downloading and storage is writable.
        if (!appInfo.isDownloading() || !MdmUtil.isExternalStorageWritable()) {
            return
        }
        // Set to 2 before the download; error and give-up paths set it back to 1.
        PreferenceStore.getInstance(VelvivelApplication.getAppContext()).putInt("numberOfAppsSilentlyDownloading", 2)
        val downloadUrl = ConnectionUtil().getApkAppUrl(appInfo.appId)
        // Read once, before the coroutine starts, so completion uses the silent-install support
        // seen when the request was made.
        val canInstallSilently = DeviceSettings.isSilentInstallSupported(context)
        GlobalScope.launch(Dispatchers.IO) {
            val fileResult = ApkDownloader.download(downloadUrl)
            // An XAPK is skipped when isDowngradeBlocked returns true, and the launcher is refreshed
            // instead.
            if (!fileResult.isXapk || !installHelper.isDowngradeBlocked(appInfo.url.toString(), appInfo.sortIndex)) {
                val downloadTask = DownloadTask(
                    4,
                    fileResult.url, fileResult.isXapk, appInfo
                )
                downloadTask.setCallbacks(
                    Runnable {
                        onKioskDownloadComplete(fileResult, downloadTask, canInstallSilently, appInfo)
                    },
                    object : DownloadCallback {
                        // Resets the preference, deletes any partial file, and then re-enters
                        // installKioskEnterpriseApp while fewer than three attempts were made.
                        // After that, it stores 3 for the app, which blocks further enqueues
                        // below, and refreshes the launcher.
                        override fun onError(e: DownloadException) {
                            PreferenceStore.getInstance(context).putInt("numberOfAppsSilentlyDownloading", 1)
                            if (downloadTask.targetFile().exists() && downloadTask.targetFile().delete()) {
                                LogUtil.logDebug("AppDownloadManager", "installKioskEnterpriseApp: download failed - file deleted")
                            }
                            if (kioskInstallAttempts < 3) {
                                installKioskEnterpriseApp(appInfo)
                            } else {
                                AppInstallHelper.kioskAppsMap[appInfo.appId] = 3
                                refreshLauncher()
                            }
                            Log.d("AppDownloadManager", "kiosk download failed.")
                        }
                    }
                )

                val groupKey = fileResult.groupKey
                if (groupKey != null) {
                    downloadTask.setGroupKey(groupKey)
                }
                // When the target file is already present, the download is skipped and the
                // completion handler runs on a new thread. An XAPK always runs it; an APK runs it
                // only when isSameApkInstalled is false.
                if (downloadTask.targetFile().exists()) {
                    if (fileResult.isXapk || !AppInstallHelper.isSameApkInstalled(this@AppDownloadManager.context, downloadTask.getFilePath())) {
                        Thread { runPendingInstall(downloadTask) }.start()
                    }
                } else if (AppInstallHelper.kioskAppsMap.containsKey(appInfo.appId)) {
                    val installTriesCount = AppInstallHelper.kioskAppsMap.getValue(appInfo.appId)
                    if (installTriesCount == null || installTriesCount != 3) {
                        // Stores the count before incrementing: with kioskInstallAttempts at 0,
                        // the map gets 0 and the field becomes 1; after three enqueues the field
                        // is 3 and onError stops retrying.
                        AppInstallHelper.kioskAppsMap[appInfo.appId] = kioskInstallAttempts++
                        try {
                            Log.d("AppDownloadManager", "installKioskEnterpriseApp: KIOSK APP DOWNLOAD STARTED")
                            DownloadService.getInstance().enqueue(downloadTask, downloadTask.flags())
                            // The launcher is refreshed by broadcast only after enqueue returns
                            // without throwing.
                            refreshLauncher()
                        } catch (exception: Exception) {
                            Log.e("AppDownloadManager", "installKioskEnterpriseApp: ", exception)
                        }
                    } else {
                        // A given-up app resets the preference to 1 and refreshes the launcher
                        // without downloading.
                        PreferenceStore.getInstance(this@AppDownloadManager.context).putInt("numberOfAppsSilentlyDownloading", 1)
                        refreshLauncher()
                    }
                } else {
                    AppInstallHelper.kioskAppsMap[appInfo.appId] = kioskInstallAttempts++
                    try {
                        Log.d("AppDownloadManager", "installKioskEnterpriseApp: KIOSK APP DOWNLOAD STARTED")
                        DownloadService.getInstance().enqueue(downloadTask, downloadTask.flags())
                        refreshLauncher()
                    } catch (exception: Exception) {
                        Log.e("AppDownloadManager", "installKioskEnterpriseApp: ", exception)
                    }
                }
            } else {
                LogUtil.logDebug("AppDownloadManager", "Xapk can't downgrade")
                refreshLauncher()
            }
        }
    }

    private fun onKioskDownloadComplete(fileResult: ApkDownloader.Result, downloadTask: DownloadTask, canInstallSilently: Boolean, appInfo: AppItem) {
        // Kiosk XAPKs are extracted without a bundle ID.
        if (fileResult.isXapk) {
            extractAndInstallXapk(downloadTask.targetFile())
            return
        }
        if (canInstallSilently) {
            LogUtil.logDebug("AppDownloadManager", "onPostExecute silent app install " + appInfo.url)
            // The silent route uses the app's url string as the identifier passed to
            // superDeviceInstall.
            superDeviceInstall(downloadTask.targetFile(), appInfo.url.toString())
        } else {
            LogUtil.logDebug("AppDownloadManager", "onPostExecute normal device app install " + appInfo.url)
            // On kiosk-supported devices, category 2 apps only refresh the launcher and are not
            // sent to the package installer. All other apps go to the installer unless the same
            // version is already installed.
            if (DeviceSettings.isKioskSupported(context) && appInfo.category == 2) {
                refreshLauncher()
            } else if (!isInstallingSameVersion(downloadTask.targetFile(), appInfo.url.toString())) {
                MdmUtil(context).launchPackageInstaller(downloadTask.targetFile(), appInfo.url.toString())
            }
            // Marking happens on the non-silent route whether or not the installer was launched.
            AppInstallHelper(context).markKioskApp(appInfo.appId, "kioskDownloadingApps")
        }
    }

    private fun runPendingInstall(downloadTask: DownloadTask) {
        // Runs the task's onComplete Runnable if one is set and does nothing when it is null.
        downloadTask.onComplete?.run()
    }

    /**
     * If the device flagged as kyocera, compare version code
     */
    private fun kyoceraAppInstall(packageName: String, downloadedApk: File) {
        // compareVersionCode results 0 and 2 do nothing, 1 is handled as a downgrade (uninstall,
        // then install), and any other value is a plain install.
        when (installHelper.compareVersionCode(packageName, downloadedApk)) {
            0, 2 -> {}
            1 -> {
                // Locking on this manager keeps two downgrades started through it from
                // interleaving their uninstall and install steps.
                synchronized(this) {
                    Log.d("AppDownloadManager", "KyoceraAppInstall: downgrade uninstall")
                    KyoceraHelper.getInstance().uninstall(packageName)
                    LogUtil.logDebug("AppDownloadManager", "KyoceraAppInstall: downgrade install")
                    KyoceraHelper.getInstance().install(downloadedApk, packageName)
                }
            }
            else -> {
                LogUtil.logDebug("AppDownloadManager", "KyoceraAppInstall: simple update install")
                KyoceraHelper.getInstance().install(downloadedApk, packageName)
            }
        }
    }

    /**
     * If the device flagged as lg, compare version code
     */
    private fun lgAppInstall(packageName: String, downloadedApk: File) {
        // Calls for the same package within 10 000 ms of the stored time are dropped; with a lock
        // at t=1 000, a call at t=9 000 is ignored (11 000 > 9 000) and a call at t=12 000
        // proceeds.
        val lockTime = AppInstallHelper.lgAppInstallLock[packageName]
        if (lockTime != null && lockTime + 10000 > System.currentTimeMillis()) {
            Log.d("AppDownloadManager", "downgradeLgDevice:  lg locked ignored")
            return
        }
        // The lock time is stored before comparing, so the early returns for results 0 and 2 still
        // block repeats for the next 10 seconds.
        AppInstallHelper.lgAppInstallLock[packageName] = System.currentTimeMillis()
        val compareVersionCodeResult = installHelper.compareVersionCode(packageName, downloadedApk)
        Log.d("AppDownloadManager", "lgAppInstall:  compareVersionCodeResult is $compareVersionCodeResult")
        when (compareVersionCodeResult) {
            0 -> {
                Log.d("AppDownloadManager", "lgAppInstall:  App already installed")
                return
            }
            1 -> {
                synchronized(this) {
                    // A restricted package's downgrade does nothing, and the installed version is
                    // kept.
                    if (!ConnectivityUtils.isPackageRestricted(packageName)) {
                        Log.d("AppDownloadManager", "LGAppInstall:  downgrade uninstall ")
                        LgHelper.getInstance().uninstall(packageName)
                        LogUtil.logDebug("AppDownloadManager", "LGAppInstall:  downgrade install ")
                        LgHelper.getInstance().install(downloadedApk.absolutePath)
                    }
                }
            }
            2 -> return
            else -> {
                Log.d("AppDownloadManager", "LGAppInstall:   simple update install ")
                LgHelper.getInstance().install(downloadedApk.absolutePath)
            }
        }
        // The lock time is refreshed after installing, and then every entry older than 10 seconds
        // is removed so the map does not keep old packages.
        AppInstallHelper.lgAppInstallLock[packageName] = System.currentTimeMillis()
        for (pn in AppInstallHelper.lgAppInstallLock.keys) {
            val installLockTime = AppInstallHelper.lgAppInstallLock[pn]
            if (installLockTime!! + 10000 < System.currentTimeMillis()) {
                AppInstallHelper.lgAppInstallLock.remove(pn)
                Log.d("AppDownloadManager", "clearLockTimes: removed entry for $pn")
            }
        }
    }

    /**
     * Knox route for Android N and later. A downgrade (result 1) of an unrestricted package
     * uninstalls first and installs only if the uninstall returned true. Any other version change,
     * including a restricted package's downgrade, installs directly. A package that is not
     * installed is installed, and equal versions do nothing.
     */
    private fun safeAppTaskGreater24Api(packageName: String, file: File) {
        Log.d("AppDownloadManager", "safeAppTaskGreater24API: ")
        try {
            if (!MdmUtil.isExternalStorageWritable()) {
                return
            }
            val pm = context.packageManager
            val currentVersion = AppInstallHelper.versionOf(pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)).toString()
            val installingVersion = AppInstallHelper.versionOf(installHelper.getPackageInfoFromApk(pm, file.absolutePath)!!).toString()
            val compareResult = installHelper.compareVersions(currentVersion, installingVersion)
            if (compareResult == 1 && !ConnectivityUtils.isPackageRestricted(packageName)) {
                // safeAppTasks with actionType 2 uninstalls and returns whether the Knox uninstall
                // succeeded.
                if (safeAppTasks(file, packageName, 2)) {
                    safeAppTasks(file, null, 1)
                }
            } else if (compareResult != 0) {
                safeAppTasks(file, null, 1)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            safeAppTasks(file, null, 1)
        }
    }

    /**
     * With actionType 1 the APK is installed through Knox; otherwise [packageName] is uninstalled.
     */
    private fun safeAppTasks(apkFile: File, packageName: String?, actionType: Int): Boolean {
        LogUtil.logDebug("AppDownloadManager", "safeAppTasks: ")
        var isInstalled = false
        if (actionType == 1) {
            // The package name is the file name up to the first "_"; "com.x_VN_12.apk" gives
            // "com.x", matching the naming used in installEnterpriseApp.
            val pkgName = apkFile.name.substring(0, apkFile.name.indexOf("_", 0, false))
            // Install result from Knox, also returned to the caller.
            isInstalled = BrowsingDataManager.getInstance().installKnoxApp(apkFile.absolutePath)
            if (!isInstalled) {
                Log.d("AppDownloadManager", "knox install application returns false")
                PreferenceStore.getInstance(context).putInt("numberOfAppsSilentlyDownloading", 1)
                if (actionType == 1 && !isInstalled) {
                    // In kiosk mode a failed package is added to failedInstalls once and announced
                    // with APP_INSTALL_FAILED; the app state update is sent in every failure case.
                    if (DeviceUtils.isKioskEnabled(context)) {
                        if (!LauncherActivity.failedInstalls.contains(pkgName)) {
                            LauncherActivity.failedInstalls.add(pkgName)
                        }
                        val intent = Intent("com.velvivel.APP_INSTALL_FAILED")
                        intent.putExtra("identifier", pkgName)
                        context.sendBroadcast(intent)
                    }
                    MdmUtil.sendAppStateUpdate(context, pkgName, 2, -1)
                }
            } else if (apkFile.exists() && apkFile.delete()) {
                Log.d("AppDownloadManager", "doInBackground: deleted" + apkFile.getAbsolutePath())
            }
            // The package leaves completedDownloads whether the install succeeded or not.
            LauncherActivity.completedDownloads.remove(pkgName)
        } else {
            // Any actionType other than 1 uninstalls packageName through Knox, and the result is
            // returned.
            isInstalled = BrowsingDataManager.getInstance().uninstallKnoxApp(packageName)
        }
        return isInstalled
    }

    /**
     * Tries the install routes in a fixed order: system agent on managed devices, then device
     * owner on M and later, then MDM as system app, Knox, LG, Kyocera and rooted devices. A device
     * that matches none of them installs nothing. All exceptions are logged and swallowed.
     */
    fun superDeviceInstall(file: File, identifier: String) {
        try {
            if (!MdmUtil.isExternalStorageWritable()) {
                return
            }
            LogUtil.logDebug("AppDownloadManager", " superDeviceInstall start  $identifier ${file.name}")
            // Sets hasKioskPolicyChange before any route runs, including when no route applies.
            PreferenceStore.getInstance(context).putBoolean("hasKioskPolicyChange", true)
            if (SystemAppAgent.isManagedDevice(context)) {
                SystemAppAgent.getInstance().installApplication(file.toString())
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && MdmUtil.isDeviceOwner(context)) {
                // Records the identifier as pending only once, even when the same app is installed
                // repeatedly.
                if (!AppInstallHelper.pendingInstalls.contains(identifier)) {
                    AppInstallHelper.pendingInstalls.add(identifier)
                }
                // When installs are marked as not allowed, the "no_install_apps" user restriction
                // is cleared first, since that restriction would block the device owner install.
                if (!PreferenceStore.getInstance(context).getBoolean("appInstallAllowed", true)) {
                    DevicePolicyController(context).clearUserRestriction("no_install_apps")
                }
                handleDeviceOwnerAppInstall(identifier, file)
            } else {
                if (DeviceSettings.isMdmIsSystemApp(context)) {
                    try {
                        LogUtil.logError("AppDownloadManager", "superDeviceInstall systemAppTasks")
                        installHelper.systemAppInstall(file, null, 1)
                    } catch (exception: Exception) {
                        LogUtil.logError("AppDownloadManager", "systemAppInstall throws exception $exception")
                    }
                } else if (DeviceCapabilities.isKnoxSupported()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // On N and later, the Knox route compares versions before installing;
                        // older releases install directly through safeAppTasks.
                        safeAppTaskGreater24Api(identifier, file)
                    } else {
                        safeAppTasks(file, null, 1)
                    }
                } else if (ConnectivityUtils.isLgDevice()) {
                    lgAppInstall(identifier, file)
                } else if (ConnectivityUtils.isKyoceraDevice()) {
                    kyoceraAppInstall(identifier, file)
                } else if (DeviceSettings.getIsDeviceRooted(context)) {
                    LogUtil.logError("AppDownloadManager", "superDeviceInstall: rootedAppTasks")
                    installHelper.rootedAppInstall(file, identifier, 1)
                }
            }
        } catch (e: Exception) {
            LogUtil.logError("AppDownloadManager", " superDeviceInstall exception $e")
            e.printStackTrace()
        }
    }
}
