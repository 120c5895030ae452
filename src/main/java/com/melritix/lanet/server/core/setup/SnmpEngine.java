/*
 * Probes one device over SNMP to learn whether it answers and what its system object OID is.
 * testEnabledSNMP builds a target from the manager and the stored connection info, then reads
 * sysObjectID.0 once. It records the outcome in enabledSNMP, engineStatus, systemObjectId and
 * failedSnmpExceptionMessage, and the getters read those fields back. The probe runs only once per
 * instance, so later calls return the cached answer.
 */
package com.melritix.lanet.server.core.setup;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.ex.SnmpTimeoutException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.setup.EngineStatus;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.device.vendor.BaseSnmpOID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SnmpEngine {

    private final static Logger LOGGER = LogManager.getLogger();

    private final SnmpManager snmpManager;
    private final SnmpConnectionInfo snmpConnectionInfo;

    /**
     * Set after the first probe finishes, whether it succeeded or failed. From then on
     * testEnabledSNMP returns enabledSNMP without contacting the device again.
     */
    private boolean enabledSNMPTested = false;
    private boolean enabledSNMP = false;
    /**
     * Stays empty after a successful probe. It is filled with a fixed text when the device returns
     * no value, or with the exception message when the request fails.
     */
    private String failedSnmpExceptionMessage = "";
    /**
     * Assigned only when the returned OID parses and starts with the vendor enterprise prefix, so
     * it can remain null even while enabledSNMP is true.
     */
    private Oid systemObjectId;
    private EngineStatus engineStatus = EngineStatus.NOT_INITIALIZED;

    public SnmpEngine(SnmpManager snmpManager, SnmpConnectionInfo snmpConnectInfo) {
        ValidationUtils.checkNull(snmpManager);
        ValidationUtils.checkNull(snmpConnectInfo);

        this.snmpManager = snmpManager;
        this.snmpConnectionInfo = snmpConnectInfo;
    }

    public SnmpConnectionInfo getSnmpConnectInfo() {
        return snmpConnectionInfo;
    }

    /**
     * Asks the manager for a target on every call; testEnabledSNMP then adjusts retries, timeout
     * and OID on the target it receives.
     */
    public SnmpTarget setupSNMP() {
        SnmpTarget snmpTarget = snmpManager.getSnmpTarget(snmpConnectionInfo);

        return snmpTarget;
    }

    public EngineStatus getEngineStatus() {
        return engineStatus;
    }

    /**
     * Returns null until a probe has marked SNMP enabled, and also afterwards whenever the
     * returned OID was not stored.
     */
    public Oid getSystemObjectOid() {
        if (!enabledSNMP) {
            return null;
        }

        return this.systemObjectId;
    }

    /**
     * use quick test to determine snmp outcome
     */
    public boolean testEnabledSNMP() {
        if (enabledSNMPTested)
            return enabledSNMP;

        engineStatus = EngineStatus.OK;

        final SnmpTarget snmpTarget = setupSNMP();
        // One retry and a ten-second timeout bound how long this probe waits on an unresponsive
        // device.
        snmpTarget.setRetries(1);
        snmpTarget.setTimeoutSeconds(10);
        // create a simple request
        snmpTarget.setOid(SnmpValues.sysObjectID.getOid().append(0));
        try {
            // make a request
            final String sysOidString = snmpTarget.getVarBind().getVariableString();
            // Any reply that comes back without an exception counts as reachable; the null check
            // below can still turn this back to false.
            enabledSNMP = true;

            if (sysOidString == null) {
                LOGGER.warn("sysOidString is null! setting enabledSNMP to false and EngineStatus.INVALID_OBJECT_OID.");
                enabledSNMP = false;
                engineStatus = EngineStatus.INVALID_OBJECT_OID;
                failedSnmpExceptionMessage = "Unable to get sysOidString (" + sysOidString + ")";
            } else {
                try {
                    final Oid systemObjectId = Oid.parse(sysOidString);

                    // An OID outside the vendor enterprise subtree leaves systemObjectId unset,
                    // while SNMP stays enabled.
                    if (systemObjectId.startsWith(BaseSnmpOID.vendor_enterprise_id.getOid())) {
                        this.systemObjectId = systemObjectId;
                        engineStatus = EngineStatus.OK;
                    } else {
                        LOGGER.debug("invalid_object_oid: {} setting to EngineStatus.INVALID_OBJECT_OID.", systemObjectId);
                        engineStatus = EngineStatus.INVALID_OBJECT_OID;
                    }
                } catch (ParseException e) {
                    LOGGER.error("unable to parse the oid: {} Exception: {}: {}", sysOidString, e.getClass().getName(), e.getMessage());
                    engineStatus = EngineStatus.INVALID_OBJECT_OID;
                }
                engineStatus = EngineStatus.OK;
            }

        } catch (SnmpException e) {
            enabledSNMP = false;
            engineStatus = EngineStatus.CONNECTION_ERROR;
            failedSnmpExceptionMessage = e.getMessage();
            // For error code 1411 or a timeout only the message is logged; other failures also log
            // the stack trace.
            if (e.getErrorCode() == 1411 || e instanceof SnmpTimeoutException) {
                LOGGER.error("testEnabledSNMP failed: " + e.getMessage());
            } else {
                LOGGER.error("testEnabledSNMP failed: " + e.getMessage(), e);
            }
        }

        enabledSNMPTested = true;
        return enabledSNMP;
    }

    public boolean isEnabledSNMP() {
        return enabledSNMP;
    }

    public Ipv4Address getIpAddress() {
        return snmpConnectionInfo.getAddress();
    }

    public String getFailedSnmpEnabledMessage() {
        return failedSnmpExceptionMessage;
    }

}
