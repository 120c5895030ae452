package com.melritix.lanet.commons.core.customapp;

import com.melritix.lanet.common.domain.ip.Ipv4Address;

import java.util.List;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public interface CustomApplicationResolver {

    /**
     * Returns the list of custom applications.
     *
     * @return the list of custom applications handled by this resolver
     */
    List<CustomApplication> getCustomApplications();

    /**
     * Returns {@code true} if there are custom applications.
     *
     * @return {@code true} if there are custom applications in the resolver, {@code false} otherwise
     */
    default boolean hasCustomApplications() {
        // Requires getCustomApplications to return a non-null list.
        return !getCustomApplications().isEmpty();
    }

    boolean hasUrls();

    boolean hasIpAddressRanges();

    boolean hasPorts();

    boolean hasNbarIds();

    /**
     * May return null. resolveCustomApplicationName turns that into a null name.
     */
    CustomApplication resolveCustomApplication(Ipv4Address sourceAddress, Ipv4Address destAddress, Integer sourcePort, Integer destPort, Integer protocol, Long nbarId, String url);

    default String resolveCustomApplicationName(Ipv4Address sourceAddress, Ipv4Address destAddress, Integer sourcePort, Integer destPort, Integer protocol, Long nbarId, String httpHost) {
        // httpHost is passed through as the url argument.
        CustomApplication app = resolveCustomApplication(sourceAddress, destAddress, sourcePort, destPort, protocol, nbarId, httpHost);
        return app != null ? app.getName() : null;
    }
}
