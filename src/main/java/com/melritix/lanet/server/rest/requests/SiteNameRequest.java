/*
 * Mutable holder for a single Ipv4Address, built either empty and filled by the setter or directly
 * through the one-argument constructor.
 */
package com.melritix.lanet.server.rest.requests;

import com.melritix.lanet.common.domain.ip.Ipv4Address;

public class SiteNameRequest {

    private Ipv4Address ipAddress;

    public SiteNameRequest() {
    }

    public SiteNameRequest(Ipv4Address ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Ipv4Address getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(Ipv4Address ipAddress) {
        this.ipAddress = ipAddress;
    }
}
