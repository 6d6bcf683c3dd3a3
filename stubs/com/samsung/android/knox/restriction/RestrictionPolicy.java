package com.samsung.android.knox.restriction;

import java.util.HashMap;
import java.util.Map;

/*
 * Plain stand-in for the Samsung Knox SDK class of this name: only the members the agent calls.
 * It keeps what is set in memory and answers from it; it enforces nothing on the device. On a
 * Knox device the framework's own class is used instead.
 */
public class RestrictionPolicy {
    public static final int LOCKSCREEN_MULTIPLE_WIDGET_VIEW = 1;
    public static final int LOCKSCREEN_SHORTCUTS_VIEW = 2;

    private final Map<String, Boolean> allowed = new HashMap<>();
    private final Map<Integer, Boolean> lockScreenViews = new HashMap<>();

    private synchronized boolean store(String key, boolean allow) {
        allowed.put(key, allow);
        return true;
    }

    public boolean setBluetooth(boolean allow) { return store("bluetooth", allow); }

    public boolean setUsbMassStorage(boolean allow) { return store("usbMassStorage", allow); }

    public boolean setUsbMediaPlayerAvailability(boolean allow) { return store("usbMediaPlayer", allow); }

    public boolean setMockLocation(boolean allow) { return store("mockLocation", allow); }

    public boolean setTethering(boolean allow) { return store("tethering", allow); }

    public boolean setUsbTethering(boolean allow) { return store("usbTethering", allow); }

    public boolean setBluetoothTethering(boolean allow) { return store("bluetoothTethering", allow); }

    public boolean setWifiTethering(boolean allow) { return store("wifiTethering", allow); }

    public boolean setHomeKeyState(boolean allow) { return store("homeKey", allow); }

    public boolean allowPowerOff(boolean allow) { return store("powerOff", allow); }

    public boolean allowSafeMode(boolean allow) { return store("safeMode", allow); }

    public boolean allowAirplaneMode(boolean allow) { return store("airplaneMode", allow); }

    public synchronized boolean allowLockScreenView(int view, boolean allow) {
        lockScreenViews.put(view, allow);
        return true;
    }
}
