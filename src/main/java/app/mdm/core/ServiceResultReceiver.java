package app.mdm.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Carries the replies of the enrolment services back to the screen that sent the request.
 */
public class ServiceResultReceiver extends ResultReceiver {
    public Callback callback;

    public ServiceResultReceiver(Handler handler) {
        super(handler);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (callback != null) {
            callback.onReceiveResult(resultCode, resultData);
        }
    }

    public interface Callback {
        void onReceiveResult(int resultCode, Bundle resultData);
    }
}
