package app.mdm.core.util;

/** Agent events that EventReporter sends to the server. */
public enum ActionType {
    /** The user was asked to exempt the agent from battery optimisation. */
    BATTERY_OPTIMISATION_PROMPT
}
