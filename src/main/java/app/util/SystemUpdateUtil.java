/*
 * Handles OS updates stored as ota_update.zip in the OtaPackage storage folder.
 * checkAndApplyUpdate does one of two things. It can flag the update as available and broadcast a
 * change so the user can be prompted. Otherwise it installs at once through applySystemUpdate,
 * which passes the zip path to the SystemUpdateService held by ManagedStateChecker. isOtaMd5Valid
 * compares the file's MD5 with a digest saved in preferences. isAbUpdateDevice reads a system
 * property to tell whether the device uses A/B updates.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.velvivel.mdm.VelvivelApplication;

import app.logging.LogUtil;
import app.mdm.core.managed.ManagedStateChecker;
import app.service.SystemUpdateService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SystemUpdateUtil {

    public static void applySystemUpdate() {
        File updateFile = new File(MdmUtil.getStoragePath("/OtaPackage/", "ota_update.zip"));
        if (updateFile.exists()) {
            String updatezipPath = updateFile.getAbsolutePath();
            // The return value is discarded; only the static systemUpdateService field is read
            // after this call.
            ManagedStateChecker.getInstance();
            SystemUpdateService updateService = ManagedStateChecker.systemUpdateService;
            // With no service, nothing is installed and nothing is logged.
            if (updateService != null) {
                try {
                    updateService.installUpdate(updatezipPath);
                    LogUtil.logInfo("SystemAppAgent", "applySystemUpdate: updateZipPath = ", updatezipPath);
                } catch (Exception e) {
                    LogUtil.logError("SystemAppAgent", "applySystemUpdate", e);
                }
            }
        } else {
            // Toast needs a thread with a looper, so this branch must run on such a thread,
            // normally the main thread.
            Toast.makeText(VelvivelApplication.appContext, "Update file missing", Toast.LENGTH_LONG).show();
        }
    }

    public static boolean isAbUpdateDevice() {
        try {
            // SystemProperties is a hidden platform class, so it is reached by reflection.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method[] methods = c.getDeclaredMethods();
            Method method = null;
            for (Method mtd : methods) {
                // Picks the one-argument get overload. If several matched, the last one found
                // would win.
                if (mtd.getName().equals("get") && mtd.getParameterTypes().length == 1) {
                    method = mtd;
                }
            }
            if (method != null) {
                // get is static, so the receiver argument is ignored. A null result would make the
                // switch throw, and the catch turns that into false.
                String abUpdate = (String) method.invoke(c, new Object[]{"ro.build.ab_update"});
                // Only the exact string true returns true; any other value falls through to false.
                switch (abUpdate) {
                    case "true":
                        return true;
                }
            }
        } catch (Exception e) {
            Log.e("d1", "isSystemAB: ", e);
        }
        return false;
    }


    /*
    checks the integrity of ota_update.zip
    */
    public static boolean isOtaMd5Valid() {
        boolean validPackage = false;
        File updateFile = new File(MdmUtil.getStoragePath("/OtaPackage/", "ota_update.zip"));
        if (updateFile.exists()) {
            // The expected digest is read from the osPackageMD5 preference, and an empty value
            // counts as invalid.
            String providedDigest = PreferenceStore.getInstance().getString("osPackageMD5", "");
            if (TextUtils.isEmpty(providedDigest)) {
                Log.e("checkMD5", "MD5 string empty or updateFile null");
            } else {
                Log.v("checkMD5", "Provided digest: " + providedDigest);
                String calculatedDigest = calculateMD5(updateFile);
                if (calculatedDigest == null) {
                    Log.e("checkMD5", "calculatedDigest null");
                } else {
                    Log.v("checkMD5", "Calculated digest: " + calculatedDigest);
                    // The comparison ignores case, so a stored upper-case digest still matches the
                    // lower-case hex computed by calculateMD5.
                    validPackage = calculatedDigest.equalsIgnoreCase(providedDigest);
                }
            }
            if (validPackage) {
                return true;
            }
        }
        return false;
    }

    /**
     * Streams the file through MD5 in 8 KB chunks and returns a 32-character lower-case hex
     * string. It returns null if MD5 is unavailable or the file cannot be opened. A read error is
     * rethrown unchecked.
     */
    private static String calculateMD5(File updateFile) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e("calculateMD5", "Exception while getting digest", e);
            return null;
        }

        InputStream is;
        try {
            is = new FileInputStream(updateFile);
        } catch (FileNotFoundException e) {
            Log.e("calculateMD5", "Exception while getting FileInputStream", e);
            return null;
        }

        byte[] buffer = new byte[8192];
        int read;
        try {
            // read returns -1 at end of file, and the > 0 test also stops the loop on a zero-byte
            // read.
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            // Signum 1 makes the bytes read as a positive number, so no minus sign appears in the
            // hex.
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            // BigInteger drops leading zeros, so the hex is left-padded back to 32 digits. For
            // example, a digest starting with byte 0x0a prints as 31 digits and gains one leading
            // 0.
            output = String.format("%32s", output).replace(' ', '0');
            return output;
        } catch (IOException e) {
            // isOtaMd5Valid does not catch this exception, so a read failure reaches its caller.
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e("calculateMD5", "Exception on closing MD5 input stream", e);
            }
        }
    }

    /* notifies the user about the update if a prompt is required, otherwise installs it */
    public static void checkAndApplyUpdate() {
        // The shouldPromptUser preference decides between deferring to the user and installing
        // right away.
        if (PreferenceStore.getInstance(VelvivelApplication.appContext).getBoolean("shouldPromptUser", false)) {
            // isUpgradeAvailable is stored before the broadcast, so receivers that read it see the
            // new value.
            PreferenceStore.getInstance(VelvivelApplication.appContext).putBoolean("isUpgradeAvailable", true);
            Context context = VelvivelApplication.appContext;
            Intent intent = new Intent();
            intent.setAction("com.velvivel.mdm.OS_UPDATE_CHANGED");
            context.sendBroadcast(intent);
        } else {
            applySystemUpdate();
        }
    }

}
