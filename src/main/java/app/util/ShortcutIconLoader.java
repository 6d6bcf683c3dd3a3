package app.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.velvivel.mdm.VelvivelApplication;

import app.mdm.core.AppImageTarget;
import app.mdm.core.AppRequestBuilder;
import app.mdm.core.AppRequestManager;
import g.b.a.c;
import g.b.a.h_2;
import g.b.a.n.t.k_2;
import g.b.a.n.u.g_2;
import g.b.a.n.u.i_2;
import g.b.a.n.u.j_2;
import g.b.a.r.e_2;
import g.b.a.r.i.b;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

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
        j_2.a_2 builder = new j_2.a_2();
        builder.a("Authorization", "Bearer " + MdmUtil.getApiKey(VelvivelApplication.appContext));
        builder.a("udid", MdmUtil.getUdid(VelvivelApplication.appContext));
        builder.a("agent-info", DeviceInfo.getAgentInfo());
        builder.a = true;
        Map<String, List<i_2>> headerMap = builder.b;
        j_2 headers = new j_2(headerMap);
        g_2 glideUrl = new g_2(urlString, headers);
        g.b.a.i_2 requestManager = (AppRequestManager) c.d(context);
        h_2 request = ((AppRequestBuilder) requestManager.l(Bitmap.class).x_3(g.b.a.i_2.w))
                .E(((e_2) new e_2().e(k_2.a)).s(true));
        request.Q = glideUrl;
        request.T = true;
        request.A(new AppImageTarget() {
            @Override
            public void onResourceReady(Object resource, b transition) {
                Bitmap bitmap = (Bitmap) resource;
                String fileName = IconCache.getIconFileName(iconId, fileType);
                try {
                    if (MdmUtil.hasWriteStoragePermission()) {
                        String destinationPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                                + "/ExampleCo/.Thumbnails/";
                        File destinationDirectory = new File(destinationPath);
                        File newFile = new File(destinationDirectory, fileName);
                        OutputStream os = new FileOutputStream(newFile);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 80, os);
                        os.close();
                    }
                } catch (Exception e) {
                }
                IconDownloadStatusThread downloadStatusThread = new IconDownloadStatusThread(2, appId);
                downloadStatusThread.start();
                Intent i = new Intent("com.exampleco.launcher.refresh.icons");
                context.sendBroadcast(i);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                IconDownloadStatusThread downloadStatusThread = new IconDownloadStatusThread(3, appId);
                downloadStatusThread.start();
            }


        }, null, request, g.b.a.t.e_2.a);
    }
}
