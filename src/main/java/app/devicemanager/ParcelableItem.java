/*
 * Carries a launcher entry's name, package, activity, icon path and sort order through an Android
 * Parcel, so instances can travel in intent extras or between processes.
 */
package app.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableItem implements Parcelable {
    public String name;
    public String packageName;
    public String activityName;
    public String iconPath;
    public int sortOrder;
    /**
     * Android looks up this static factory to rebuild single instances and arrays when
     * unmarshalling.
     */
    public static final Parcelable.Creator<ParcelableItem> CREATOR
            = new Parcelable.Creator<ParcelableItem>() {
        public ParcelableItem createFromParcel(Parcel in) {
            return new ParcelableItem(in);
        }

        public ParcelableItem[] newArray(int size) {
            return new ParcelableItem[size];
        }
    };

    public ParcelableItem(String name, String packageName, String activityName, String iconPath, int sortOrder) {
        this.name = name;
        this.packageName = packageName;
        this.activityName = activityName;
        this.iconPath = iconPath;
        this.sortOrder = sortOrder;
    }

    @Override
    public int describeContents() {
        // 0 means the flattened data holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in the Parcel constructor, four strings then the
        // int; reordering either side shifts every later field.
        dest.writeString(name);
        dest.writeString(packageName);
        dest.writeString(activityName);
        dest.writeString(iconPath);
        dest.writeInt(sortOrder);
    }

    public ParcelableItem(Parcel in) {
        name = in.readString();
        packageName = in.readString();
        activityName = in.readString();
        iconPath = in.readString();
        sortOrder = in.readInt();
    }
}
