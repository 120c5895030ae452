/*
 * Holds a value together with its declared class and a hidden flag, and is fixed at construction
 * for the serializer to read.
 */
package com.melritix.lanet.server.rest;

import com.melritix.commons.util.ValidationUtils;

public class JsonHideableFieldImpl<T> implements JsonHideableField {

    private final Class<T> clazz;

    private final T value;

    private final boolean isHidden;

    public JsonHideableFieldImpl(final Class<T> clazz, final T value, final boolean isHidden) {
        // Only the class is required; the value may be null, which the serializer writes as JSON
        // null.
        ValidationUtils.checkNull(clazz);
        this.value = value;
        this.isHidden = isHidden;
        this.clazz = clazz;
    }

    @Override
    public Class<T> getFieldClass() {
        return clazz;
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public boolean isHidden() {
        return isHidden;
    }
}
