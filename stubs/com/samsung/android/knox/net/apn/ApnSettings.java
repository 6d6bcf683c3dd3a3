package com.samsung.android.knox.net.apn;

/*
 * Plain stand-in for the Samsung Knox SDK class of this name: only the members the agent calls.
 * It keeps what is set in memory and answers from it; it enforces nothing on the device. On a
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

    ApnSettings copy() {
        ApnSettings c = new ApnSettings();
        c.id = id; c.name = name; c.apn = apn; c.user = user; c.password = password;
        c.server = server; c.mmsc = mmsc; c.mmsProxy = mmsProxy; c.mmsPort = mmsPort;
        c.mcc = mcc; c.mnc = mnc; c.type = type; c.proxy = proxy; c.authType = authType;
        c.protocol = protocol; c.roamingProtocol = roamingProtocol;
        c.mvno_type = mvno_type; c.mvno_value = mvno_value;
        return c;
    }
}
