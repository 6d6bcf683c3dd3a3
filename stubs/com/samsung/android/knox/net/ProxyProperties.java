package com.samsung.android.knox.net;

import java.util.List;

/*
 * Plain stand-in for the Samsung Knox SDK class of this name: only the members the agent calls.
 * The values set here go nowhere: GlobalProxy refuses them without an active Knox licence. On a
 * Knox device the framework's own class is used instead.
 */
public class ProxyProperties {
    public void setHostname(String hostname) {
    }

    public void setPortNumber(int portNumber) {
    }

    public void setAuthConfigList(List<AuthConfig> authConfigList) {
    }

    public void setExclusionList(List<String> exclusionList) {
    }

    public void setPacFileUrl(String pacFileUrl) {
    }
}
