/*
 * Wraps an Android Resources instance, never null, as a ResourceProvider.
 */
package app.resources;

import android.content.res.Resources;

public class ResourcesWrapper implements ResourceProvider {

    public final Resources resources;

    public ResourcesWrapper(Resources resources) {
        // Fails at construction, so the final field is never null afterwards.
        if (resources == null) throw new NullPointerException();
        this.resources = resources;
    }

}
