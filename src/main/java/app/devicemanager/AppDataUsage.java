package app.devicemanager;

/**
 * One app's data usage: its running totals and the usage of the last interval, in bytes.
 */
public class AppDataUsage {
    public int appUid;
    public String appVersion, identifier;
    public long totalTxBytes, totalRxBytes, lastTxBytes, lastRxBytes, lastMobileData;
    public long startTime, endTime, intervalTxBytes, intervalRxBytes, intervalMobileData;
}
