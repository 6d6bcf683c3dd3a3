package com.samsung.android.knox.net;

import java.util.List;

/*
 * Plain stand-in for the Samsung Knox SDK class of this name: only the members the agent calls.
 * It keeps what is set in memory and answers from it; it enforces nothing on the device. On a
 * Knox device the framework's own class is used instead.
 */
public class ProxyProperties {
    private String hostname;
    private int portNumber;
    private List<AuthConfig> authConfigList;
    private List<String> exclusionList;
    private String pacFileUrl;

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    public void setAuthConfigList(List<AuthConfig> authConfigList) {
        this.authConfigList = authConfigList;
    }

    public void setExclusionList(List<String> exclusionList) {
        this.exclusionList = exclusionList;
    }

    public void setPacFileUrl(String pacFileUrl) {
        this.pacFileUrl = pacFileUrl;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public List<String> getExclusionList() {
        return exclusionList;
    }

    public String getPacFileUrl() {
        return pacFileUrl;
    }
}
