/*
 * Downloads a shortcut icon from the management server with Glide, sending the device's API key,
 * UDID and agent info as headers. On success the bitmap is saved as a PNG in a hidden thumbnails
 * folder on external storage. The outcome is then recorded through IconDownloadStatusThread, and a
 * launcher icon refresh is broadcast. Status 2 means the file was written. Status 3 covers a
 * failed load, missing storage permission or a write error.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.velvivel.mdm.VelvivelApplication;

import app.mdm.core.AppImageTarget;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ShortcutIconLoader implements Runnable{

    public final String iconId;
    public final Context context;
    public final String appId;
    public final int fileType;

    public ShortcutIconLoader(String iconId, Context context, String appId, int fileType) {
        this.iconId = iconId;
        this.context = context;
        this.appId = appId;
        this.fileType = fileType;
    }

    @Override
    public void run() {
        String urlString = "https://"
                + MdmUtil.getMdmServer().toLowerCase()
                + "/shortcut_icon/"
                + "?iconId=" + iconId;
        LazyHeaders.Builder builder = new LazyHeaders.Builder();
        builder.addHeader("Authorization", "Bearer " + MdmUtil.getApiKey(VelvivelApplication.appContext));
        builder.addHeader("udid", MdmUtil.getUdid(VelvivelApplication.appContext));
        builder.addHeader("agent-info", DeviceInfo.getAgentInfo());
        LazyHeaders headers = builder.build();
        GlideUrl glideUrl = new GlideUrl(urlString, headers);
        RequestManager requestManager = Glide.with(context);
        RequestBuilder<Bitmap> request = requestManager.asBitmap()
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true));
        request = request.load(glideUrl);
        request.into(new AppImageTarget() {
            @Override
            public void onResourceReady(Object resource, Transition transition) {
                Bitmap bitmap = (Bitmap) resource;
                String fileName = IconCache.getIconFileName(iconId, fileType);
                // Starts at the failure status and becomes 2 only after the file has been fully
                // written and closed.
                int status = 3;
                try {
                    if (MdmUtil.hasWriteStoragePermission()) {
                        String destinationPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                                + "/Velvivel/.Thumbnails/";
                        File destinationDirectory = new File(destinationPath);
                        // The mkdirs result is ignored. If the folder cannot be created, opening
                        // the stream throws and status stays 3.
                        destinationDirectory.mkdirs();
                        File newFile = new File(destinationDirectory, fileName);
                        OutputStream os = new FileOutputStream(newFile);
                        // PNG is lossless, so the quality value 80 has no effect on the output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 80, os);
                        os.close();
                        status = 2;
                    }
                } catch (Exception e) {
                }
                IconDownloadStatusThread downloadStatusThread = new IconDownloadStatusThread(status, appId);
                downloadStatusThread.start();
                // The launcher is told to refresh only when a new icon file exists.
                if (status == 2) {
                    Intent i = new Intent("com.velvivel.launcher.refresh.icons");
                    context.sendBroadcast(i);
                }
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                // A failed download is recorded as 3, the same status as a failed save.
                IconDownloadStatusThread downloadStatusThread = new IconDownloadStatusThread(3, appId);
                downloadStatusThread.start();
            }


        });
    }
}
