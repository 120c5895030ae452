package com.melritix.commons.service.registry;

/**
 * Defines a matcher for {@link ServiceReference}s.
 *
 * @see ServiceReference
 * @see ServiceListener
 */
public interface ServiceFilter {

    /**
     * Test whether a {@link ServiceReference} matches some desired criteria.
     *
     * @param serviceReference {@link ServiceReference} to test
     * @return true if the {@link ServiceReference} matches a filters criteria, false otherwise
     */
    public boolean match(ServiceReference serviceReference);

}
