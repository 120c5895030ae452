/*
 * Pairs a key with its rows and compares by value, so instances with an equal key and equal row
 * lists are equal and hash alike.
 */
package com.melritix.lanet.server.rest.responses;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One key value of a key pairs report with the data associated with it, one name-to-value map per
 * entry.
 */
public class KeyData {

    private Object keyValue;
    private List<Map<String, Object>> associatedData;

    /**
     * Starts with an empty row list, so getAssociatedData does not return null after this
     * constructor.
     */
    public KeyData() {
        this.associatedData = new ArrayList<>();
    }

    public KeyData(Object keyValue, List<Map<String, Object>> associatedData) {
        this.keyValue = keyValue;
        // A null list becomes an empty one. A non-null list is kept by reference, not copied, so
        // later changes to it show here.
        this.associatedData = associatedData == null ? new ArrayList<>() : associatedData;
    }

    public Object getKeyValue() {
        return keyValue;
    }

    public List<Map<String, Object>> getAssociatedData() {
        return associatedData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        KeyData that = (KeyData) o;
        return Objects.equals(keyValue, that.keyValue) && Objects.equals(associatedData, that.associatedData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(keyValue, associatedData);
    }
}
