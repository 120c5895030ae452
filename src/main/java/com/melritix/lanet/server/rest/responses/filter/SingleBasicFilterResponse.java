/*
 * Describes one filter with fixed text fields and its operator list, all set once in the
 * constructor and exposed only through getters.
 */
package com.melritix.lanet.server.rest.responses.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * A basic filter that flex searches can use: its key, type name, alias, description, and the
 * operator strings it supports.
 */
public class SingleBasicFilterResponse {

    private final String key;
    private final String type;
    private final String alias;
    private final String description;
    private final List<String> supportedOperators;

    public SingleBasicFilterResponse(String key, String type, String alias, String description, List<String> supportedOperators) {
        this.key = key;
        this.type = type;
        this.alias = alias;
        this.description = description;
        // Copies the operator list so later changes to the caller's list do not show here. A null
        // list becomes empty, so getSupportedOperators never returns null.
        this.supportedOperators = supportedOperators == null ? new ArrayList<>() : new ArrayList<>(supportedOperators);
    }

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public String getAlias() {
        return alias;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the held copy itself, so a caller that edits it changes this response.
     */
    public List<String> getSupportedOperators() {
        return supportedOperators;
    }
}
