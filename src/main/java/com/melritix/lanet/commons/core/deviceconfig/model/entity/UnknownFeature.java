package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * A policy-map class setting the model does not interpret, kept as its raw configuration text so
 * that it can be shown and written back unchanged.
 */
@Immutable
public final class UnknownFeature implements Serializable {

    private final String text;

    public UnknownFeature(String text) {
        ValidationUtils.checkNull(text);
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return "UnknownFeature[text=" + text + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UnknownFeature)) {
            return false;
        }
        return text.equals(((UnknownFeature) o).text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }
}
