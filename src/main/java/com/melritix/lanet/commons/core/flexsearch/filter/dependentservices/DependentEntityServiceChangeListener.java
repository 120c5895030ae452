package com.melritix.lanet.commons.core.flexsearch.filter.dependentservices;

/**
 * Fired by DependentEntityServicesListenerManager whenever a service that flex filters depend on
 * changes.
 */
public interface DependentEntityServiceChangeListener {

    /**
     * Called from an external thread when the behavior of a service that is required by a given flex entity filter has changed
     */
    void onDependentServiceChanged();
}
