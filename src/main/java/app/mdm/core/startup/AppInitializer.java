package app.mdm.core.startup;

import com.google.firebase.FirebaseApp;
import com.velvivel.mdm.VelvivelApplication;

import app.logging.LogUtil;

/**
 * Start-up of the libraries that need the application context before anything uses them. There
 * is no manifest merger here, so Firebase is initialised from code instead of its init provider;
 * it stays uninitialised when the build carries no Firebase project values (google_app_id).
 */
public final class AppInitializer {

    private AppInitializer() {
    }

    public static void initialize() {
        if (FirebaseApp.getApps(VelvivelApplication.appContext).isEmpty()
                && FirebaseApp.initializeApp(VelvivelApplication.appContext) == null) {
            LogUtil.logInfo("AppInitializer", "initialize: no Firebase project configured");
        }
    }
}
