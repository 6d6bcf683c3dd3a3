/*
 * Shows a full-screen ring alert with a message from a JSON action payload, an optional dismiss
 * button and a vibrating ring image. It stays open until a finish-ring broadcast arrives; that
 * broadcast resets the ring when ringing is still enabled and closes the screen through
 * DisableTouchUtil, while back presses are ignored. Touch is disabled on pause and re-enabled
 * after a delay on resume.
 */
package com.velvivel.mdm.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvivel.uem.androidtv.R;

import androidx.appcompat.app.AppCompatActivity;

import app.util.DeviceUtils;
import app.util.DisableTouchUtil;
import app.util.MdmUtil;
import app.main.core.util.RingtonePlayer;

import org.json.JSONObject;

public class RingActivity extends AppCompatActivity {
    /**
     * Resets the ring only if DeviceUtils still reports it enabled, then closes this activity
     * through DisableTouchUtil rather than calling finish directly.
     */
    public BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DeviceUtils.isRingEnabled(RingActivity.this)) {
                DeviceUtils.getInstance().resetRing(context);
            }
            DisableTouchUtil.finishActivity(RingActivity.this);
        }

    };
    public ImageView ringImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ring);
        // Finish activity when the finish-ring broadcast is received. Before Android 13 a receiver
        // cannot be registered unexported, so only senders holding this app's signature permission
        // reach it.
        IntentFilter filter = new IntentFilter("com.velvivel.mdm.FINISH_RING_ACTIVITY");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            MdmUtil.registerNotExported(this, finishReceiver, filter);
        } else {
            registerReceiver(finishReceiver, filter, "com.velvivel.uem.androidtv.permission.FINISH_RING", null);
        }
        Button dismissBtn = findViewById(R.id.btn_dismiss);
        ringImage = findViewById(R.id.image_ring);
        TextView ringMessage = findViewById(R.id.ring_msg);
        // A missing or malformed payload falls back to an empty object, so the message is blank
        // and allowStopRing defaults to true, which shows the dismiss button.
        String actionPayloadExtra = getIntent().getStringExtra("actionPayload");
        JSONObject actionPayload;
        try {
            if (actionPayloadExtra == null) {
                actionPayload = new JSONObject();
            } else {
                actionPayload = new JSONObject(actionPayloadExtra);
            }
        } catch (Exception e) {
            Log.e("RingActivity", "getIntentExtra: ", e);
            actionPayload = new JSONObject();
        }
        ringMessage.setText(MdmUtil.optJsonString(actionPayload, "Message", ""));
        boolean allowStopRing = MdmUtil.getJsonBoolean(actionPayload, "allowStopRing", true);

        if (allowStopRing) {
            dismissBtn.setVisibility(View.VISIBLE);
        } else {
            dismissBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // This is paired with enableTouchDelayed in onResume.
        DisableTouchUtil.disableTouch(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        DisableTouchUtil.enableTouchDelayed(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (finishReceiver != null) {
                unregisterReceiver(finishReceiver);
            }
        } catch (Exception e) {
            Log.e("RingActivity", "unregisterReceiver: ", e);
        }
        // Clears the vibrate animation started in onWindowFocusChanged.
        ringImage.clearAnimation();
    }

    /**
     * To disable back press
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The animation is reloaded and restarted on every focus change, whether focus is gained
        // or lost.
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_vibrate);
        ringImage.startAnimation(anim);
    }

    /**
     * Stop playing ringtone
     */
    public void stopRinging(View v) {
        // Takes a View so it can act as a click handler. Only the shared ringtone player is
        // stopped; this screen is not closed here.
        RingtonePlayer.getInstance().stop();
    }
}
