package com.samsung.android.knox.net;

/*
 * Plain stand-in for the Samsung Knox SDK class of this name: only the members the agent calls.
 * It keeps what is set in memory and answers from it; it enforces nothing on the device. On a
 * Knox device the framework's own class is used instead.
 */
public class GlobalProxy {
    private ProxyProperties proxy;

    /**
     * Null clears the proxy. Returns 1 on success.
     */
    public synchronized int setGlobalProxy(ProxyProperties proxy) {
        this.proxy = proxy;
        return 1;
    }

    /**
     * The proxy in force, or null when none is set.
     */
    public synchronized ProxyProperties getGlobalProxy() {
        return proxy;
    }
}
