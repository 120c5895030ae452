package com.melritix.lanet.server.rest.responses.reporting;

/**
 * A labelled value of a basic report response: the field's label and its value.
 */
public class NameValuePair {

    private String name;
    private Object value;

    public NameValuePair() {
    }

    public NameValuePair(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
