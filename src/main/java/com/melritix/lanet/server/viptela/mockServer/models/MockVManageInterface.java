/*
 * Holds one interface's name, index, IPv4 address and service provider in final fields set by the
 * constructor and read through getters.
 */
package com.melritix.lanet.server.viptela.mockServer.models;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;

import net.jcip.annotations.Immutable;

@Immutable
public final class MockVManageInterface {

    private final String interfaceName;
    private final int ifIndex;
    private final Ipv4Address interfaceIp;
    private final String serviceProvider;



    public MockVManageInterface(String interfaceName, int ifIndex, Ipv4Address interfaceIp, String serviceProvider) {

        // ifIndex is a primitive int, so it is left out of the checkAllNull call and can take any
        // int value, zero or negative included.
        ValidationUtils.checkAllNull(interfaceName, interfaceIp, serviceProvider);
        this.interfaceName = interfaceName;
        this.ifIndex = ifIndex;
        this.serviceProvider = serviceProvider;
        this.interfaceIp = interfaceIp;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public int getIfIndex() {
        return ifIndex;
    }

    public Ipv4Address getInterfaceIp() {
        return interfaceIp;
    }

    public String getServiceProvider() {
        return serviceProvider;
    }
}
