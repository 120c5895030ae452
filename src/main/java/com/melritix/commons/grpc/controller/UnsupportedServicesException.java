/*
 * Checked exception carrying the names of services that were required but are unsupported, held as
 * an ImmutableList. The varargs constructor converts its array and delegates to the collection
 * constructor, which passes the collection through ValidationUtils.checkEmptyCollection first.
 */
package com.melritix.commons.grpc.controller;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;

import java.util.Collection;

public class UnsupportedServicesException extends Exception {

    private final ImmutableList<String> services;

    public UnsupportedServicesException(String... services) {
        this(CollectionUtils.toImmutableList(services));
    }

    public UnsupportedServicesException(Collection<String> services) {
        ValidationUtils.checkEmptyCollection(services);

        this.services = CollectionUtils.toImmutableList(services);
    }

    public ImmutableList<String> getServices() {
        return services;
    }

}
