/*
 * Shared base for the per-vendor factories that read a device's identity over SNMP through one
 * SnmpEngine: serial number, system name, location, description, the bundled system objects and
 * the OS version. Each retrieve method first checks that the engine status is OK and otherwise
 * returns its default, and an SnmpException is logged and replaced by a default or placeholder.
 * Subclasses supply the version regex, the version parser and the interface OIDs, and may override
 * the target builders. The OS version path takes sysDescr.0, cached in systemDescription, through
 * the subclass regex and parseVersionString, falling back to NON_VERSION.
 */
package com.melritix.lanet.server.core.vendorfactory;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.setup.EngineStatus;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.device.vendor.Vendor;
import com.melritix.lanet.commons.device.vendor.os.BaseOS;
import com.melritix.lanet.commons.device.vendor.os.CiscoOS;
import com.melritix.lanet.commons.device.vendor.os.OS;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.commons.domain.device.InterfaceType;
import com.melritix.lanet.server.core.setup.SnmpEngine;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.core.vendorfactory.interfaceNameFormatters.CustomInterfaceNameFormatter;
import com.melritix.lanet.server.core.vendorfactory.interfaceNameFormatters.CustomInterfaceNameFormatterFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BaseInfoFactory {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Fallback OS with version 0.0, returned by retrieveOSVersion when no description is
     * available, the regex finds nothing or parsing fails.
     */
    private static final OS NON_VERSION = new BaseOS(0, 0);
    /**
     * Anchored with \A and \z, so a subclass's parseVersionString only accepts a token that is
     * exactly major.minor(individual[letters])[letters][digits]; after a match, groups 4 to 6 may
     * be empty but are never null.
     */
    protected static final Pattern PATTERN = Pattern.compile("\\A(\\d+)\\.(\\d+)\\((\\d+)([A-Za-z]*)\\)([A-Za-z]*)([0-9]*)\\z");

    protected static final int NUM_OF_RETRIES = 3;
    protected static final int TIMEOUT = 5;

    protected final SnmpEngine snmpEngine;
    protected final Vendor vendor;
    private final CustomInterfaceNameFormatter interfaceNameFormatter;
    private Ipv4Address clientIp = null;
    /**
     * Cached sysDescr value shared by retrieveSystemDescription and retrieveOSVersion; whichever
     * runs first while the engine is OK fills it, and the other reuses it.
     */
    private String systemDescription = null;

    BaseInfoFactory(final SnmpEngine snmpEngine, final Vendor vendor) {
        ValidationUtils.checkNull(snmpEngine);
        ValidationUtils.checkNull(vendor);

        this.snmpEngine = snmpEngine;
        this.vendor = vendor;
        // The formatter is chosen once per factory for its vendor and reused by every
        // formatInterfaceName call.
        this.interfaceNameFormatter = CustomInterfaceNameFormatterFactory.getProcessorForVendor(vendor);
    }

    public Vendor getVendor() {
        return this.vendor;
    }

    Oid getVendorOid() {
        return this.vendor.getVendorOid();
    }

    SnmpTarget getSerialNumberTarget() {
        SnmpTarget snmpTarget = snmpEngine.setupSNMP();
        // Scalar objects are read at instance .0, hence the append(0); subclasses may override
        // this to change the OID or to return null.
        snmpTarget.setOid(this.vendor.getVendorSerialOid().append(0));
        return snmpTarget;
    }

    SnmpTarget getSystemLocationTarget() {
        SnmpTarget snmpTarget = snmpEngine.setupSNMP();
        snmpTarget.setOid(SnmpValues.sysLocation.getOid().append(0));
        return snmpTarget;
    }

    SnmpTarget getSystemNameTarget() {
        SnmpTarget snmpTarget = snmpEngine.setupSNMP();
        snmpTarget.setOid(SnmpValues.sysName.getOid().append(0));
        return snmpTarget;
    }

    SnmpTarget getSystemDescriptionTarget() {
        SnmpTarget snmpTarget = snmpEngine.setupSNMP();
        snmpTarget.setOid(SnmpValues.sysDescr.getOid().append(0));
        return snmpTarget;
    }

    SnmpTarget getVendorOSTarget() {
        SnmpTarget snmpTarget = snmpEngine.setupSNMP();
        // Same OID as getSystemDescriptionTarget: the OS version is parsed out of sysDescr.0.
        snmpTarget.setOid(SnmpValues.sysDescr.getOid().append(0));
        return snmpTarget;
    }

    abstract Oid getInterfaceNameOid();

    abstract Oid getInterfaceDescriptionOid();

    abstract String getVersionRegExString();

    abstract OS parseVersionString(String mathcedVersionString) throws ParseException;

    String retrieveSerialNumber() {
        // Stays empty when the engine status is not OK; otherwise a non-empty value is returned in
        // every branch.
        String serialNumber = "";

        if (this.snmpEngine.getEngineStatus() == EngineStatus.OK) {
            SnmpTarget snmpTarget = this.getSerialNumberTarget();

            if (snmpTarget != null) {
                // The method reference acts as a supplier, so getOid is only called when debug
                // logging is enabled.
                LOGGER.debug("trying to get the serial with {}", snmpTarget::getOid);

                try {
                    serialNumber = snmpTarget.getVarString();
                } catch (final SnmpException ex) {
                    LOGGER.warn("Retrieve serial error " + snmpTarget.getDestinationAddress(), ex);
                    serialNumber = null;
                }

                LOGGER.debug("serial number = {}", serialNumber);

                // A failed read, an empty value or the literal "NULL" is replaced by the engine's
                // formatted IP address, a colon and the current time in milliseconds, so repeated
                // calls give different placeholders.
                if ((serialNumber == null) || serialNumber.isEmpty() || "NULL".equals(serialNumber)) {
                    serialNumber = this.snmpEngine.getIpAddress().format() + ":" + System.currentTimeMillis();
                }
            } else {
                // Reached when a subclass returns no serial target, as GenericInfoFactory does;
                // the same IP-and-time placeholder is used.
                serialNumber = this.snmpEngine.getIpAddress().format() + ":" + System.currentTimeMillis();
                LOGGER.warn("There was a problem identifying the device or retrieving Serial Target");
            }
        }

        return serialNumber;
    }

    String retrieveSystemName() {
        // The formatted IP address is the default, kept when the engine is not OK, the read fails
        // or sysName comes back null or empty.
        String systemName = this.snmpEngine.getIpAddress().format();

        if (this.snmpEngine.getEngineStatus() == EngineStatus.OK) {
            SnmpTarget snmpTarget = this.getSystemNameTarget();

            try {
                String sysName = snmpTarget.getVarString();
                if ((sysName != null) && !sysName.isEmpty()) {
                    systemName = sysName;
                }
            } catch (SnmpException e) {
                LOGGER.warn("Retrieve system name error {}. SNMP Exception: {}: {}",
                        snmpTarget.getDestinationAddress(),
                        e.getClass().getName(),
                        e.getMessage());
            }
        }

        return systemName;
    }

    String retrieveSystemLocation() {
        String sysLocation = "";

        if (this.snmpEngine.getEngineStatus() == EngineStatus.OK) {
            SnmpTarget snmpTarget = this.getSystemLocationTarget();

            try {
                sysLocation = snmpTarget.getVarString();
            } catch (final SnmpException ex) {
                LOGGER.warn("Retrieve system location error " + snmpTarget.getDestinationAddress(), ex);
            }
            // A null read is mapped to "", so a non-null location is returned in every case.
            if (sysLocation == null) {
                sysLocation = "";
            }
            LOGGER.debug("System location = {}", sysLocation);
        }

        return sysLocation;
    }

    String retrieveSystemDescription() {
        // Returns null when the engine is not OK and nothing has been cached yet.
        if ((this.snmpEngine.getEngineStatus() == EngineStatus.OK) && this.systemDescription == null) {
            // Set before the read so that a failed read leaves "" rather than null and later calls
            // do not query again; a null result from getVarString would let a later call query
            // again.
            this.systemDescription = "";
            SnmpTarget snmpTarget = this.getSystemDescriptionTarget();

            try {
                this.systemDescription = snmpTarget.getVarString();
            } catch (SnmpException e) {
                LOGGER.warn("Retrieve system description error {}. SNMP Exception: {}: {}",
                        snmpTarget.getDestinationAddress(),
                        e.getClass().getName(),
                        e.getMessage());
            }
            LOGGER.debug("System description = {}", this.systemDescription);
        }

        return this.systemDescription;
    }

    SnmpSystemObjects retrieveAllSystemObjects(final int timeOut, final int retries) {
        if (this.snmpEngine.getEngineStatus() == EngineStatus.OK) {
            // A fresh target is used so that the caller's timeout, in seconds, and retry count
            // apply only to this poll.
            SnmpTarget snmpTarget = this.snmpEngine.setupSNMP();
            snmpTarget.setTimeoutSeconds(timeOut);
            snmpTarget.setRetries(retries);

            try {
                return SnmpSystemObjects.getSystemObjects(snmpTarget);
            } catch (SnmpException se) {
                LOGGER.warn("An exception occurred while polling for the system values.", se);
            } catch (IllegalArgumentException e) {
                LOGGER.warn(e.getMessage());
            }
        }
        // A null result means the engine was not OK, the poll threw SnmpException, or an
        // IllegalArgumentException was raised; callers must check for it.
        return null;
    }

    OS retrieveOSVersion() {
        if ((this.systemDescription == null) && (this.snmpEngine.getEngineStatus() == EngineStatus.OK)
                && (this.systemDescription == null)) {
            this.systemDescription = "";
            SnmpTarget snmpTarget = this.getVendorOSTarget();

            try {
                this.systemDescription = snmpTarget.getVarString();
            } catch (SnmpException e) {
                LOGGER.warn("Retrieve OS and system description error {}. SNMP Exception: {}: {}",
                        snmpTarget.getDestinationAddress(),
                        e.getClass().getName(),
                        e.getMessage());
            }
            LOGGER.debug("System description = {}", this.systemDescription);
        }

        String osString = this.systemDescription;

        // A null or empty description gives NON_VERSION without trying the regex.
        if ((osString == null) || (osString.length() == 0)) {
            return BaseInfoFactory.NON_VERSION;
        }

        OS osVersion = BaseInfoFactory.NON_VERSION;

        // With a cached description but an engine that is no longer OK, parsing is skipped and
        // NON_VERSION is returned.
        if (this.snmpEngine.getEngineStatus() == EngineStatus.OK) {
            String iosRegex = getVersionRegExString();
            // The subclass regex is compiled on each call. find() lets the version token sit
            // anywhere in the description, and group 1 must hold just the token text for
            // parseVersionString.
            Pattern iosRegexPattern = Pattern.compile(iosRegex);
            Matcher iosRegexMatcher = iosRegexPattern.matcher("");
            iosRegexMatcher.reset(osString);
            if (iosRegexMatcher.find()) {
                try {
                    osVersion = parseVersionString(iosRegexMatcher.group(1));
                    if(osVersion instanceof CiscoOS){
                        // Only a CiscoOS result is refined further, by passing it with the full
                        // description to CiscoOS.parseOsType.
                        osVersion = CiscoOS.parseOsType((CiscoOS)osVersion, osString);
                    }
                } catch (ParseException pe) {
                    // Only ParseException is mapped to NON_VERSION here; a NumberFormatException
                    // from a digit run too long for Integer.parseInt in a subclass parser is not
                    // caught.
                    osVersion = BaseInfoFactory.NON_VERSION;
                }
            } else {
                // if Regex not found return default
                osVersion = BaseInfoFactory.NON_VERSION;
            }
        }

        LOGGER.debug(osVersion);
        return osVersion;
    }

    /**
     * Formats a raw interface name with the vendor-specific formatter.
     *
     * @param rawInterfaceName input interface name
     * @return formatted interface name
     */
    public String formatInterfaceName(final VendorProduct product, final InterfaceType interfaceType, final String rawInterfaceName) {
        // Delegates to the vendor formatter picked in the constructor, passing product, type and
        // raw name through unchanged.
        return this.interfaceNameFormatter.getFormattedInterfaceName(product, interfaceType, rawInterfaceName);
    }
}
