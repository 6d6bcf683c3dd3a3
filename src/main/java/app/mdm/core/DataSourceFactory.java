package app.mdm.core;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.File;

/**
 * Builds the ExoPlayer sources for the local video files of the screensaver.
 */
public class DataSourceFactory {
    public Context context;
    private final DefaultDataSourceFactory dataSourceFactory;

    public DataSourceFactory(Context context) {
        this.context = context;
        this.dataSourceFactory = new DefaultDataSourceFactory(context);
    }

    /**
     * A progressive source over the file. The options (resizeMode, videoScaleMode, volume) are
     * applied to the view and the player by ScreenSaverActivity, so they are not used here.
     */
    public MediaSource createMediaSource(File file, String optionsJson) {
        return new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(Uri.fromFile(file)));
    }
}
