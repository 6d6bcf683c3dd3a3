package app.mdm.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velvivel.mdm.VelvivelApplication;

import app.logging.LogUtil;
import app.util.MdmUtil;

/**
 * Registered by the application while it starts in direct boot: on ACTION_USER_UNLOCKED it runs
 * the start-up work that needs the unlocked storage, which onCreate skipped, once.
 */
public class UserUnlockReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_USER_UNLOCKED.equals(intent.getAction())) {
            return;
        }
        LogUtil.logDebug("UserUnlockReceiver", "user unlocked, leaving direct boot mode");
        context.getApplicationContext().unregisterReceiver(this);
        VelvivelApplication.directBootMode = false;
        MdmUtil.migrateToDirectBoot(context);
        MdmUtil.initializeApp();
    }
}
