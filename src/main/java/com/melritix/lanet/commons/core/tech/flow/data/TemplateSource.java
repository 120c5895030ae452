/*
 * A template ID plus a deferred Template construction that may fail, compared by value.
 */
package com.melritix.lanet.commons.core.tech.flow.data;

public interface TemplateSource {

    int getTemplateId();

    Template createTemplate() throws InvalidDataException;

    @Override
    boolean equals(Object o);

    @Override
    int hashCode();
}
