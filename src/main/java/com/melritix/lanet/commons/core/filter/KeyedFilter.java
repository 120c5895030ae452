package com.melritix.lanet.commons.core.filter;

import com.melritix.commons.util.ValidationUtils;

/**
 * A filter known by a unique key, with an optional description.
 */
public abstract class KeyedFilter {

    private final String key;
    private final String description;

    protected KeyedFilter(String key, String description) {
        ValidationUtils.checkEmptyString(key);
        this.key = key;
        this.description = description;
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }
}
