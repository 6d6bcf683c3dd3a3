package com.samsung.android.knox.application;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/*
 * Plain stand-in for the Samsung Knox SDK class of this name: only the members the agent calls.
 * It keeps what is set in memory and answers from it; it enforces nothing on the device. On a
 * Knox device the framework's own class is used instead.
 */
public class ApplicationPolicy {
    private final Set<String> preventStart = new LinkedHashSet<>();
    private final Set<String> wipedData = new LinkedHashSet<>();

    /**
     * Returns the packages added.
     */
    public synchronized List<String> addPackagesToPreventStartBlackList(List<String> packages) {
        List<String> added = new ArrayList<>();
        for (String pkg : packages) {
            if (preventStart.add(pkg)) {
                added.add(pkg);
            }
        }
        return added;
    }

    /**
     * Returns the packages removed.
     */
    public synchronized List<String> removePackagesFromPreventStartBlackList(List<String> packages) {
        List<String> removed = new ArrayList<>();
        for (String pkg : packages) {
            if (preventStart.remove(pkg)) {
                removed.add(pkg);
            }
        }
        return removed;
    }

    public synchronized boolean clearPackagesFromPreventStartList() {
        preventStart.clear();
        return true;
    }

    public synchronized boolean wipeApplicationData(String packageName) {
        wipedData.add(packageName);
        return true;
    }

    /** Installing needs the Knox framework on the device, which this stand-in is not: it reports failure. */
    public boolean installApplication(String apkFilePath, boolean installOnSDCard) {
        return false;
    }

    /** Removing needs the Knox framework on the device, which this stand-in is not: it reports failure. */
    public boolean uninstallApplication(String packageName, boolean keepDataAndCache) {
        return false;
    }
}
