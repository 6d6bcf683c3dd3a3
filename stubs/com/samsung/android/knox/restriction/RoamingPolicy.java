package com.samsung.android.knox.restriction;

/*
 * Plain stand-in for the Samsung Knox SDK class of this name: only the members the agent calls.
 * It keeps what is set in memory and answers from it; it enforces nothing on the device. On a
 * Knox device the framework's own class is used instead.
 */
public class RoamingPolicy {
    private boolean roamingData = true;

    public synchronized void setRoamingData(boolean enable) {
        roamingData = enable;
    }
}
