/*
 * Carries the settings for one location request (priority, update count, intervals, minimum
 * displacement and provider) as a Parcelable value, so it can travel in an Intent Bundle to the
 * location service. A Builder supplies the defaults and the public constructor copies them;
 * writeToParcel and the Parcel constructor must write and read the six fields in the same order
 * and with the same types.
 */
package location;

import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.LocationRequest;

public class LocationConfig implements Parcelable {

    public int priority;
    public int numUpdates;
    public long interval;
    public long fastestInterval;
    public float smallestDisplacement;
    public String provider;

    public LocationConfig(Builder builder) {
        this.priority = builder.priority;
        this.numUpdates = builder.numUpdates;
        this.interval = builder.interval;
        // A builder value of -1 means unset: the field then keeps its Java default of 0 instead of
        // copying -1.
        if (builder.fastestInterval != -1) {
            this.fastestInterval = builder.fastestInterval;
        }
        this.smallestDisplacement = builder.smallestDisplacement;
        this.provider = builder.provider;
    }

    public static class Builder {

        public int priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
        /**
         * -1 means no limit on the number of updates; LocationTracker applies the count only when
         * it differs from -1.
         */
        public int numUpdates = -1;
        public long interval = 20000;
        public long fastestInterval = -1;
        public float smallestDisplacement = 0f;
        public String provider = LocationManager.FUSED_PROVIDER;

        public Builder(){}
    }

    // Parcelling stuff
    public static final Creator<LocationConfig> CREATOR = new Creator<LocationConfig>() {
        @Override
        public LocationConfig createFromParcel(Parcel source) {
            return new LocationConfig(source);
        }

        @Override
        public LocationConfig[] newArray(int size) {
            return new LocationConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(priority);
        dest.writeInt(numUpdates);
        dest.writeLong(interval);
        dest.writeLong(fastestInterval);
        dest.writeFloat(smallestDisplacement);
        dest.writeString(provider);
    }

    public LocationConfig(Parcel in) {
        this.priority = in.readInt();
        this.numUpdates = in.readInt();
        this.interval = in.readLong();
        this.fastestInterval = in.readLong();
        this.smallestDisplacement = in.readFloat();
        this.provider = in.readString();
    }
}
