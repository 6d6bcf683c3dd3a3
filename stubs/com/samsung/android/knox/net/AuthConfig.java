package com.samsung.android.knox.net;

/*
 * Plain stand-in for the Samsung Knox SDK class of this name: only the members the agent calls.
 * It keeps what is set in memory and answers from it; it enforces nothing on the device. On a
 * Knox device the framework's own class is used instead.
 */
public class AuthConfig {
    public final String username;
    public final String password;

    public AuthConfig(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
