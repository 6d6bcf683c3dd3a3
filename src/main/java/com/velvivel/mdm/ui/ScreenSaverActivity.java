/*
 * Runs a full-screen slideshow of images and videos in one of two modes: screensaver (mode 0) or
 * signage (mode 1). onCreate picks the mode from whether digital signage is installed, and init
 * loads views and global settings from that mode's HexWallpaperManager. startPlaying then arms the
 * sleep rule, sets brightness and orientation and asks the manager for the next playlist item. An
 * item arriving in onScreensaverSupplied is either walked entry by entry in handleFolderPlayback
 * or timed by scheduleCycle. Both paths reach animateWallpaperChange and setWallpaper, which show
 * a Glide image or an ExoPlayer video with optional background music. The cycle counters and the
 * static sHandler and sCycleTask are shared by these methods, and releaseResources tears down
 * player, music and timers on blanking or exit.
 */
package com.velvivel.mdm.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ClippingMediaSource;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.velvivel.mdm.VelvivelApplication;

import androidx.appcompat.app.AppCompatActivity;

import core.device.ConnectivityUtils;
import app.mdm.core.DataSourceFactory;
import app.mdm.core.HexWallpaperManager;
import app.mdm.core.ScreensaverScheduler;
import app.mdm.core.wallpaper.WallpaperHost;
import app.mdm.core.player.ScreensaverPlayerListener;
import app.mdm.core.model.screensaver.GlobalSettings;
import app.mdm.core.model.screensaver.PlaylistItem;
import app.mdm.core.management.ManagementHelper;
import app.logging.LogUtil;
import app.util.MdmUtil;
import app.util.PreferenceStore;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class ScreenSaverActivity extends AppCompatActivity implements WallpaperHost {

    /**
     * Solid layer behind the image view; setWallpaper colors it from the item's bgColor and
     * blankScreen turns it black.
     */
    public View backgroundView;
    /**
     * Copied from config.randomise in init and passed to every showNextWallpaper call.
     */
    public boolean autoAdvance;
    /**
     * Per-item fitToScreen; together with stretchMode it selects center-crop for images and fill
     * mode for video.
     */
    public boolean cropToFill;
    /**
     * Global fitToScreen, read in init and refreshed on the launcher stop broadcast.
     */
    public boolean stretchMode = false;
    /**
     * Global video mute; when set, preparePlayer forces the video volume to 0 whatever the item
     * says.
     */
    public boolean muteVideo = false;
    /**
     * 0 for screensaver, 1 for signage. It selects the manager instance, whether Back and user
     * input end the activity, and which active flag releaseResources clears.
     */
    public int mode;
    /**
     * Set only in onScreensaverSupplied, where it makes the missing-file event go out once per
     * activity instance.
     */
    public boolean bgmStarted = false;
    /**
     * Overwritten with the item's mute value each time preparePlayer runs.
     */
    public boolean muted = true;
    /**
     * Set by blankScreen; the launcher stop broadcast checks it to rebuild state through init and
     * startPlaying.
     */
    public boolean paused = false;
    /**
     * True while a signage-mode instance is resumed; exitScreensaver resets it to false.
     */
    public static boolean sSignageMode;

    /**
     * Global settings from the manager; the launcher stop broadcast re-reads them.
     */
    public GlobalSettings config;
    /**
     * The playlist item currently being shown; its type 3 marks a folder of entries.
     */
    public PlaylistItem screensaverItem;
    /**
     * Screensaver or signage instance of the wallpaper manager, fixed by mode in init.
     */
    public HexWallpaperManager manager;
    public View decorView;
    /**
     * Taken from the item's totalLoops. For a non-folder item with totalLoops 2, the item is shown
     * once on supply, then twice more as cycleCount goes 1 and 2, and at 3 the next item is
     * requested.
     */
    public int maxCycles;
    /**
     * Reset to 0 for each new item; for folders it counts completed passes rather than single
     * displays.
     */
    public int cycleCount = 0;
    /**
     * Static, so the pending cycle task is shared across instances. scheduleCycle replaces both it
     * and sCycleTask, so later removeCallbacks calls cancel only the newest task.
     */
    public static Handler sHandler;
    public static Runnable sCycleTask;

    /**
     * Both views are null until the first setWallpaper, which makes the first change skip the out
     * animation. setWallpaper always assigns the same view to both.
     */
    public View currentView = null;
    public View nextView = null;

    /**
     * Created lazily by startBgm, paused between items, and released and nulled by
     * releaseResources or on a playback error.
     */
    public MediaPlayer bgmPlayer;

    // Image view
    public ImageView imageView;

    // Video and data source components
    public PlayerView videoView;
    /**
     * Built once in preparePlayer; releasePlayer and releaseResources set it back to null.
     */
    public SimpleExoPlayer player;
    /**
     * Video list fed to the player. Each new video is appended while a player exists.
     */
    public ConcatenatingMediaSource mediaSource;
    /**
     * Created in init with this activity; its context is also used to build the ExoPlayer.
     */
    public DataSourceFactory dataSourceFactory;

    // Runnable that blanks the screen after the configured duration
    public Runnable blankTask;
    /**
     * Posts blankTask when sleepMode is 0; replaced on each startPlaying and on each launcher stop
     * with sleepMode 0.
     */
    public Handler playHandler;

    // Folder supply fields
    public List<PlaylistItem.FolderItem> folderItems;
    /**
     * Index of the next folder entry to show; it is rewound to 0 at the end of each pass.
     */
    public int folderIndex;
    /**
     * Size of folderItems cached when the folder item is supplied.
     */
    public int folderSize;
    /**
     * 0 shows an image and 1 a video in setWallpaper; other values change no view there.
     */
    public int wallpaperType;

    /**
     * Static entry point run by blankTask when the sleep time elapses.
     */
    public static void blankScreenTask(ScreenSaverActivity activity) {
        activity.blankScreen();
    }

    /**
     * Stops player, music and cycle timers through releaseResources, then shows only a black
     * background at brightness 0. The paused flag lets a later launcher stop broadcast restart
     * playback.
     */
    public final void blankScreen() {
        releaseResources();
        paused = true;
        sHandler.removeCallbacks(sCycleTask);
        imageView.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);
        backgroundView.setVisibility(View.VISIBLE);
        backgroundView.setBackgroundColor(Color.parseColor("#000000"));
        applyBrightness(0);
    }

    /**
     * Sets up animation for changing wallpaper and triggers the change.
     *
     * @param path     The path of the new wallpaper.
     * @param duration The duration of the animation.
     */
    public void animateWallpaperChange(String path, long duration) {
        // Values under 5 are read as seconds and split between the out and in halves. For example,
        // 3 becomes 1500 ms each, about 3 s in all. Values of 5 or more are used as milliseconds
        // unchanged.
        if (duration < 5) {
            duration = (1000 * duration) / 2;
        }
        Animation outAnimation, inAnimation;
        // Effect 1 slides the old view one parent width left while the new one enters from the
        // right. Effect 0 cross-fades, and any other value zooms.
        switch (screensaverItem.animationEffect) {
            case 1: // Scroll animation
                outAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
                outAnimation.setDuration(duration);
                inAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
                inAnimation.setDuration(duration);
                break;
            case 0: // fade animation
                outAnimation = new AlphaAnimation(1.0f, 0.0f);
                outAnimation.setDuration(duration);
                inAnimation = new AlphaAnimation(0.0f, 1.0f);
                inAnimation.setDuration(duration);
                break;
            default: // default is zoom.
                // Zoom: the old view grows from 1x to 1.8x about its center, and the new one
                // shrinks from 1.8x back to 1x.
                float scale = (float) 1.8;
                outAnimation = new ScaleAnimation(1, scale, 1, scale,
                        Animation.RELATIVE_TO_PARENT, (float) 0.5, Animation.RELATIVE_TO_PARENT, (float) 0.5);
                outAnimation.setDuration(duration);
                inAnimation = new ScaleAnimation(scale, 1, scale, 1,
                        Animation.RELATIVE_TO_PARENT, (float) 0.5, Animation.RELATIVE_TO_PARENT, (float) 0.5);
                inAnimation.setDuration(duration);
        }

        // Effectively-final copy so the anonymous listener below can capture the in animation.
        Animation finalInAnimation = inAnimation;
        // Runs only for the animated path. nextView is read after setWallpaper has reassigned it,
        // so it is the view chosen for the new content.
        Animation.AnimationListener outAnimationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                currentView.setVisibility(View.GONE);
                setWallpaper(path);
                nextView.setVisibility(View.VISIBLE);
                nextView.startAnimation(finalInAnimation);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        };

        try {
            // On the first call there is nothing to animate out, so the content is set and only
            // the in animation runs.
            if (currentView == null) { // for first set wallpaper
                setWallpaper(path);
                nextView.setVisibility(View.VISIBLE);
                nextView.startAnimation(inAnimation);
            } else if (currentView == videoView && wallpaperType == 1) { // for switching video without animation.
                setWallpaper(path);
            } else {
                // Any other change animates the current view out; the listener above then loads
                // and animates in the new content.
                outAnimation.setAnimationListener(outAnimationListener);
                currentView.startAnimation(outAnimation);
            }
        } catch (Exception e) {
            LogUtil.logError("ScreenSaverActivity", "animateWallpaperChange: ", e);
        }

    }

    /**
     * Method to broadcast screen saver exit
     */
    public void exitScreensaver() {
        // Releases player, music and timers first, then drops the receiver, finishes and
        // broadcasts the stop event.
        releaseResources();
        try {
            // unregisterReceiver throws if the receiver is not registered; that exception is
            // swallowed here.
            if (stateReceiver != null)
                unregisterReceiver(stateReceiver);//unregister Intentfilter
        } catch (Exception ignore) {
        }
        sSignageMode = false;
        finish();
        Intent intent = new Intent("com.velvivel.screensaver.stop");
        // The receiver of this broadcast gets a flag from MdmUtil saying whether to refresh after
        // the screensaver stops.
        intent.putExtra("refreshAfterScreensaver", MdmUtil.shouldRefreshOnScreensaverStop());
        sendBroadcast(intent);
        Log.d("ScreenSaverActivity", "exit: screen saver exit broadcast sent");
    }

    /**
     * This method schedules the next wallpaper cycle to be set during screensaver operation.
     * It sets the currently running handler on a delay based on the duration of the current screensaver item.
     * When the delay elapses:
     * - If the number of cycles completed is less than the maximum allowed, the current wallpaper is animated to the next one.
     * - If the maximum number of cycles is reached, the screensaver manager is instructed to show the next screensaver item.
     */

    public final void scheduleCycle() {
        // A new Handler and Runnable replace the static pair on each call; nothing here removes a
        // task posted earlier.
        sHandler = new Handler();
        sCycleTask = new Runnable() {
            public void run() {
                // Folder items hand control to handleFolderPlayback, which counts passes and
                // reschedules by itself.
                if (screensaverItem.type == 3) {
                    handleFolderPlayback();
                } else if (++cycleCount <= maxCycles) {
                    // Re-arms the timer before showing the item again, so the display repeats
                    // every imageDisplayTime seconds.
                    scheduleCycle();
                    animateWallpaperChange(screensaverItem.path, screensaverItem.animationTime);
                } else {
                    manager.showNextWallpaper(ScreenSaverActivity.this, autoAdvance);
                }
            }
        };

        // imageDisplayTime is in seconds; 10 gives a 10000 ms delay.
        sHandler.postDelayed(sCycleTask, screensaverItem.imageDisplayTime * 1000L);
    }

    /**
     * advance to next screen saver item
     */
    public final void advanceCycle() {
        try {
            if (screensaverItem.type == 3) {
                handleFolderPlayback();
            } else if (cycleCount < maxCycles) {
                cycleCount++;
                animateWallpaperChange(screensaverItem.path, screensaverItem.animationTime);
            } else {
                manager.showNextWallpaper(this, autoAdvance);
            }

        } catch (Exception e) {
            Log.e("ScreenSaverActivity", "getNextScreensaver: ", e);
        }
    }

    /**
     * Method to set screen brightness;
     *
     * @param value the new brightness value.
     */
    public final void applyBrightness(int value) {
        // -1 means keep the current brightness. Other values are percentages mapped to 0.0 to 1.0,
        // so 75 becomes 0.75. Below Android O the value goes to the launcher by broadcast; from O
        // on it is set on this window.
        if (value != -1) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Intent brightnessChangeIntent = new Intent("com.velvivel.mdm.ui.LauncherActivity.brightnessChangeBroadcast");
                brightnessChangeIntent.putExtra("brightness", (float) value / 100);
                sendBroadcast(brightnessChangeIntent);
            } else {
                try {
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.screenBrightness = (float) value / 100;
                    getWindow().setAttributes(lp);
                } catch (Exception e) {
                    LogUtil.logError("ScreenSaverActivity", "handleBrightness: ", e);
                }
            }
        }
    }

    /**
     * Method to set screen orientation.
     * 0: auto rotate, 1: portrait, 2: landscape
     */
    public final void applyOrientation() {
        // Values other than 0, 1 and 2 leave the requested orientation unchanged.
        switch (config.screenOrientation) {
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                break;
        }
    }

    /**
     * handle supply of screensaver items from folder or media
     */
    public final void handleFolderPlayback() {
        // cycleCount counts completed passes over the folder, so the folder plays maxCycles + 1
        // times. With maxCycles 0, one pass is shown, then cycleCount becomes 1 and the next item
        // is requested.
        try {
            if (cycleCount <= maxCycles) {
                if (folderIndex < folderSize) {
                    // An existing file is timed by scheduleCycle, shown with its own type, and the
                    // index moves past it.
                    if (new File(folderItems.get(folderIndex).path).exists()) {
                        scheduleCycle();
                        wallpaperType = folderItems.get(folderIndex).type;
                        animateWallpaperChange(folderItems.get(folderIndex).path, screensaverItem.animationTime);
                        folderIndex++;
                    } else {
                        // A missing last file ends the pass at once, as the end of the folder
                        // does; otherwise the file after it is shown.
                        if (folderIndex + 1 < folderSize) {
                            try {
                                // The pending timer is cancelled before the skip so only the new
                                // schedule below advances the folder.
                                sHandler.removeCallbacks(sCycleTask);
                            } catch (Exception e) {
                                LogUtil.logError("ScreenSaverActivity", "handleScreensaverFolder: ", e);
                            }
                            folderIndex++;
                            scheduleCycle();
                            wallpaperType = folderItems.get(folderIndex).type;
                            animateWallpaperChange(folderItems.get(folderIndex).path, screensaverItem.animationTime);
                            folderIndex++;

                        } else {
                            // Counts the pass and restarts from the first entry at once through
                            // recursion. The recursion ends because each pass raises cycleCount
                            // until it exceeds maxCycles.
                            cycleCount++;
                            folderIndex = 0;
                            handleFolderPlayback();
                        }
                    }
                } else {
                    // End of the folder reached. An empty folder also lands here on every call, so
                    // it requests the next item after maxCycles + 1 recursive steps without
                    // showing anything.
                    cycleCount++;
                    folderIndex = 0;
                    handleFolderPlayback();
                }
            } else {
                // Loops used up: the manager is asked for the next playlist item.
                manager.showNextWallpaper(this, autoAdvance);
            }
        } catch (Exception e) {
            Log.e("ScreenSaverActivity", "handleScreensaverFolder: ", e);
        }
    }

    /**
     * Method to prepare the video player for the given file
     */
    public final void preparePlayer(String path) {
        // Options are collected in JSON so the same values can go to the data source factory and,
        // for a new player, to applyPlayerOptions.
        try {
            JSONObject videoOptions = new JSONObject();
            if (cropToFill || stretchMode) {
                videoOptions.put("resizeMode", 3); // fill
                videoOptions.put("videoScaleMode", 2); // scale to fit with cropping
            } else {
                videoOptions.put("resizeMode", 0); // fit
                videoOptions.put("videoScaleMode", 1); // scale to fit
            }
            // Video sound is muted when the item is muted, when video mute is set globally, or
            // when the item plays background music.
            muted = screensaverItem.mute;
            if (muted || muteVideo || screensaverItem.playBgm) videoOptions.put("volume", 0);
            else videoOptions.put("volume", 1);

            MediaSource newMediaSource;
            // Full videos play untrimmed; otherwise the item's trimFrom and trimTo seconds bound
            // the clip.
            if (screensaverItem.playFullVideo) {
                newMediaSource = dataSourceFactory.createMediaSource(new File(path), videoOptions.toString());
            } else {
                // Create clip media source if not using full video (times in microseconds)
                long fromTime = (long) screensaverItem.trimFrom * 1000 * 1000;
                // Seconds to microseconds; trimTo 30 becomes 30,000,000.
                long toTime = (long) screensaverItem.trimTo * 1000 * 1000;
                File file = new File(path);
                long durationMs;
                // The file's duration in ms is read from its metadata; on any failure it counts as
                // 0.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(this, Uri.fromFile(file));
                    durationMs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                } catch (Exception e) {
                    LogUtil.logError("ScreenSaverActivity", "Exception in getDuration: ", e);
                    durationMs = 0L;
                } finally {
                    retriever.release();
                }
                // Clamping example: for a 20 s video with trimFrom 25 and trimTo 30, the start
                // falls back to 0 and the end is cut to 20,000,000 µs. If the duration read
                // failed, both bounds become 0.
                long videoDuration = durationMs * 1000L;
                if (fromTime >= videoDuration) fromTime = 0;
                if (toTime >= videoDuration) toTime = videoDuration;
                // A negative end is passed as Long.MIN_VALUE, which ExoPlayer's
                // ClippingMediaSource treats as the end of the source.
                newMediaSource = new ClippingMediaSource(dataSourceFactory.createMediaSource(new File(path), videoOptions.toString()), fromTime, toTime < 0L ? Long.MIN_VALUE : toTime);
            }

            // Handle media source for concatenating if more than one video
            if (mediaSource != null) {
                // Appending lets a running player continue into the new video. After releasePlayer
                // nulls the list, the next video starts a new one.
                synchronized (mediaSource) {
                    mediaSource.addMediaSource(newMediaSource);
                }
            } else {
                mediaSource = new ConcatenatingMediaSource(newMediaSource);
            }

            // Only a new player is prepared and given the options. A running player keeps the
            // resize, scale and volume it was built with.
            if (player == null) {
                // Initialize the player
                player = new SimpleExoPlayer.Builder(this.dataSourceFactory.context).setTrackSelector(new DefaultTrackSelector(this.dataSourceFactory.context)).build();
                ScreensaverPlayerListener exoPlayerListener = new ScreensaverPlayerListener(this);
                player.addListener(exoPlayerListener);
                // Set the player on the video view
                videoView.setPlayer(player); // Set player to PlayerView
                videoView.setUseController(false); // Disable controls on the player view
                // Starts at the first window from position 0 and plays as soon as it is ready.
                player.prepare(mediaSource);
                player.seekTo(0, 0L);
                player.setPlayWhenReady(true);
                applyPlayerOptions(videoOptions);
            }
        } catch (Exception e) {
            LogUtil.logError("ScreenSaverActivity", "preparePlayer: ", e);
        }
    }
    /**
     * Starting the player again on completion loops the background music.
     */
    public MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer media) {
            // repeat if completes
            try {
                bgmPlayer.start();
            } catch (Exception ignore) {
            }
        }
    };
    /**
     * Drops the broken player so the next setWallpaper or download broadcast creates a new one
     * through startBgm. Returning false makes MediaPlayer also call the completion listener.
     */
    public MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer player, int what, int extra) {
            bgmPlayer.release();
            bgmPlayer = null;
            return false;
        }
    };

    /**
     * Method to release the player and its media source
     */
    public final void releasePlayer() {
        // Dropping the source with the player makes the next preparePlayer build both anew. With
        // no player, nothing is cleared.
        LogUtil.logDebug("ScreenSaverActivity", "releasePlayer: ");
        if (player != null) {
            player.release();
            player = null;
            mediaSource = null;
        }
    }

    /**
     * Method to apply video options
     *
     * @param options JSON with video options set
     */
    public final void applyPlayerOptions(JSONObject options) {
        // A missing key raises a JSONException that is printed, and the remaining options are
        // skipped.
        try {
            videoView.setResizeMode(options.getInt("resizeMode"));
            // Set video scale mode for the player
            sendVideoMessage(player, options.getInt("videoScaleMode"));

            // Set player volume
            if (options.getInt("volume") == 1) {
                ((AudioManager) this.getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            // The int 0 or 1 is used as the float gain: silent or full volume.
            player.setVolume(options.getInt("volume")); // Set the volume

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to set wallpaper info to current views, and start playback based on the provided path and type.
     * If continuing BGM is needed, starts BGM playback.
     *
     * @param path The path of the wallpaper to be set.
     */
    public final void setWallpaper(final String path) {
        // Background music is handled before the view, so it keeps playing or pauses in step with
        // each new item.
        Log.d("ScreenSaverActivity", "setWallpaper: " + path);
        try {
            // Music plays only when both the global settings and the item allow it. Otherwise it
            // is paused rather than released, so a later item can resume it.
            if (screensaverItem != null && config.playBackgroundMusic && screensaverItem.playBgm) {
                if (bgmPlayer == null) startBgm();
                else bgmPlayer.start();
            } else if (bgmPlayer != null && bgmPlayer.isPlaying()) {
                bgmPlayer.pause();
            }
        } catch (Exception e) {
            LogUtil.logError("ScreenSaverActivity", "setWallpaper: ", e);
        }
        try {
            switch (wallpaperType) {
                case 0: // for image
                    // An image replaces any video, so the player and its source are released.
                    releasePlayer();
                    currentView = imageView;
                    nextView = imageView;
                    try {
                        // An unparsable bgColor is logged and the previous background color stays.
                        backgroundView.setBackgroundColor(Color.parseColor(screensaverItem.bgColor));
                    } catch (Exception e) {
                        LogUtil.logError("ScreenSaverActivity", "setWallpaper: ", e);
                    }
                    try {
                        if (cropToFill || stretchMode) {
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP); // crop/stretch do the same
                        } else {
                            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        }
                        File file = new File(path);
                        // Glide loads asynchronously, so only exceptions thrown while starting the
                        // load reach the catch below.
                        Glide.with(this).load(file).into(imageView);
                    } catch (Exception e) {
                        // On failure the cycle timer is cancelled and the item advances at once.
                        sHandler.removeCallbacks(sCycleTask);
                        advanceCycle();
                    }
                    break;

                case 1: // For video
                    currentView = videoView;
                    nextView = videoView;
                    try {
                        // The display-time timer is removed before the video is prepared. On first
                        // supply, setWallpaper runs synchronously and cancels the timer
                        // scheduleCycle has just posted.
                        sHandler.removeCallbacks(sCycleTask);
                        preparePlayer(path);
                    } catch (Exception ignore) {
                    }
                    break;
            }
        } catch (Exception e) {
            LogUtil.logError("ScreenSaverActivity", "setWallpaper: ", e);
        }
    }

    /**
     * This method is called when new screen saver data is supplied to the activity.
     * <p>
     * It initializes the necessary states and logic for dealing with the new screen saver data,
     * managing both media and folder-type items. The method handles the setup for screen saver cycles,
     * including handling folder items when required, fetching the appropriate screen saver content,
     * and animating wallpaper changes.
     *
     * @param value The new screen saver content to be applied.
     *              It can be a media item or a folder containing multiple media items.
     */
    public void onScreensaverSupplied(PlaylistItem value) {
        // Each new item starts at loop 0 with its own crop setting and loop limit.
        try {
            cycleCount = 0;
            screensaverItem = value;
            cropToFill = screensaverItem.fitToScreen;
            maxCycles = screensaverItem.totalLoops;
            // The item's own path must exist, folder items included, before any entry is shown.
            if (new File(screensaverItem.path).exists()) {
                if (screensaverItem.type == 3) {
                    folderItems = screensaverItem.folderItems;
                    folderIndex = 0;
                    folderSize = folderItems.size();
                    handleFolderPlayback();
                } else {
                    wallpaperType = screensaverItem.type;
                    scheduleCycle();
                    animateWallpaperChange(screensaverItem.path, screensaverItem.animationTime);
                }
            } else {
                // A missing file skips to the next item, and the management event below is sent
                // only the first time.
                manager.showNextWallpaper(this, autoAdvance);
                if (!bgmStarted) {// report the missing file only once
                    new ManagementHelper().sendEvent("com.velvivel.mdm.android.common", "com.velvivel.mdm.file.management");
                    bgmStarted = true;
                }
            }
        } catch (Exception e) {
            Log.e("ScreenSaverActivity", "onScreensaverSupplied: ", e);
        }
    }

    /**
     * This method initializes the necessary components for the screen saver activity.
     */
    public final void init() {
        // Also run again by the launcher stop broadcast to rebuild state after the screen was
        // blanked.
        try {
            LogUtil.logDebug("ScreenSaverActivity", "init: " + mode);
            imageView = findViewById(com.velvivel.uem.androidtv.R.id.imageWallpaper);
            videoView = findViewById(com.velvivel.uem.androidtv.R.id.videoWallpaper);
            backgroundView = findViewById(com.velvivel.uem.androidtv.R.id.backgroundView);
            // data source initialization
            dataSourceFactory = new DataSourceFactory(this);
            // Initialize wallpaper manager
            manager = mode == 0 ? HexWallpaperManager.getScreensaverInstance() : HexWallpaperManager.getSignageInstance();
            config = manager.getGlobalSettings();
            decorView = getWindow().getDecorView();
            autoAdvance = config.randomise;
            muteVideo = config.muteVideo;
            if (config.playBackgroundMusic) {
            }
            stretchMode = config.fitToScreen;
            // Forces the next video to start a new concatenated list.
            mediaSource = null;
        } catch (Exception e) {
            Log.e("ScreenSaverActivity", "init: ", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        // Layout and keep-screen-on come first, then the mode, which init needs to pick the
        // manager, then playback.
        super.onCreate(savedInstance);
        setContentView(com.velvivel.uem.androidtv.R.layout.activity_screen_saver);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mode = MdmUtil.isDigitalSignageInstalled() ? 1 : 0;
        init();
        startPlaying();
    }

    /**
     * Resets the paused state and the sleep rule, then requests the first item from the manager.
     */
    public final void startPlaying() {
        try {
            LogUtil.logDebug("ScreenSaverActivity", "Playing: ");
            paused = false;
            // A blank task posted before (by the launcher stop broadcast) is dropped with its
            // handler, so only this one can blank the screen.
            if (playHandler != null)
                playHandler.removeCallbacks(blankTask);
            playHandler = new Handler();

            // If blanking throws, stopFromTask still releases player, music and timers.
            blankTask = new Runnable() {
                public void run() {
                    try {
                        blankScreenTask(ScreenSaverActivity.this);
                    } catch (Exception e) {
                        stopFromTask(ScreenSaverActivity.this);
                        LogUtil.logError("ScreenSaverActivity", "Exception: ", e);
                    }
                }
            };
            // sleepMode 0 blanks after sleepTime seconds, so 300 gives 300000 ms. sleepMode 1
            // hands the loop limit to the manager instead.
            if (config.sleepMode == 0) {
                playHandler.postDelayed(blankTask, config.sleepTime * 1000L);
            } else if (config.sleepMode == 1) {
                manager.maxLoops = config.sleepLoop;
            }
            applyBrightness(config.brightness);
            applyOrientation();
            // Content starts only after brightness and orientation are applied.
            manager.showNextWallpaper(this, autoAdvance);
        } catch (Exception e) {
            LogUtil.logError("ScreenSaverActivity", "startPlaying: ", e);
        }
    }

    @Override
    public void onBackPressed() {
        // Back click allowed only in foreground mode
        if (mode == 0)
            super.onBackPressed();
    }

    /**
     * Teardown shared by blanking and exit. Every step guards or swallows its own failure so the
     * later steps still run.
     */
    public final void releaseResources() {
        // The launcher is sent -1 to restore its brightness on versions where applyBrightness used
        // a broadcast.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {// reset if screen brightness is set
            Intent brightnessChangeIntent = new Intent("com.velvivel.mdm.ui.LauncherActivity.brightnessChangeBroadcast");
            brightnessChangeIntent.putExtra("brightness", -1);
            sendBroadcast(brightnessChangeIntent);
        }
        try {
            // The view is detached before release; a null player throws here and is ignored.
            videoView.setPlayer(null);
            player.release();
            player = null;
        } catch (Exception ignore) {
        }
        if (mode == 0) {
            HexWallpaperManager.setScreensaverActive(false);
        } else {
            HexWallpaperManager.setSignageActive(false);
        }
        try {
            // sHandler is null if no cycle has been scheduled yet; the resulting exception is
            // ignored.
            sHandler.removeCallbacks(sCycleTask);
        } catch (Exception ignore) {
        }
        if (playHandler != null) {
            playHandler.removeCallbacks(blankTask);
        }
        try {
            bgmPlayer.stop();
            bgmPlayer.release();
        } catch (Exception ignore) {
        }
        // A later startPlaying creates the music player anew through startBgm.
        bgmPlayer = null;
        // The manager's session is cleared for both modes; in screensaver mode the scheduler is
        // then asked to schedule the screensaver again.
        manager.clearSession();
        if (mode == 0) {
            ScreensaverScheduler.getInstance().scheduleScreensaver();
        }
    }

    @Override
    public void onPause() {
        // The player only pauses here; onResume resumes it without rebuilding.
        super.onPause();

        if (player != null)
            player.setPlayWhenReady(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (player != null)
            player.setPlayWhenReady(true);
        try {
            // Marks the static signage flag while this instance is in the foreground.
            sSignageMode = (mode == 1);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.velvivel.BGM_DOWNLOAD_COMPLETE");
            intentFilter.addAction("com.velvivel.launcher.stop");
            // The power save action is only registered when the settings do not ignore power save
            // and isSupportedVendor() returns false.
            if (!config.ignoreBatterySaver && !ConnectivityUtils.isSupportedVendor())
                intentFilter.addAction("android.os.action.POWER_SAVE_MODE_CHANGED");
            // Registered on each resume with the actions collected above.
            MdmUtil.registerNotExported(this, stateReceiver, intentFilter);//register for battery mode changes.
        } catch (Exception e) {
            Log.e("ScreenSaverActivity", "onResume: ", e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // System bars can reappear when focus is lost, so immersive mode is reapplied whenever
        // focus returns.
        if (hasFocus) hideSystemUI();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Only the foreground screensaver mode exits on user interaction.
        if (mode == 0)
            exitScreensaver();//dismiss screen saver.
    }

    /**
     * ORs the hiding flags into the current ones; the sticky immersive flag is added from KitKat
     * on.
     */
    private void hideSystemUI() {
        try {
            int flags = decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? flags | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : flags;
            decorView.setSystemUiVisibility(flags);
        } catch (Exception e) {
            Log.e("ScreenSaverActivity", "hideSystemUI: ", e);
        }
    }

    /**
     * Static wrapper that runs full teardown, used when blanking fails.
     */
    public static void stopFromTask(ScreenSaverActivity activity) {
        activity.releaseResources();
    }

    /**
     * Static wrapper that releases only the video player and its source.
     */
    public static void releaseFromTask(ScreenSaverActivity activity) {
        activity.releasePlayer();
    }

    /**
     * Handles three actions: a finished music download starts music, a launcher stop reloads
     * settings or exits, and power save may exit.
     */
    public BroadcastReceiver stateReceiver = new BroadcastReceiver() {  // receives BGM download, launcher stop and power save broadcasts
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                String action = intent.getAction();
                switch (action) {
                    case "com.velvivel.BGM_DOWNLOAD_COMPLETE":
                        if (screensaverItem != null && config.playBackgroundMusic) {
                            if (screensaverItem.playBgm) {
                                startBgm();
                            }
                        }
                        break;
                    case "com.velvivel.launcher.stop":
                        // && binds tighter than ||, so this reads as (mode 0 without the kiosk
                        // screensaver) or (mode 1 without digital signage).
                        if (mode == 0 && !MdmUtil.isKioskScreensaverInstalled() || (mode == 1 && !MdmUtil.isDigitalSignageInstalled()))
                            exitScreensaver();
                        else {
                            // Reloads the settings that can change while running and reapplies
                            // brightness and orientation.
                            config = manager.getGlobalSettings();
                            muteVideo = config.muteVideo;
                            stretchMode = config.fitToScreen;
                            applyBrightness(config.brightness);
                            applyOrientation();
                            // remove previous handlers
                            if (playHandler != null)
                                playHandler.removeCallbacks(blankTask);
                            // sleepMode 1 sets the manager's loop limit, 0 re-arms the blank
                            // timer, and any other value sets maxLoops to -1.
                            if (config.sleepMode == 1) {
                                manager.maxLoops = config.sleepLoop;
                            } else if (config.sleepMode == 0) {
                                playHandler = new Handler();
                                playHandler.postDelayed(blankTask, config.sleepTime * 1000L);
                            } else {
                                manager.maxLoops = -1;
                            }
                            //if the screen was blanked, restart playback
                            if (paused) {
                                init();
                                startPlaying();
                            }
                        }
                        break;
                    case "android.os.action.POWER_SAVE_MODE_CHANGED":
                        // PowerManager.isPowerSaveMode exists from Lollipop (API 21) on.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // This local shadows the wallpaper manager field inside this case.
                            final PowerManager manager = (PowerManager) getSystemService(POWER_SERVICE);
                            if (!config.ignoreBatterySaver && manager != null && manager.isPowerSaveMode()) {
                                exitScreensaver();
                            }
                        }
                }
            }
        }
    };

    /**
     * Starts Background Music if enabled path is valid, player is null and download is complete.
     * if path is invalid it will disable playback of BGM in that playlist item.
     * It is also checking download status from shared preference.
     */

    public void startBgm() {
        // Audio focus is requested before any check, even when music ends up not starting.
        try {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (config.playBackgroundMusic && screensaverItem.playBgm) {
                JSONObject audioFileData = new JSONObject();
                File file;
                int downloadStatus;
                // The preference key follows whether digital signage is installed, not the mode
                // field.
                boolean screensaverMode = !MdmUtil.isDigitalSignageInstalled();
                try {
                    String bgmInfo = screensaverMode ? "ScreensaverBgmInfo" : "SignageBgmInfo";
                    // A missing entry parses as an empty object, so the defaults below apply:
                    // status -1 and an empty path.
                    audioFileData = new JSONObject(PreferenceStore.getInstance(VelvivelApplication.appContext).getString(bgmInfo, "{}"));
                } catch (Exception e) {
                    LogUtil.logError("ScreenSaverActivity", "startBGM", e);
                }
                downloadStatus = MdmUtil.getJsonInt(audioFileData, "bgmDownloadStatus", -1);
                String path = MdmUtil.optJsonString(audioFileData, "bgmPath", "");
                file = new File(path);
                // An empty path gives an empty file name, so an item with no recorded music has
                // playBgm turned off.
                if (file.getName().equals("") || file.getName().equals("-1")) {
                    screensaverItem.playBgm = false;
                } else if (file.exists() && downloadStatus == 1) {
                    try {
                        if (bgmPlayer == null) { // bgm player is null then only start
                            bgmPlayer = new MediaPlayer();
                            bgmPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            bgmPlayer.setDataSource(getApplicationContext(), Uri.fromFile(file));
                            bgmPlayer.setOnCompletionListener(completionListener);
                            bgmPlayer.setOnErrorListener(errorListener);
                            // prepare is synchronous, so start follows directly.
                            bgmPlayer.prepare();
                            bgmPlayer.start();
                        }
                    } catch (Exception e) {
                        Log.e("ScreenSaverActivity", "startBGM: ", e);
                    }
                } else if (downloadStatus != 0) {
                    manager.startBgmDownload(screensaverMode);
                }
            }

        } catch (Exception e) {
            Log.e("ScreenSaverActivity", "startBGM: ", e);
        }
    }

    /**
     * Passes the int straight to ExoPlayer; preparePlayer supplies 1 or 2.
     */
    private void sendVideoMessage(SimpleExoPlayer player, int videoScalingMode) {
        player.setVideoScalingMode(videoScalingMode);

    }

}
