/*
 * Classifies a value of type T into one of the threshold outcomes.
 */
package com.melritix.lanet.server.core.tech.ipsla.dashboard.query.threshold;

public interface IpslaThresholder<T> {
    public IpslaThreshold match(T o);
}
