package com.melritix.commons.service.registry;

import java.util.List;

import net.jcip.annotations.ThreadSafe;

/**
 * Represents an installed bundle.  Allows management of a bundle.
 */
@ThreadSafe
public interface Bundle {

    /**
     * Get the symbolic name of this bundle.
     *
     * @return the symbolic name of this bundle
     */
    public String getSymbolicName();

    /**
     * Get the bundle id of this bundle.
     *
     * @return the bundle id of this bundle
     */
    public long getBundleId();

    /**
     * Get the {@link BundleContext} for this bundle.  The returned {@link BundleContext} can be used by the caller to act
     * on behalf of the bundle associated with this {@link Bundle}.
     *
     * @return the {@link BundleContext} for this bundle
     */
    public BundleContext getBundleContext();

    /**
     * Get the list of {@link ServiceReference}s registered by this bundle.
     *
     * @return the list of {@link ServiceReference}s registered by this bundle
     */
    public List<ServiceReference> getRegisteredServices();

    /**
     * Get the list of {@link ServiceReference}s <em>in use</em> by this bundle.
     *
     * @return the list of {@link ServiceReference}s <em>in use</em> by this bundle
     */
    public List<ServiceReference> getServicesInUse();

    /**
     * Get the current state of this bundle.
     *
     * @return the current state of this bundle
     */
    public BundleState getState();

    /**
     * Start this bundle.
     *
     * @throws BundleException if start failed for any reason.
     */
    void start() throws BundleException;

    /**
     * Stop this bundle.
     *
     * @throws BundleException if stop failed for any reason.
     */
    void stop() throws BundleException;

    /**
     * Uninstall this bundle.
     *
     * @throws BundleException if uninstall failed for any reason.
     */
    void uninstall() throws BundleException;

}
