/*
 * Reads OID values from one SNMP target and pairs each value with the device uptime, which is read
 * just before, and with the wall-clock time the result was built. Every read first queries
 * sysUpTime.0 and then reconfigures the same SnmpTarget for the requested OIDs, so the target's
 * OID setting is state shared between the two steps. Timeouts reach the caller as
 * SnmpTimeoutException. Any other SnmpException is logged and turned into a null return.
 * getValidResults adds a filter on top of the batch read, and main is a manual example run.
 */
package com.melritix.lanet.server.poller.poller.custom;

import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.ex.SnmpTimeoutException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.snmp.Snmp2ConnectionInfo;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.commons.mib.CiscoProcessMib;
import com.melritix.lanet.server.core.snmp.ImmutableSnmpVarBind;
import com.melritix.lanet.server.core.snmp.LocalEngineIdProvider;
import com.melritix.lanet.server.core.snmp.SnmpManagerImpl;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.core.snmp.SnmpVar;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StandaloneSingleOidPoller {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Used for both the uptime query and the value query. Each step sets its OID or OIDs before
     * reading, so whatever the previous request left on the target does not matter.
     */
    private final SnmpTarget snmpTarget;

    public StandaloneSingleOidPoller(SnmpTarget snmpTarget) {
        ValidationUtils.checkNull(snmpTarget);
        this.snmpTarget = snmpTarget;
    }

    /**
     * Returns null rather than throwing when either read fails with a non-timeout SNMP error. The
     * uptime read must come first because setting the requested OID afterwards replaces the
     * sysUpTime OID on the shared target.
     */
    public OidPollResultImpl get(Oid value) throws SnmpTimeoutException {
        // First get sysUpTime for this device
        final long upTime;
        try {
            upTime = getDeviceUpTime();
        } catch (SnmpTimeoutException e) {
            // The timeout is caught ahead of the broader SnmpException handler and rethrown, so it
            // escapes instead of becoming a null return.
            throw e;
        } catch (SnmpException e) {
            LOGGER.info("Unable to get sysUpTime", e);
            return null;
        }

        // Then get requested OID value
        snmpTarget.setOid(value);
        final SnmpVarBind result;
        try {
            result = snmpTarget.getVarBind();
        } catch (SnmpTimeoutException e) {
            throw e;
        } catch (SnmpException e) {
            LOGGER.info("Unable to get specific OID: " + value.format(), e);
            return null;
        }

        // Instant.now() is taken after both reads, so the timestamp marks completion, not the
        // moment uptime was sampled.
        return new OidPollResultImpl(value, Instant.now(), upTime, result);
    }

    /**
     * Reads uptime once and applies it to every result. Each result takes its OID from the
     * returned binding rather than from the request list, so the count and order of results follow
     * whatever getVarBinds returns.
     */
    private List<OidPollResultImpl> getAll(List<Oid> oids) throws SnmpTimeoutException {
        ValidationUtils.checkNull(oids);

        // First get sysUpTime for this device
        final long upTime;
        try {
            upTime = getDeviceUpTime();
        } catch (SnmpTimeoutException e) {
            throw e;
        } catch (SnmpException e) {
            LOGGER.warn("Unable to get sysUpTime {}", e::getMessage);
            return null;
        }

        // Then get requested OID value
        snmpTarget.setOids(oids);
        List<SnmpVarBind> bulkVarBinds = new ArrayList<>();
        try {
            bulkVarBinds.addAll(snmpTarget.getVarBinds());
        } catch (SnmpTimeoutException e) {
            throw e;
        } catch (SnmpException e) {
            LOGGER.info("Unable to get OIDs: " + oids.stream().map(Object::toString).collect(Collectors.joining("; ")), e);
            return null;
        }

        // One timestamp is shared by the whole batch.
        Instant now = Instant.now();

        return bulkVarBinds.stream()
                .map(snmpVarBind -> new OidPollResultImpl(snmpVarBind.getOid(), now, upTime, snmpVarBind))
                .collect(Collectors.toList());
    }

    /**
     * Yields null when the batch read failed without a timeout; otherwise it yields a list,
     * possibly empty.
     */
    public List<OidPollResultImpl> getValidResults(List<Oid> oids) throws SnmpTimeoutException {
        ValidationUtils.checkNull(oids);

        List<OidPollResultImpl> oidPollResults = getAll(oids);
        return filterValidResults(oidPollResults);
    }

    private long getDeviceUpTime() throws SnmpException {
        // Request the sysUpTime instance explicitly -> sysUpTime.0
        snmpTarget.setOid(SnmpValues.sysUpTime.getOid().append(0));

        final SnmpVarBind snmpVarBind = snmpTarget.getVarBind();
        if (snmpVarBind == null) {
            throw new SnmpException("Unable to get sysUpTime for " + snmpTarget.getConnectionInfo());
        }

        // Verify snmpVarBind oid
        if (!snmpVarBind.getOid().startsWith(SnmpValues.sysUpTime.getOid())) {
            throw new SnmpException("Unable to find sysUpTime for " + snmpTarget.getConnectionInfo());
        }

        // Every upTime unit is in hundredth of a second -> need to multiply by 10 to have the unit in milli seconds
        SnmpVar upTimeVar = snmpVarBind.getVariable();
        // An example: 360000 ticks becomes 3,600,000 ms, which is one hour. A binding with no
        // variable yields a fixed 1000.
        return upTimeVar != null ? upTimeVar.toLong() * 10 : 1000;
    }

    /**
     * A null input passes through as null. Otherwise a result is kept only if its binding exists,
     * is not an exception marker, and has a syntax listed in OidPollResultUtils.SUPPORTED_SYNTAX.
     */
    private static List<OidPollResultImpl> filterValidResults(List<OidPollResultImpl> allResults) {
        if (allResults == null) {
            return null;
        }

        List<OidPollResultImpl> validResults = new ArrayList<>();
        for (OidPollResultImpl oidPollResultImpl : allResults) {
            ImmutableSnmpVarBind snmpVarBind = oidPollResultImpl.getSnmpVarBind();
            if (snmpVarBind != null && !snmpVarBind.isException() && OidPollResultUtils.SUPPORTED_SYNTAX.contains(snmpVarBind.getSyntax())) {
                validResults.add(oidPollResultImpl);
            }
        }

        return validResults;
    }

    /**
     * Manual run against one fixed SNMPv2 target. It polls a single Cisco CPU OID and discards the
     * result, so failures show only through the logger.
     */
    public static void main(String[] args) {
        SnmpConnectionInfo connectionInfo = new Snmp2ConnectionInfo(new Ipv4Address("172.18.1.1"), 161, "public");

        final SnmpManagerImpl snmpManager;
        try {
            LocalEngineIdProvider localEngineIdProvider = new LocalEngineIdProvider() {
                @Override
                public byte[] getLocalEngineIdBytes() {
                    return new byte[12];
                }
            };
            snmpManager = new SnmpManagerImpl(localEngineIdProvider);
        } catch (IOException e) {
            LOGGER.error("Unable to create SnmpManagerImpl instance", e);
            return;
        }

        StandaloneSingleOidPoller poller = new StandaloneSingleOidPoller(snmpManager.getSnmpTarget(connectionInfo));

        try {
            poller.get(CiscoProcessMib.cpmCPUTotal1minRev.getOid());
        } catch (SnmpTimeoutException e) {
            LOGGER.error("Unable to get value due to timeout", e);
        }
    }
}
