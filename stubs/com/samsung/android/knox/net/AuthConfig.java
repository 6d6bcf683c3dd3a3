package com.samsung.android.knox.net;

/*
 * Plain stand-in for the Samsung Knox SDK class of this name: only the members the agent calls.
 * The credentials given go nowhere: GlobalProxy refuses them without an active Knox licence. On a
 * Knox device the framework's own class is used instead.
 */
public class AuthConfig {
    public AuthConfig(String username, String password) {
    }
}
