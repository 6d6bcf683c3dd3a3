package app.mdm.core;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.CustomTarget;

/**
 * A Glide target for a downloaded app icon (a Bitmap) that the subclass saves at once, so there
 * is nothing to release when Glide clears the request.
 */
@SuppressWarnings("rawtypes")
public abstract class AppImageTarget extends CustomTarget {

    @Override
    public void onLoadCleared(Drawable placeholder) {
    }
}
