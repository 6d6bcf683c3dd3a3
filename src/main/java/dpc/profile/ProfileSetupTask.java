package dpc.profile;

import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;

import app.util.AfwUtil;

/**
 * Finishes the set-up of the managed profile once it is enabled: the profile owner grants this
 * app its runtime permissions, off the main thread since it is one policy call per permission.
 */
public class ProfileSetupTask extends AsyncTask<Void, Void, Void> {
    private final Context context;

    public ProfileSetupTask(Context context, ComponentName admin) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... params) {
        AfwUtil.autoGrantPermissions(context);
        return null;
    }
}
