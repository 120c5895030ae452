package com.melritix.lanet.commons.core.deviceconfig.model.entity;

/**
 * Interface for matching by IP or CIDR address.
 *
 */
public interface AddressMatch {

    /**
     * Address to match
     *
     */
    public String getAddress();

    /**
     * Mask to match
     *
     */
    public String getMask();

    public String toString();

    /**
     * Equality and hashCode must agree so matches work as set or map keys.
     */
    public boolean equals(Object o);

    public int hashCode();
}
