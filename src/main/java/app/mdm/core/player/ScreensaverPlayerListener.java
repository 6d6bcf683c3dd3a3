package app.mdm.core.player;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.velvivel.mdm.ui.ScreenSaverActivity;

import app.logging.LogUtil;

/**
 * Moves the screensaver on when a video ends or cannot be played: the player is released and the
 * activity advances to the next cycle or playlist item, which builds a new player if needed.
 */
public class ScreensaverPlayerListener implements Player.EventListener {
    private final ScreenSaverActivity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ScreensaverPlayerListener(ScreenSaverActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        if (state == Player.STATE_ENDED) {
            advance();
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        LogUtil.logError("ScreensaverPlayerListener", "onPlayerError: ", error);
        advance();
    }

    // Posted, so the player is not released inside its own callback.
    private void advance() {
        handler.post(() -> {
            ScreenSaverActivity.releaseFromTask(activity);
            activity.advanceCycle();
        });
    }
}
