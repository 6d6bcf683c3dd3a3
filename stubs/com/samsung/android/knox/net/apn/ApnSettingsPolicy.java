package com.samsung.android.knox.net.apn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * Plain stand-in for the Samsung Knox SDK class of this name: only the members the agent calls.
 * It keeps what is set in memory and answers from it; it enforces nothing on the device. On a
 * Knox device the framework's own class is used instead.
 */
public class ApnSettingsPolicy {

    private final Map<Long, ApnSettings> apns = new LinkedHashMap<>();
    private long nextId = 1;
    private long preferredApn = -1;

    /**
     * Stores a copy and returns its new id.
     */
    public synchronized long createApnSettings(ApnSettings settings) {
        ApnSettings stored = settings.copy();
        stored.id = nextId++;
        apns.put(stored.id, stored);
        return stored.id;
    }

    public synchronized boolean updateApnSettings(ApnSettings settings) {
        if (!apns.containsKey(settings.id)) {
            return false;
        }
        apns.put(settings.id, settings.copy());
        return true;
    }

    public synchronized boolean setPreferredApn(long id) {
        if (!apns.containsKey(id)) {
            return false;
        }
        preferredApn = id;
        return true;
    }

    public synchronized boolean deleteApn(long id) {
        if (preferredApn == id) {
            preferredApn = -1;
        }
        return apns.remove(id) != null;
    }

    public synchronized List<ApnSettings> getApnList() {
        List<ApnSettings> list = new ArrayList<>();
        for (ApnSettings settings : apns.values()) {
            list.add(settings.copy());
        }
        return list;
    }

    public synchronized ApnSettings getApnSettings(long id) {
        ApnSettings settings = apns.get(id);
        return settings == null ? null : settings.copy();
    }
}
