package com.samsung.android.knox.location;

/*
 * Plain stand-in for the Samsung Knox SDK class of this name: only the members the agent calls.
 * It keeps what is set in memory and answers from it; it enforces nothing on the device. On a
 * Knox device the framework's own class is used instead.
 */
public class LocationPolicy {
    private boolean gpsStateChangeAllowed = true;
    private boolean gpsOn;

    public synchronized boolean setGPSStateChangeAllowed(boolean allow) {
        gpsStateChangeAllowed = allow;
        return true;
    }

    public synchronized boolean startGPS(boolean start) {
        gpsOn = start;
        return true;
    }
}
