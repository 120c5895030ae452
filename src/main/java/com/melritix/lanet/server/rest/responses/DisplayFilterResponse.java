/*
 * Immutable: the name is set once in the constructor and has no setter; null is stored as given.
 */
package com.melritix.lanet.server.rest.responses;

/**
 * A display filter, by name.
 */
public class DisplayFilterResponse {

    private final String name;

    public DisplayFilterResponse(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
