package com.samsung.android.knox.net.vpn;

/*
 * Plain stand-in for the Samsung Knox SDK class of this name: only the members the agent calls.
 * It carries values to the Knox policy calls, which refuse them without an active licence. On a
 * Knox device the framework's own class is used instead.
 */
public class VpnAdminProfile {
    public String profileName;
    public String serverName;
    public String vpnType;
    public String userName;
    public String userPassword;
    public String ipsecPreSharedKey;
}
