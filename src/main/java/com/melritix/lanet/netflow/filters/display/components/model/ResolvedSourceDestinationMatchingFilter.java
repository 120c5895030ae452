/*
 * Read-only view shared by the resolved source/destination filters: a match type, parsed source
 * and destination value lists, and the texts they were parsed from. Redeclaring equals and
 * hashCode here adds no requirement beyond Object's.
 */
package com.melritix.lanet.netflow.filters.display.components.model;

import java.util.List;

public interface ResolvedSourceDestinationMatchingFilter<T> {

    public SourceDestinationMatchType getMatchType();

    public List<T> getSourceValuesList();

    public List<T> getDestinationValuesList();

    public String getSourceValuesString();

    public String getDestinationValuesString();

    @Override
    public boolean equals(Object obj);

    @Override
    public int hashCode();

}
