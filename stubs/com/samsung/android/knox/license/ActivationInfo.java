package com.samsung.android.knox.license;

/*
 * Plain stand-in for the Samsung Knox SDK class of this name: only the members the agent calls.
 * On a Knox device the framework's own class is used instead.
 */
public class ActivationInfo {
    public enum State { ACTIVE, EXPIRED, TERMINATED }

    private final State state;

    public ActivationInfo(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }
}
