package com.samsung.android.knox.net.apn;

/*
 * Plain stand-in for the Samsung Knox SDK class of this name: only the members the agent calls.
 * It carries values to the Knox policy calls, which refuse them without an active licence. On a
 * Knox device the framework's own class is used instead.
 */
public class ApnSettings {
    public long id = -1;
    public String name;
    public String apn;
    public String user;
    public String password;
    public String server;
    public String mmsc;
    public String mmsProxy;
    public String mmsPort;
    public String mcc;
    public String mnc;
    public String type;
    public String proxy;
    public int authType;
    public String protocol;
    public String roamingProtocol;
    public String mvno_type;
    public String mvno_value;
}
