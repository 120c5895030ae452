/*
 * Serves as the address-free base for SNMP settings. Subclasses turn it into a connection target
 * with getConnectionInfo and expose their version, params, credentials and port.
 */
package com.melritix.lanet.commons.core.snmp;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.connectioninfo.ConnectSettings;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable public abstract class SnmpConnectionSettings implements ConnectSettings, Serializable {

    SnmpConnectionSettings() { // make sure all subclasses are defined in this package
    }

    /**
     * Implementations pass the address to the matching ConnectionInfo constructor, which rejects
     * null.
     */
    public abstract SnmpConnectionInfo getConnectionInfo(Ipv4Address address);

    public abstract SnmpVersion getSnmpVersion();

    public abstract SnmpConnectionParams getParams();

    public abstract SnmpCredentials getCredentials();

    public abstract int getPort();
}
