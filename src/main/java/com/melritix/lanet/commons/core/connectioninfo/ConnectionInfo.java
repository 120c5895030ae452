/*
 * Holds the SNMP, CLI-monitor and CLI-configure connection details for one device as an immutable,
 * serializable value. SNMP details are required and supply the device address. Each CLI entry is
 * optional, with null meaning unavailable, but a non-null one must carry the same address. The set
 * methods never modify this object: each builds a new instance through the three-argument
 * constructor, so every copy passes the same address check.
 */
package com.melritix.lanet.commons.core.connectioninfo;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class ConnectionInfo implements Serializable {

    /**
     * Never null in a constructed object, since the constructor dereferences it to read the
     * address that both CLI entries must match.
     */
    private final SnmpConnectionInfo snmpConnectionInfo;

    /**
     * Optional; null means no monitoring CLI access, which hasConnectionInfo(CLI_MONITOR) reports
     * as false.
     */
    private final CliConnectionInfo cliMonitorConnectionInfo;

    private final CliConnectionInfo cliConfigureConnectionInfo;

    /**
     * Constructs a ConnectionInfo object containing information needed to connect to a device to
     * gather data.
     *
     * @param snmpConnectionInfo SnmpConnectionInfo to add to ConnectionInfo.
     * @param cliConfigureConnectionInfo CliConnectionInfo object used to connect to a device to make
     *        configuration changes. Null implies unavailable.
     * @param cliMonitorConnectionInfo CliConnectionInfo used to connect to a device to monitor device
     *        data. Null implies unavailable.
     */
    public ConnectionInfo(final CliConnectionInfo cliConfigureConnectionInfo,
                          final CliConnectionInfo cliMonitorConnectionInfo,
                          final SnmpConnectionInfo snmpConnectionInfo) {

        ValidationUtils.checkNull(snmpConnectionInfo);
        final Ipv4Address ipAddress = snmpConnectionInfo.getAddress();

        if ((cliConfigureConnectionInfo != null) && !ipAddress.equals(cliConfigureConnectionInfo.getAddress())) {
            throw new IllegalArgumentException(String.format("Mismatched IP addresses %s and %s when constructing the ConnectionInfo object",
                                                             ipAddress.format(), cliConfigureConnectionInfo.getAddress()));
        }

        if ((cliMonitorConnectionInfo != null) && !ipAddress.equals(cliMonitorConnectionInfo.getAddress())) {
            throw new IllegalArgumentException(String.format("Mismatched IP addresses %s and %s when constructing the ConnectionInfo object",
                                                             ipAddress.format(), cliMonitorConnectionInfo.getAddress()));
        }

        // Fields are assigned only after both checks pass, so a rejected call yields no object.
        this.snmpConnectionInfo = snmpConnectionInfo;
        this.cliConfigureConnectionInfo = cliConfigureConnectionInfo;
        this.cliMonitorConnectionInfo = cliMonitorConnectionInfo;
    }

    public ConnectionInfo(final SnmpConnectionInfo snmpConnectionInfo) {
        this(null, null, snmpConnectionInfo);
    }

    /**
     * The single CLI argument becomes the monitor entry, not the configure entry, which stays
     * null.
     */
    public ConnectionInfo(final CliConnectionInfo cliMonitorConnectionInfo,
                          final SnmpConnectionInfo snmpConnectionInfo) {
        this(null, cliMonitorConnectionInfo, snmpConnectionInfo);
    }

    /**
     * Returns a new instance; the new SNMP address must match any existing CLI entries or the
     * constructor throws.
     */
    public ConnectionInfo setSnmpConnectionInfo(final SnmpConnectionInfo newSnmpConnectionInfo) {
        return new ConnectionInfo(cliConfigureConnectionInfo, cliMonitorConnectionInfo, newSnmpConnectionInfo);
    }

    /**
     * Passing null drops the monitor entry in the copy; a non-null entry must match the SNMP
     * address.
     */
    public ConnectionInfo setCliMonitorConnectionInfo(final CliConnectionInfo newCliMonitorConnectionInfo) {
        return new ConnectionInfo(cliConfigureConnectionInfo, newCliMonitorConnectionInfo, snmpConnectionInfo);
    }

    public ConnectionInfo setCliConfigureConnectionInfo(final CliConnectionInfo newCliConfigureConnectionInfo) {
        return new ConnectionInfo(newCliConfigureConnectionInfo, cliMonitorConnectionInfo, snmpConnectionInfo);
    }

    /**
     * Presence is a null test on the stored entry, so SNMP is always present. A null type makes
     * the switch throw NullPointerException before any case is tried.
     */
    public boolean hasConnectionInfo(final DeviceConnectionType type) {
        switch (type) {
            case SNMP:
                return snmpConnectionInfo != null;
            case CLI_CONFIG:
                return cliConfigureConnectionInfo != null;
            case CLI_MONITOR:
                return cliMonitorConnectionInfo != null;
            default:
                // Reached only by an enum constant other than the three handled here.
                throw new IllegalArgumentException("Unsupported type " + type);
        }
    }

    public CliConnectionInfo getCliMonitorConnectionInfo() {
        return cliMonitorConnectionInfo;
    }

    public CliConnectionInfo getCliConfigureConnectionInfo() {
        return cliConfigureConnectionInfo;
    }

    public SnmpConnectionInfo getSnmpConnectionInfo() {
        return snmpConnectionInfo;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() +
               "[snmpConnectionInfo=" + snmpConnectionInfo +
               ", cliMonitorConnectionInfo=" + cliMonitorConnectionInfo +
               ", cliConfigureConnectionInfo=" + cliConfigureConnectionInfo +
               "]";
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also rejects null, and the class is final, so no subclass can make equality
        // asymmetric.
        if (!(o instanceof ConnectionInfo)) {
            return false;
        }
        final ConnectionInfo that = (ConnectionInfo) o;
        return Objects.equals(snmpConnectionInfo, that.snmpConnectionInfo) &&
               Objects.equals(cliMonitorConnectionInfo, that.cliMonitorConnectionInfo) &&
               Objects.equals(cliConfigureConnectionInfo, that.cliConfigureConnectionInfo);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal objects get equal hashes.
        return Objects.hash(snmpConnectionInfo, cliMonitorConnectionInfo,
                            cliConfigureConnectionInfo);
    }
}
