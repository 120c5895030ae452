package com.melritix.lanet.server.rest.responses.filter;

/**
 * A value a filter can take: the key used in flex searches and the name shown for it.
 */
public class FilterValueResponse {

    private final String key;
    private final String name;

    public FilterValueResponse(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
