/*
 * Serializable entry that pairs a renamable name with a fixed alternate identifier of type T.
 */
package com.melritix.lanet.netflow.filters.display;

import java.io.Serializable;

public interface AlternateIdRepositoryEntry<T> extends Serializable {

    String getName();

    void setName(String name);

    T getAlternateId();
}
