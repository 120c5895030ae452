package com.melritix.lanet.node.console;

/**
 * State of the console's connection to its node. The title is the short status shown in the about
 * panel; the message is the status bar text for the state.
 */
public enum NodeConnectionState {
    CONNECTED("Connected", "Node is currently running"),
    DISCONNECTED("Disconnected", "No connection to the node"),
    SHUTTING_DOWN("Shutting Down", "Node is shutting down");

    private final String title;
    private final String message;

    NodeConnectionState(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
