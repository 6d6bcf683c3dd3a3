package com.samsung.android.knox.net.vpn;

import java.util.LinkedHashMap;
import java.util.Map;

/*
 * Plain stand-in for the Samsung Knox SDK class of this name: only the members the agent calls.
 * It keeps what is set in memory and answers from it; it enforces nothing on the device. On a
 * Knox device the framework's own class is used instead.
 */
public class VpnPolicy {
    private final Map<String, VpnAdminProfile> profiles = new LinkedHashMap<>();

    /**
     * Stores the profile under its name, replacing one of the same name.
     */
    public synchronized boolean createProfile(VpnAdminProfile profile) {
        if (profile.profileName == null) {
            return false;
        }
        profiles.put(profile.profileName, profile);
        return true;
    }

    public synchronized void deleteProfile(String profileName) {
        profiles.remove(profileName);
    }

    /**
     * The names of the profiles in force.
     */
    public synchronized String[] getVpnList() {
        return profiles.keySet().toArray(new String[0]);
    }
}
