/*
 * Sets the home-screen and lock-screen wallpapers from a payload, choosing phone or tablet images
 * by screen size class. Images either arrive as base64 data (useOldMethod, chosen when the payload
 * has no image IDs) and are decoded by saveBase64Image, or are fetched by URL or ID through
 * getImageFromUrl. That method reuses a cached file when the stored ID matches; otherwise it
 * queues a download whose callback resizes the file and applies it. Phone and tablet paths fall
 * back to each other's image when their own URL and ID are missing.
 */
package app.policy;

import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.download_manager.DownloadService;
import com.velvivel.mdm.download_manager.helpers.DownloadException;

import app.download.DownloadTask;
import app.logging.LogUtil;
import app.mdm.core.DeviceCommand;
import app.model.SummaryItem;
import app.util.DeviceInfo;
import app.util.MdmUtil;
import app.util.PreferenceStore;
import app.logging.ErrorLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WallpaperPolicy extends BasePasscodePolicy {
    /**
     * Normally a download URL, but the constructor replaces it with base64 image data from
     * "MobileImg" when useOldMethod is chosen; tabImgUrl gets "TabImg" the same way.
     */
    public String mobileImgUrl;
    public String tabImgUrl;
    public String mobileImgId;
    public String tabImgId;
    /**
     * Cached home-screen image at Wallpaper/wallpaper_image.png, null when the constructor ran
     * without write-storage permission; tablet home images use this same file.
     */
    public File phoneWallpaperFile;

    public String lockScreenMobileImgUrl;
    public String lockScreenTabImgUrl;
    public String lockScreenMobileImgId;
    public String lockScreenTabImgId;
    /**
     * Set only when useOldMethod is false and storage permission was granted, so it is read only
     * inside the !useOldMethod branches.
     */
    public File lockScreenWallpaperFile;

    /**
     * Null unless the payload has the matching key; downloadWallpaper passes a non-null value on
     * to the DownloadTask.
     */
    public String phoneWallpaperChecksum = null;
    public String phoneLockScreenChecksum = null;

    public String tabWallpaperChecksum = null;
    public String tabLockScreenChecksum = null;

    /**
     * Also changes applyWallpaper, which then uses the single-argument setBitmap and blanks the
     * base64 fields in payloadData.
     */
    public boolean useOldMethod = false; // use this method when sending base64 encoded image

    /**
     * Width and height in pixels, filled by getScreenSize and used both for subsampling and for
     * suggested wallpaper dimensions.
     */
    public static class WallpaperSize {
        public final int height;
        public final int width;

        public WallpaperSize(int width, int height) {
            this.height = height;
            this.width = width;
        }
    }

    public final Context context = VelvivelApplication.appContext;
    /**
     * Shared by applyWallpaper, setLockScreenWallpaper and the background thread in
     * updateSuggestedDimensions.
     */
    public final WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);

    public WallpaperPolicy(JSONObject payload) {
        super(payload);
        // Missing keys default to the empty string, which the set methods treat as absent.
        this.mobileImgUrl = optString(payload, "MobileImgUrl", "");
        this.tabImgUrl = optString(payload, "TabImgUrl", "");
        this.mobileImgId = optString(payload, "MobileImgId", "");
        this.tabImgId = optString(payload, "TabImgId", "");

        // lock screen wallpaper
        this.lockScreenMobileImgUrl = optString(payload, "LockScreenMobileImgUrl", "");
        this.lockScreenTabImgUrl = optString(payload, "LockScreenTabImgUrl", "");
        this.lockScreenMobileImgId = optString(payload, "LockScreenMobileImgId", "");
        this.lockScreenTabImgId = optString(payload, "LockScreenTabImgId", "");


        // Read the checksums of the mobile and tab wallpapers and lock screen wallpapers from the payload
        try {
            // has() guards each read so a missing key leaves that checksum null; a JSONException
            // stops the remaining reads but construction continues.
            if (payload.has("phoneWallpaperChecksum")) {
                this.phoneWallpaperChecksum = payload.getString("phoneWallpaperChecksum");
            }
            if (payload.has("phoneLockScreenWallpaperChecksum")) {
                this.phoneLockScreenChecksum = payload.getString("phoneLockScreenWallpaperChecksum");
            }
            if (payload.has("tabWallpaperChecksum")) {
                this.tabWallpaperChecksum = payload.getString("tabWallpaperChecksum");
            }
            if (payload.has("tabLockScreenWallpaperChecksum")) {
                this.tabLockScreenChecksum = payload.getString("tabLockScreenWallpaperChecksum");
            }
        } catch (JSONException e) {
            Log.e("WallpaperPolicy", "WallpaperPolicy: ", e);
        }

        // use old method if image data is included in payload instead of the downloadable img url
        if (this.mobileImgId.equals("") && this.tabImgId.equals("") &&
                this.lockScreenMobileImgId.equals("") && this.lockScreenTabImgId.equals("")) {
            // Example: all four IDs are "" while "MobileImg" holds base64 data, so mobileImgUrl
            // becomes that data and saveBase64Image decodes it later.
            Log.d("WallpaperPolicy", "WallpaperPolicy:  use old method set as true");
            this.mobileImgUrl = optString(payload, "MobileImg", "");
            this.tabImgUrl = optString(payload, "TabImg", "");
            this.useOldMethod = true;
        }

        // Without storage permission neither file is created and both stay null; both set methods
        // check the permission again before touching them.
        if (MdmUtil.hasWriteStoragePermission()) {
            this.phoneWallpaperFile = new File(MdmUtil.getStoragePath
                    (File.separator + "Wallpaper" + File.separator,
                            "wallpaper_image" + ".png"));

            if (!this.useOldMethod) {
                this.lockScreenWallpaperFile = new File(MdmUtil.getStoragePath
                        (File.separator + "Wallpaper" + File.separator,
                                "lock_screen_wallpaper_image" + ".png"));
            }
        }
    }

    @Override
    public List<SummaryItem> getSummary() {
        List<SummaryItem> list = new ArrayList<>();
        list.add(new SummaryItem("Wallpaper configured", ""));
        return list;
    }

    @Override
    public void install(DeviceCommand deviceCommand) {
        LogUtil.logDebug("WallpaperPolicy", "install: ");
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        String msg;
        // Example: SCREENLAYOUT_SIZE_XLARGE or SIZE_UNDEFINED falls to the default branch and gets
        // the tablet images; only NORMAL and SMALL use the phone images.
        switch (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                msg = "Large screen";
                setTabletWallpaper();
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                msg = "Normal screen";
                // setPhoneWallpaper does its work on a new thread and returns at once, whereas
                // setTabletWallpaper runs on the caller's thread.
                setPhoneWallpaper();
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                msg = "Small screen";
                setPhoneWallpaper();
                break;
            default:
                setTabletWallpaper();
                msg = "Screen size is neither large, normal or small";
                break;
        }
        LogUtil.logDebug("WallpaperPolicy", msg);
    }

    @Override
    public void deletePayload() {
        super.deletePayloadData("com.velvivel.android.wallpaper", payloadIdentifier);
    }

    @Override
    public void remove() {
        LogUtil.logDebug("WallpaperPolicy", "removePolicy: ");
        // Only the stored payload is deleted; the applied wallpapers, cached files and saved IDs
        // stay on the device.
        deletePayload();
    }

    @Override
    public void savePayload() {
        super.savePayloadData(payloadData, payloadType, payloadIdentifier);
    }

    /**
     * Returns right after queuing the download, or earlier with nothing done when storage
     * permission or network is missing; errors are logged rather than thrown.
     */
    public final void downloadWallpaper(String url, String id, String fileName, boolean lockScreenWallpaper, String checksumValue) {
        /* Download the wallpaper into the wallpaper folder under the given file name. Once the
            download succeeds, the file is resized to the screen and applied as the lock screen
            or home screen wallpaper, and its ID is saved.
        */
        try {
            if (!MdmUtil.hasWriteStoragePermission()) {
                Log.e("WallpaperPolicy", "downloadAndSetWallpaper: Storage permission not given", new Exception("Storage permission is not granted"));
                return;
            }
            if (url == null || url.isEmpty()) {
                // An empty or null URL is built from the image ID, so a payload may give only an
                // ID.
                url = DeviceInfo.getDownloadUrl(id);
            }

            if (!MdmUtil.isNetworkConnected(VelvivelApplication.appContext)) {
                return;
            }

            // Targets the Wallpaper folder under fileName, so the completion callback reads the
            // image from that path.
            DownloadTask downloadTask = new DownloadTask(8, url, MdmUtil.getStoragePath("/Wallpaper/", ""), fileName);
            DownloadService downloadService = DownloadService.getInstance();

            downloadTask.onComplete = () -> {
                File file = downloadTask.targetFile();

                try {
                    //resize file
                    WallpaperSize wallpaperSize = getScreenSize(context);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // This first decode only reads the image bounds into options, so the sampling
                    // factor can be computed without loading the full bitmap.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getPath(), options);
                    // Calculate inSampleSize
                    options.inSampleSize = MdmUtil.calculateInSampleSize(options, wallpaperSize.width, wallpaperSize.height);
                    // Decode bitmap with inSampleSize set
                    options.inJustDecodeBounds = false;
                    // The second decode loads the image reduced by inSampleSize; null means the
                    // file did not decode, and the file is then left untouched.
                    Bitmap resizedImg = BitmapFactory.decodeFile(file.getPath(), options);

                    // Save resized img to file; a file that does not decode is left as it is.
                    if (resizedImg != null) {
                        OutputStream fOut = new FileOutputStream(file);
                        resizedImg.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                        fOut.close();
                    }
                } catch (Throwable e) {
                    LogUtil.logError("WallpaperPolicy", "downloadAndSetWallpaper: postDownloadSuccess", e);
                }

                // The ID is saved before the wallpaper is applied, so a later getImageFromUrl with
                // the same ID reuses this file even if applying failed.
                if (lockScreenWallpaper) {
                    PreferenceStore.getInstance(context).putString("LockScreenWallpaperID", id);
                    setLockScreenWallpaper(downloadTask.getFilePath());
                } else {
                    PreferenceStore.getInstance(context).putString("WallpaperID", id);
                    applyWallpaper(downloadTask.getFilePath());
                }
                Log.d("WallpaperPolicy", "onPostDownloadSuccess: POST DOWNLOAD EXECUTED");

            };
            // A null checksum leaves the DownloadTask's own checksum value unchanged.
            if (checksumValue != null) {
                downloadTask.checksum = checksumValue;
            }
            try {
                Log.d("WallpaperPolicy", "downloadAndSetWallpaper: download " + (lockScreenWallpaper ? "lockscreen" : "phone") + " wallpaper");
                downloadService.enqueue(downloadTask);
            } catch (DownloadException e) {
                // Only ERROR_URL triggers a retry, with the URL rebuilt from the ID; other codes
                // end the call with no retry. Example: a bad explicit URL with ID "abc" is retried
                // with DeviceInfo.getDownloadUrl("abc").
                if (e.code == DownloadService.ERROR_URL) {
                    String downloadUrl = DeviceInfo.getDownloadUrl(id);
                    downloadTask.setUrl(downloadUrl);
                    downloadService.enqueue(downloadTask);
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException("WallpaperPolicy", "DownloadWallpaper:  ", e);
        }
    }

    /**
     * On Android R and later the current window bounds are used, and earlier releases fall back to
     * the display metrics; the context argument is used, not the field.
     */
    public final WallpaperSize getScreenSize(Context context) {
        int height;
        int width;
        // For api 30 and above.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Rect bounds = windowManager.getCurrentWindowMetrics().getBounds();
            height = bounds.height();
            width = bounds.width();
        } else {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            height = metrics.heightPixels;
            width = metrics.widthPixels;
        }
        return new WallpaperSize(width, height);
    }

    /**
     * Decodes base64 PNG data, with or without the data-URI prefix, subsamples it toward screen
     * size and writes it to Wallpaper/wallpaper_image.png, returning the absolute path. Returns ""
     * without storage permission, when the folder cannot be created, or on any exception or error.
     */
    public final String saveBase64Image(String base64ImgUrl) {
        try {
            if (!MdmUtil.hasWriteStoragePermission()) {
                return "";
            }
            WallpaperSize wallpaperSize = getScreenSize(context);
            // decode base64 string to image bytes
            String imgData = base64ImgUrl.replace("data:image/png;base64,", "");
            // Base64.decode throws IllegalArgumentException on malformed input, which the
            // Exception catch turns into "".
            byte[] fileContent = Base64.decode(imgData.getBytes(), Base64.DEFAULT);

            //resize file
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(fileContent, 0, fileContent.length, options);
            // Calculate inSampleSize
            options.inSampleSize = MdmUtil.calculateInSampleSize(options, wallpaperSize.width, wallpaperSize.height);
            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            Bitmap contentImg = BitmapFactory.decodeByteArray(fileContent, 0, fileContent.length, options);
            // Scales to the decoded bitmap's own width and height, so the subsampled size is kept;
            // undecodable data makes contentImg null, so this line throws and the method returns
            // "".
            Bitmap resizedImg = Bitmap.createScaledBitmap(contentImg, contentImg.getWidth(), contentImg.getHeight(), true);

            String wallpaperPath = MdmUtil.getStoragePath(File.separator + "Wallpaper" + File.separator, "");
            File path = new File(wallpaperPath);
            // mkdir creates only the last folder, so a missing parent folder also makes this
            // return "".
            if (!path.exists() && !path.mkdir()) {
                Log.d("WallpaperPolicy", "getImageFromBase64Url: failed to create path: " + path.getPath());
                return "";
            }
            File imageFile = new File(path + File.separator + "wallpaper_image" + ".png");

            // Save resized img to file
            OutputStream fOut = new FileOutputStream(imageFile);
            resizedImg.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.close();
            return imageFile.getAbsolutePath();
        } catch (Exception e) {
            Log.d("WallpaperPolicy", "walpaper exception");
        } catch (Error error) {
            Log.d("WallpaperPolicy", "error");
        }
        return "";
    }

    /**
     * Returns the cached file path when the ID matches the one stored for this slot and the file
     * exists. Otherwise it starts an asynchronous download and returns null; the download callback
     * applies the wallpaper, so callers must not apply anything on null. Returns "" when there is
     * neither a URL nor an ID to fetch, or on an exception.
     */
    public final String getImageFromUrl(String url, String id, Boolean lockScreenWallpaper, String checksumValue) {
        // lockScreenWallpaper is a Boolean, so the unboxing here needs a non-null argument.
        Log.d("WallpaperPolicy", "getImageFromDownloadableUrl: download " +
                (lockScreenWallpaper ? "lockscreen" : "phone") + " wallpaper");
        try {
            // Example: url "" with id "42" goes on to the cache check, while url and id both ""
            // return "" at once; a null url throws and returns "" from the catch.
            if (url.equals("") && id.equals("")) {
                return "";
            }
            String type;
            String savedId;
            if (lockScreenWallpaper) {
                type = "lock_screen_wallpaper_image.png";
                savedId = PreferenceStore.getInstance(VelvivelApplication.appContext).getString("LockScreenWallpaperID", null);
            } else {
                type = "wallpaper_image.png";
                savedId = PreferenceStore.getInstance(VelvivelApplication.appContext).getString("WallpaperID", null);
            }

            String wallpaperPath = MdmUtil.getStoragePath(File.separator + "Wallpaper" + File.separator, "");
            File path = new File(wallpaperPath);
            File newFile = new File(path + File.separator + type);
            // Example: saved WallpaperID "42", id "42" and an existing wallpaper_image.png return
            // the cached path, while id "43" starts a download and returns null.
            if (id.equals(savedId) && newFile.exists()) {
                Log.d("WallpaperPolicy", "getWallpaperPath: using old wallpaper");
                return newFile.getAbsolutePath();
            } else {
                // The file name doubles as the slot, so home and lock images are kept apart while
                // phone and tablet home images share wallpaper_image.png.
                downloadWallpaper(url, id, type, lockScreenWallpaper, checksumValue);
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @SuppressLint("MissingPermission")
    public final void setLockScreenWallpaper(String filePath) {
        try {
            if (MdmUtil.isNougatOrNewer()) { // setting the lock screen wallpaper is possible from N and above only
                Bitmap lockScreenWallpaperBitmap = BitmapFactory.decodeFile(filePath);
                // FLAG_LOCK limits the change to the lock screen and leaves the home wallpaper
                // alone; the false argument turns off backup.
                wallpaperManager.setBitmap(lockScreenWallpaperBitmap, null, false,
                        WallpaperManager.FLAG_LOCK);
                updateSuggestedDimensions(context);
            } else {
                LogUtil.logDebug("WallpaperPolicy", "setLockScreenWallpaper:  belowN - can't set lockscreen wallpaper");
            }
        } catch (Exception e) {
            // The IOException will happen if the bitmap is not valid.
            LogUtil.logError("WallpaperPolicy", "setLockScreenWallpaper: ", e);
        } catch (Error e) {
            LogUtil.logDebug("WallpaperPolicy", "setLockScreenWallpaper:" + e.getMessage());
        }
    }

    public final void setPhoneWallpaper() {
        LogUtil.logDebug("WallpaperPolicy", "setPhoneWallpaper oldmethod: ", useOldMethod);
        // The whole body runs on a new thread, so install returns before downloading, decoding and
        // setting finish, and exceptions are only logged there.
        new Thread(() -> {
            try {
                if (!MdmUtil.hasWriteStoragePermission()) {
                    return;
                }
                // The text "null" counts as missing, the same as an empty string. An image ID
                // without a URL is not missing: its URL is derived from the ID.
                if ((mobileImgUrl.equals("") || mobileImgUrl.equals("null")) && mobileImgId.equals("")) {
                    // Example: MobileImgUrl "null" and MobileImgId "" with TabImgId "t1" make the
                    // phone use the tablet's URL and the ID "t1".
                    mobileImgUrl = tabImgUrl;
                    mobileImgId = tabImgId;
                }
                String mobileImgPathWithoutContent;
                // In base64 mode an empty value reuses the last saved file; otherwise the data is
                // decoded and written again.
                if (useOldMethod) {
                    // if the image data got from server is empty string and image file exists
                    if (mobileImgUrl.equals("") && phoneWallpaperFile.exists()) {
                        mobileImgPathWithoutContent = phoneWallpaperFile.getAbsolutePath();
                    } else {
                        mobileImgPathWithoutContent = saveBase64Image(mobileImgUrl);
                    }
                } else {
                    // if image file exists and neither downloadable wallpaper url nor id is given
                    if (mobileImgUrl.equals("") && mobileImgId.equals("") && phoneWallpaperFile.exists()) {
                        mobileImgPathWithoutContent = phoneWallpaperFile.getAbsolutePath();
                    } else {
                        // A null result here skips the apply step below, which the download
                        // callback performs later instead.
                        mobileImgPathWithoutContent = getImageFromUrl(mobileImgUrl, mobileImgId, false, phoneWallpaperChecksum);
                    }
                }
                if (mobileImgPathWithoutContent != null) {
                    // && binds tighter than ||, so useOldMethod alone is enough to apply the path,
                    // while URL mode needs a non-empty path and one of the two home image IDs.
                    // Example: URL mode with a cached path and both IDs "" applies nothing.
                    if (!mobileImgPathWithoutContent.equals("") && (!mobileImgId.equals("") || !tabImgId.equals("")) || useOldMethod) {
                        // In base64 mode this stores mobileImgId, which is "" there.
                        PreferenceStore.getInstance(context).putString("WallpaperID", mobileImgId);
                        Log.d("WallpaperPolicy", "setPhoneWallpaper: ");
                        applyWallpaper(mobileImgPathWithoutContent);
                    }
                }
                if (!useOldMethod) {
                    // Same fallback as the home image, taking the tablet lock-screen URL and ID
                    // when the phone ones are missing.
                    if ((lockScreenMobileImgUrl.equals("") || lockScreenMobileImgUrl.equals("null")) && lockScreenMobileImgId.equals("")) {
                        lockScreenMobileImgUrl = lockScreenTabImgUrl;
                        lockScreenMobileImgId = lockScreenTabImgId;
                    }
                    String lsMobileImgPathWithoutContent;
                    // This branch runs only when useOldMethod is false, the one case in which the
                    // constructor creates lockScreenWallpaperFile.
                    if (lockScreenMobileImgUrl.equals("") && lockScreenMobileImgId.equals("") && lockScreenWallpaperFile.exists()) {
                        lsMobileImgPathWithoutContent = lockScreenWallpaperFile.getAbsolutePath();
                    } else {
                        lsMobileImgPathWithoutContent = getImageFromUrl(lockScreenMobileImgUrl, lockScreenMobileImgId, true, phoneLockScreenChecksum);
                    }
                    if (lsMobileImgPathWithoutContent != null) {
                        if (!lsMobileImgPathWithoutContent.equals("") && (!lockScreenMobileImgId.equals("") || !lockScreenTabImgId.equals(""))) {
                            PreferenceStore.getInstance(context).putString("LockScreenWallpaperID", lockScreenMobileImgId);
                            setLockScreenWallpaper(lsMobileImgPathWithoutContent);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("WallpaperPolicy", "setPhoneWallpaper: ", e);
            }
        }).start();
    }

    /**
     * Mirrors setPhoneWallpaper, with the tablet fields as primary and the phone fields as
     * fallback. It runs on the caller's thread and applies any non-empty path without checking
     * image IDs.
     */
    public final void setTabletWallpaper() {
        if (!MdmUtil.hasWriteStoragePermission()) {
            return;
        }
        if ((tabImgUrl.equals("") || tabImgUrl.equals("null")) && tabImgId.equals("")) {
            tabImgUrl = mobileImgUrl;
            tabImgId = mobileImgId;
        }
        String tabMobileImgPathWithoutContent;
        if (useOldMethod) {
            // The tablet home image is cached in the same phoneWallpaperFile as the phone image.
            if (tabImgUrl.equals("") && phoneWallpaperFile.exists()) {
                tabMobileImgPathWithoutContent = phoneWallpaperFile.getAbsolutePath();
            } else {
                tabMobileImgPathWithoutContent = saveBase64Image(tabImgUrl);
            }
        } else {
            if (tabImgUrl.equals("") && tabImgId.equals("") && phoneWallpaperFile.exists()) {
                tabMobileImgPathWithoutContent = phoneWallpaperFile.getAbsolutePath();
            } else {
                tabMobileImgPathWithoutContent = getImageFromUrl(tabImgUrl, tabImgId, false, tabWallpaperChecksum);
            }
        }
        if (tabMobileImgPathWithoutContent != null) {
            if (!tabMobileImgPathWithoutContent.equals("")) {
                PreferenceStore.getInstance(context).putString("WallpaperID", tabImgId);
                applyWallpaper(tabMobileImgPathWithoutContent);
            }
        }
        if (!useOldMethod) {
            // Example: LockScreenTabImgUrl "" and LockScreenTabImgId "" take the phone lock-screen
            // URL and ID.
            if ((lockScreenTabImgUrl.equals("") || lockScreenTabImgUrl.equals("null")) && lockScreenTabImgId.equals("")) {
                lockScreenTabImgUrl = lockScreenMobileImgUrl;
                lockScreenTabImgId = lockScreenMobileImgId;
            }
            String lsTabImgPathWithoutContent;
            if (lockScreenTabImgUrl.equals("") && lockScreenTabImgId.equals("") && lockScreenWallpaperFile.exists()) {
                lsTabImgPathWithoutContent = lockScreenWallpaperFile.getAbsolutePath();
            } else {
                lsTabImgPathWithoutContent = getImageFromUrl(lockScreenTabImgUrl, lockScreenTabImgId, true, tabLockScreenChecksum);
            }
            if (lsTabImgPathWithoutContent != null) {
                if (!lsTabImgPathWithoutContent.equals("")) {
                    PreferenceStore.getInstance(context).putString("LockScreenWallpaperID", lockScreenTabImgId);
                    setLockScreenWallpaper(lsTabImgPathWithoutContent);
                }
            }
        }
    }

    /**
     * On N and later in URL mode this sets only the home screen. In base64 mode or before N it
     * uses the single-argument setBitmap and then blanks MobileImg and TabImg in payloadData.
     */
    @SuppressLint("MissingPermission")
    public final void applyWallpaper(String mobileImgPathWithoutContent) {
        try {
            if (MdmUtil.isNougatOrNewer() && !useOldMethod) {
                Bitmap wallpaperBitmap = BitmapFactory.decodeFile(mobileImgPathWithoutContent);
                // FLAG_SYSTEM targets the home screen only, and the false argument turns off
                // backup.
                wallpaperManager.setBitmap(wallpaperBitmap, null, false, WallpaperManager.FLAG_SYSTEM);
                updateSuggestedDimensions(context);
            } else {
                // old method or below N: set the wallpaper directly and clear the image data from the payload
                wallpaperManager.setBitmap(BitmapFactory.decodeFile(mobileImgPathWithoutContent));
                updateSuggestedDimensions(context);
                // These puts run only after setBitmap returned, so a failed set keeps the base64
                // data in payloadData.
                payloadData.put("MobileImg", "");
                payloadData.put("TabImg", "");
            }
        } catch (Exception e) {
            LogUtil.logError("WallpaperPolicy", "setWallpaper: ", e);
        } catch (Error e) {
            LogUtil.logDebug("WallpaperPolicy", "setWallpaper:", e.getMessage());
        }

        // Sent after every call whatever the outcome, so receivers cannot tell success from
        // failure by this intent alone.
        Intent intent = new Intent("com.velvivel.WALLPAPER_APPLIED");
        context.sendBroadcast(intent);
    }

    public final void updateSuggestedDimensions(Context context) {
        // Suggest the current screen size as the desired wallpaper dimensions.
        try {
            // The try only guards starting the thread; an exception inside run happens later and
            // is not caught here.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // getScreenSize receives the context argument of this method, which each
                    // caller passes as the field context.
                    WallpaperSize wallpaperSize = getScreenSize(context);
                    wallpaperManager.suggestDesiredDimensions(wallpaperSize.width, wallpaperSize.height);
                }
            }.start();
        } catch (Exception e) {
            Log.e("WallpaperPolicy", "Exception in setting wallpaper dimensions");
        }
    }
}
