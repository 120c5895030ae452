/*
 * Probes a network device over SNMP and a CLI session to build two results: a DeviceInfo snapshot
 * of identity, OS version and feature flags, and a ConfigModel parsed from the device's running
 * configuration or from a file. loadDeviceInfo polls SNMP system objects and picks a version
 * reader from the vendor recorded in the previous DeviceInfo. Unless the call is monitor-only, it
 * then runs CLI probes, and a failed probe falls back to a default or an earlier value. The
 * device-backed loadConfigModel variants feed the running configuration through a
 * SimpleConfigChanger, then add switchport modes, NBAR port maps, IP SLA type, HQF support and
 * protocol names. Each device-backed call passes one CompoundCliLogger to the CLI exchanges it
 * makes directly, then hands that logger to CliLoggerUtils for logging and alerting.
 */
package com.melritix.lanet.server.core.deviceconfig.manager;

import com.google.common.base.Strings;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.cli.ex.AuthenticationException;
import com.melritix.lanet.commons.cli.ex.CliException;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLogger;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLoggerUtils;
import com.melritix.lanet.commons.core.cli.deviceconn.CompoundCliLogger;
import com.melritix.lanet.commons.core.cli.managed.CommandHelpContextMessage;
import com.melritix.lanet.commons.core.cli.managed.ContextMessage;
import com.melritix.lanet.commons.core.cli.managed.MessageFactory;
import com.melritix.lanet.commons.core.cli.managed.context.ContextMode;
import com.melritix.lanet.commons.core.cli.managed.context.GlobalMode;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeKit;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.RuleBasedTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.SimpleConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNhrpInterfaceGroupOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeSwitchportConfigOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DeviceCapabilities;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocol;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SwitchportConfig;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.EntityValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.GenericEntityValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.RuleBasedValidator;
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import com.melritix.lanet.commons.core.netflow.fnf.templates.FnfConfigType;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.device.vendor.dynamic.DynamicVendorMap;
import com.melritix.lanet.commons.device.vendor.os.CiscoOS;
import com.melritix.lanet.commons.device.vendor.os.OS;
import com.melritix.lanet.commons.device.vendor.os.PanOS;
import com.melritix.lanet.commons.device.vendor.os.SilverPeakOS;
import com.melritix.lanet.commons.device.vendor.os.ViptelaOS;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.domain.IpSlaCommandType;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.domain.device.InterfaceType;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.mib.ViptelaMib;
import com.melritix.lanet.server.core.deviceconfig.parse.IpSlaConfigParser;
import com.melritix.lanet.server.core.deviceconfig.parse.NbarPortMapParser;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.RunningConfig;
import com.melritix.lanet.server.core.messenger.DeviceMessenger;
import com.melritix.lanet.server.core.messenger.SnmpMessenger;
import com.melritix.lanet.server.core.qos.nbar2.Nbar2ProtocolsRetriever;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;
import com.melritix.lanet.server.core.vendorfactory.SnmpSystemObjects;
import com.melritix.lanet.server.device.vendor.product.ProductModelManager;
import com.melritix.lanet.server.model.hierarchy.HierarchyEngine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only static methods and no mutable state, so every call works on the messengers, managers
 * and loggers it is given. The private constructor keeps the class from being instantiated.
 */
public class ConfigureEngine {

    /**
     * Decides whether a protocol name from the device's protocol list is a built-in custom slot.
     * matches() needs the whole name to fit, so "custom-07" matches while "custom-7" and
     * "custom-071" do not. Names that do not match are added as predefined protocols.
     */
    private static final Pattern CUSTOM_NBAR_PROTOCOL_NAME_PATTERN = Pattern.compile("custom-[0-9]{2}");
    /**
     * Used with find(), so the version may sit anywhere in the system description. For text
     * containing "Version 15.2(4)M3, RELEASE", group 1 is "15.2(4)M3", groups 2 and 3 are "15" and
     * "2", group 4 is "4", group 5 is "M" and group 6 is "3". The comma ends the match because
     * group 6 allows digits only. Only group 1 is passed on, to CiscoOS.parse.
     */
    private static final Pattern IOS_VERSION_MIB_PATTERN = Pattern.compile("Version\\s+((\\d+)\\.(\\d+)\\(([\\x21-\\x7e]+)?\\)([A-Za-z]+)?([0-9]+)?)");

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Compared with contains() against the help output of "show ip sla monitor app", so the
     * spacing, including the double space, has to match the device's help text character for
     * character.
     */
    private static final String IPSLA_MONITOR_COMMAND = "monitor  Service Level Agreement (SLA) Monitor";

    /**
     * Because this constant is true, performance entries depend only on whether the logger has
     * debug enabled.
     */
    private static final boolean ENABLE_PERFORMANCE_LOGGING = true;
    /**
     * Formats the elapsed milliseconds in performance log entries.
     */
    private static final TimeIntervalFormat timeIntervalFormat = new TimeIntervalFormat();

    /**
     * Prevents instantiation, since every entry point is static.
     */
    private ConfigureEngine() {
    }

    /**
     * Sends a show-running-config request and returns the text stored on the message once
     * sendMessage returns. ConnectionUnavailableException is rethrown unchanged so callers can
     * tell a lost connection apart from other failures. Every other failure is wrapped in
     * ConfigureException. Both loadConfigModel variants that talk to a device call this first, so
     * a failure here aborts them before any model is built.
     */
    private static String getShowRunningConfigResponse(CliMessenger cliMessenger, CompoundCliLogger compoundLogger)
            throws ConfigureException, ConnectionUnavailableException {
        if (cliMessenger == null) {
            throw new IllegalArgumentException("cliMessenger is null");
        }
        if (compoundLogger == null) {
            throw new IllegalArgumentException("compoundLogger is null");
        }

        ContextMessage runningConfigQuery = MessageFactory.makeShowRunningConfigMessage();
        try {
            cliMessenger.sendMessage(runningConfigQuery, compoundLogger);
        } catch (ConnectionUnavailableException cue) {
            throw cue;
        } catch (Exception e) {
            throw new ConfigureException("Error communicating with router.", e);
        }
        return runningConfigQuery.getResponse();
    }

    /**
     * The Supplier defers building the message string until debug logging is known to be on.
     * Callers pass a start time captured with System.currentTimeMillis(), or 0 when debug was off
     * at capture time. The logged duration is the current time minus that start.
     */
    private static void logPerformanceEntry(final long startTime, final DeviceSerial deviceSerial, Supplier<String> message) {
        if (ENABLE_PERFORMANCE_LOGGING && LOGGER.isDebugEnabled()) {
            long duration = System.currentTimeMillis() - startTime;
            LOGGER.debug("***DeviceInfo*** " + deviceSerial.getSerialString() + " " + message.get()
                    + " in " + timeIntervalFormat.format(duration));
        }
    }

    /**
     * Rebuilds a device's DeviceInfo in a fixed order: SNMP system objects, OS version, vendor
     * product, then, when monitorOnly is false, the SNMP NBAR check and the CLI probes. Everything
     * from the system-object poll onward runs inside one try, so an exception aborts the whole
     * call after a performance entry names the step that was running. Flags that are not probed
     * come from local defaults or from oldDeviceInfo. cliMessenger may be null, and then every CLI
     * probe is skipped.
     */
    public static DeviceInfo loadDeviceInfo(final DeviceSerial serial,
                                            final Ipv4Address address,
                                            final DeviceInfo oldDeviceInfo,
                                            final boolean monitorOnly,
                                            final CliMessenger cliMessenger,
                                            final SnmpMessenger snmpMessenger,
                                            final AlertsManager alertsManager,
                                            final ProductModelManager productModelManager)
            throws SnmpException, ParseException, ConnectionUnavailableException, Exception {
        SnmpTarget snmpConn;
        SnmpSystemObjects snmpSystemObjects;
        // These starting values are what a monitor-only call returns for the capability flags.
        // NBAR, traceroute and the performance flags start false, IP SLA starts UNSUPPORTED and
        // netflowCollectorCapable starts true. No step overwrites them when monitorOnly is set.
        boolean nbarCapable = false;
        boolean extendedTraceRoute = false;
        IpSlaCommandType ipSlaType = IpSlaCommandType.UNSUPPORTED;
        boolean netflowCollectorCapable = true;
        boolean mediatraceCapable = false;
        boolean nbar2Capable = false;
        boolean flexibleNetflowCapable = false;
        boolean perfmonCapable = false;
        boolean avcCapable = false;
        boolean isUnifiedPerfmonCapable = false;
        FnfConfigType fnfConfigType = FnfConfigType.defaultType();

        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }
        if (oldDeviceInfo == null) {
            throw new IllegalArgumentException("oldDeviceInfo is null");
        }
        if (snmpMessenger == null) {
            throw new IllegalArgumentException("snmpMessenger is null");
        }
        if (alertsManager == null) {
            throw new IllegalArgumentException("alertsManager is null");
        }

        // One SnmpTarget is shared by every SNMP helper in this call, and each helper sets its own
        // OID on it before querying. That is why the helpers can run in any order without reading
        // a stale OID.
        snmpConn = snmpMessenger.getTarget();

        // Set to 0 when debug is off, so no clock read is spent on timing that logPerformanceEntry
        // will not report. The same pattern is repeated before each step.
        long debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        // Tracks the step that is currently running. If any step throws, the outer catch copies
        // this value into its performance entry to say which step failed.
        String componentMessage = "Polling basic device info";

        OS iosVersion;
        VendorProduct deviceModel;
        Ipv4Address clientIp;

        try {
            // Any failure of the system-object poll propagates out through the outer catch, so no
            // DeviceInfo is produced without a fresh system name, location and description.
            snmpSystemObjects = SnmpSystemObjects.getSystemObjects(snmpConn);
            logPerformanceEntry(debugStartTime, serial, () -> "Polling basic device info completed");

            String systemDescription = snmpSystemObjects.getSysDesc();
            String systemName = snmpSystemObjects.getSysName();
            // The lambdas defer string concatenation until the logger has confirmed debug output.
            LOGGER.debug(() -> serial.getSerialString() + "- Description : " + systemDescription);
            LOGGER.debug(() -> serial.getSerialString() + "- Name: " + systemName);

            debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
            componentMessage = "Polling basic device info";

            // Load IOS Version
            if ("Viptela".equalsIgnoreCase(
                    oldDeviceInfo.getVendorProduct()
                            .getVendor()
                            .getVendorName())) {
                // The reader is chosen from the vendor name stored in the previous DeviceInfo,
                // compared case-insensitively, and not from the sysObjectID polled just now. Any
                // vendor other than the three names checked falls through to parsing the system
                // description already fetched, which needs no further SNMP request and may yield
                // null.
                iosVersion = loadViptelaOsVersion(snmpConn);
            } else if ("PaloAlto".equalsIgnoreCase(
                    oldDeviceInfo.getVendorProduct().getVendor().getVendorName())) {
                iosVersion = loadPanOsVersion(snmpConn);
            } else if ("SilverPeak".equalsIgnoreCase(
                    oldDeviceInfo.getVendorProduct()
                            .getVendor()
                            .getVendorName())) {
                iosVersion = loadSilverPeakOsVersion(snmpConn);
            } else {
                iosVersion = parseCiscoOsVersionFromSystemDescription(
                        snmpSystemObjects.getSysDesc());
            }
            logPerformanceEntry(debugStartTime, serial, () -> "Polling basic device info completed");

            // Load Model
            deviceModel =
                    productModelManager.getVendorProduct(
                            snmpSystemObjects.getSysObjectId(),
                            DynamicVendorMap.getVendor(snmpSystemObjects.getSysObjectId()));

            // Starts from the previously known client address. When monitorOnly is false and a CLI
            // messenger is present, this is replaced by the CLI connection's local address.
            clientIp = oldDeviceInfo.getClientIp();

            if (!monitorOnly) {
                snmpConn.setOid(SnmpValues.CHASSIS_ID.getOid().append(0));

                // Load NBAR Capable
                debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
                componentMessage = "Is NBAR capable check";
                // Runs over SNMP, so it runs even when cliMessenger is null, but never in
                // monitor-only mode.
                nbarCapable = loadIsNbarCapable(snmpConn);
                logPerformanceEntry(debugStartTime, serial, () -> "Is NBAR capable check completed");

                // Created before the CLI probes so that each probe's exchange is collected in one
                // place. The finally below passes this logger to the alert handling whether or not
                // a probe throws.
                CompoundCliLogger compoundCliLogger = CliLoggerUtils.createDefaultCompoundCliLogger();
                try {
                    if (cliMessenger != null) {
                        debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
                        componentMessage = "Is NBAR2 capable check";
                        try {
                            // Failures are caught and logged here, not rethrown, so a failed NBAR2
                            // probe leaves nbar2Capable false and the other probes still run.
                            nbar2Capable = Nbar2ProtocolsRetriever.isDeviceNbar2Capable(cliMessenger, compoundCliLogger);
                            logPerformanceEntry(debugStartTime, serial, () -> "Is NBAR2 capable check completed");
                        } catch (CliException | ConnectionUnavailableException | IOException | AuthenticationException e) {
                            LOGGER.warn("An error occurred while checking for "
                                            + "NBAR2 capability. Exception: {}: {}",
                                    e.getClass().getName(), e.getMessage());
                            logPerformanceEntry(debugStartTime, serial, () -> "Is NBAR2 capable check caused an exception");
                        } catch (Exception e) {
                            LOGGER.warn("An error occurred while checking for "
                                    + "NBAR2 capability", e);
                            logPerformanceEntry(debugStartTime, serial, () -> "Is NBAR2 capable check caused an exception");
                        }
                    }

                    // keep the previously known capabilities unless the checks below replace them
                    netflowCollectorCapable = oldDeviceInfo.isNetflowCollectorCapable();
                    // netflowCollectorCapable, mediatraceCapable and fnfConfigType are never
                    // probed below, so these copies are what the new DeviceInfo carries for them.
                    // The copies are made even when cliMessenger is null.
                    mediatraceCapable = oldDeviceInfo.isMediatraceCapable();
                    flexibleNetflowCapable = oldDeviceInfo.isFlexibleNetflowCapable();
                    perfmonCapable = oldDeviceInfo.isPerfmonCapable();
                    avcCapable = oldDeviceInfo.isAvcCapable();
                    isUnifiedPerfmonCapable = oldDeviceInfo.isUnifiedPerfmonCapable();
                    fnfConfigType = oldDeviceInfo.getFnfConfigType();

                    // With no CLI messenger, ipSlaType stays UNSUPPORTED and extendedTraceRoute
                    // stays false, not their previous values. Only these probes receive the
                    // previous values as fallbacks.
                    if (cliMessenger != null) {
                        // Load IP SLA capability
                        debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
                        componentMessage = "Is IP SLA compatible check";
                        // The previous IP SLA type is passed in as the fallback, so a failed or
                        // inconclusive probe keeps what was known before, not UNSUPPORTED.
                        ipSlaType = loadIsIpSlaCompatible(cliMessenger, compoundCliLogger,
                                oldDeviceInfo.getIpSlaType(),
                                systemName);
                        logPerformanceEntry(debugStartTime, serial, () -> "Is IP SLA compatible check completed");

                        debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
                        componentMessage = "Is extended trace route capable check";
                        // The previous value is the fallback. The probe can only raise the flag to
                        // true and never lowers it, so once true it stays true while the probe
                        // keeps failing or returning short responses.
                        extendedTraceRoute = loadIsExtendedTraceRouteCompatible(cliMessenger, compoundCliLogger,
                                oldDeviceInfo.isExtendedTraceRouteCapable(),
                                systemName);
                        logPerformanceEntry(debugStartTime, serial, () -> "Is extended trace route capable check completed");

                        debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
                        componentMessage = "Is flexible NetFlow capable check";
                        // The result gates the three probes that follow: PerfMon, AVC and Unified
                        // PerfMon are queried only when this comes back true.
                        flexibleNetflowCapable = loadIsFlexibleNetflowCapable(cliMessenger, compoundCliLogger, systemName);
                        logPerformanceEntry(debugStartTime, serial, () -> "Is flexible NetFlow capable check completed");

                        if (flexibleNetflowCapable) {
                            debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
                            componentMessage = "Is PerfMon capable check";
                            perfmonCapable = loadIsPerfmonCompatible(cliMessenger, compoundCliLogger, systemName);
                            logPerformanceEntry(debugStartTime, serial, () -> "Is PerfMon capable check completed");

                            debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
                            componentMessage = "Is AVC capable check";
                            avcCapable = loadIsAvcCompatible(cliMessenger, compoundCliLogger, systemName);
                            logPerformanceEntry(debugStartTime, serial, () -> "Is AVC capable check completed");

                            debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
                            componentMessage = "Is Unified Perfmon capable check";
                            isUnifiedPerfmonCapable = loadIsUnifiedPerfmonCapable(cliMessenger, compoundCliLogger, systemName);
                            logPerformanceEntry(debugStartTime, serial, () -> "Is Unified Perfmon capable check completed");
                        } else {
                            // These three flags are forced false without sending any command,
                            // which discards the values copied from oldDeviceInfo above.
                            perfmonCapable = false;
                            avcCapable = false;
                            isUnifiedPerfmonCapable = false;
                        }

                        List<ContextMode> context = new ArrayList<>();
                        context.add(new GlobalMode());
                        // Sends a help-context query for "show version" and does not read its
                        // response here. The exchange is recorded in compoundCliLogger, and
                        // failures are only logged so the load goes on.
                        CommandHelpContextMessage message = new CommandHelpContextMessage(context, "show version");

                        debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
                        componentMessage = "Show version check";
                        try {
                            cliMessenger.sendMessage(message, compoundCliLogger);
                            logPerformanceEntry(debugStartTime, serial, () -> "Show version check completed");
                        } catch (CliException | ConnectionUnavailableException | IOException | AuthenticationException e) {
                            LOGGER.warn("An error occurred while checking for "
                                            + "IOS version. Exception: {}: {}",
                                    e.getClass().getName(), e.getMessage());
                            logPerformanceEntry(debugStartTime, serial, () -> "Show version check caused an exception");
                        } catch (Exception e) {
                            LOGGER.warn("An error occurred while checking for "
                                    + "IOS version", e);
                            logPerformanceEntry(debugStartTime, serial, () -> "Show version check caused an exception");
                        }

                        // The local address of the CLI session replaces the previous client IP,
                        // even when it is null. A null is logged as an error and then stored in
                        // the result.
                        clientIp = cliMessenger.getLocalIpAddress();
                        if (clientIp == null) {
                            LOGGER.error("client ip is null in configure engine");
                        }
                        LOGGER.debug("Assigning client IP of {} through connection for device with IP of {}", clientIp, address.format());
                    }
                } finally {
                    // The finally runs on success and on failure of the probes above. This handler
                    // needs the connection info, so it only runs when a CLI messenger exists, and
                    // the DeviceId pairs the serial with the freshly polled system name.
                    if (cliMessenger != null) {
                        DeviceId deviceId = new DeviceId(serial, systemName);
                        CliLoggerUtils.handleLoggingAndAlertingForCompoundCliLogger("Get Device Info",
                                compoundCliLogger,
                                deviceId,
                                cliMessenger.getConnectionInfo().getAddress(),
                                cliMessenger.getConnectionInfo().getUsername(),
                                cliMessenger.getConnectionInfo().getLaUsername(),
                                alertsManager);
                    }
                }
            }
        } catch (Exception e) {
            // Copied to a final local because the lambda cannot capture componentMessage, which is
            // reassigned throughout the try. The exception is then rethrown unchanged.
            final String componentMessageFinal = componentMessage;
            logPerformanceEntry(debugStartTime, serial, () -> componentMessageFinal + " caused an exception");
            throw e;
        }

        if (monitorOnly && !netflowCollectorCapable) {
            LOGGER.debug("Collector value has changed to false. This is an error in "
                    + "ConfigureEngine.See SDF-6495 and update issue with this log please");
        }

        // System name, location and description come from this call's SNMP poll, while
        // hqfSupportDetected is always carried over from oldDeviceInfo, since no step here probes
        // it.
        return new DeviceInfo(
                serial,
                address,
                clientIp,
                snmpSystemObjects.getSysName(),
                snmpSystemObjects.getSysLocation(),
                snmpSystemObjects.getSysDesc(),
                iosVersion,
                deviceModel,
                nbarCapable,
                netflowCollectorCapable,
                mediatraceCapable,
                extendedTraceRoute,
                ipSlaType,
                oldDeviceInfo.isHqfSupportDetected(),
                nbar2Capable,
                flexibleNetflowCapable,
                perfmonCapable,
                avcCapable,
                isUnifiedPerfmonCapable,
                fnfConfigType);
    }

    /**
     * Reads sysDescr.0 with two retries and parses a version from it. A missing binding, or one
     * whose OID does not start with the requested OID, is an SnmpException. The parse itself can
     * return null. loadConfigModel uses this only when configManager holds no DeviceInfo for the
     * device.
     */
    private static OS loadOsVersion(SnmpTarget snmpConn) throws SnmpException, ParseException {
        OS iosVersion;

        if (snmpConn == null) {
            throw new IllegalArgumentException("snmpConn is null");
        }

        final Oid systemDescriptionOid = SnmpValues.sysDescr.getOid().append(0);

        snmpConn.setOid(systemDescriptionOid);
        snmpConn.setRetries(2);

        SnmpVarBind binding = snmpConn.getVarBind();

        if (binding == null) {
            throw new SnmpException("failed to find system description");
        }

        Oid returnedOid = binding.getOid();

        // Guards against a reply bound to a different OID, which would otherwise be parsed as a
        // system description.
        if (!returnedOid.startsWith(systemDescriptionOid)) {
            throw new SnmpException("failed to find system description");
        }

        String systemDescription = binding.getVariableString();
        iosVersion = parseCiscoOsVersionFromSystemDescription(systemDescription);
        return iosVersion;
    }

    /**
     * Tries two formats. First, if IOS_VERSION_MIB_PATTERN is found, group 1 goes to CiscoOS.parse
     * and the full text refines the OS type, and a ParseException on that path is logged and ends
     * in null. Otherwise, CR, LF and '|' characters become spaces and the whole text must match
     * CiscoOS.IOS_XE_SYS_DESCR_PATTERN, and a ParseException on that path propagates. A null or
     * empty description, or text that fits neither pattern, returns null.
     */
    private static OS parseCiscoOsVersionFromSystemDescription(String systemDescription) throws ParseException {
        if (!Strings.isNullOrEmpty(systemDescription)) {
            Matcher matcher = IOS_VERSION_MIB_PATTERN.matcher(systemDescription);
            if (matcher.find()) {
                try {
                    CiscoOS os = CiscoOS.parse(matcher.group(1));
                    return CiscoOS.parseOsType(os, systemDescription);
                } catch (ParseException pe) {
                    LOGGER.error("failed to parse ios version from system description: " + systemDescription);
                }
            } else {
                // The character class "[\r|\n]" covers CR, LF and the '|' character, so all three
                // become spaces. This lets a multi-line description satisfy matches(), which needs
                // the whole string to fit the pattern.
                matcher = CiscoOS.IOS_XE_SYS_DESCR_PATTERN.matcher(systemDescription.replaceAll("[\r|\n]"," "));
                if (matcher.matches()) {
                    return CiscoOS.parse(matcher.group(1));
                } else {
                    LOGGER.error("failed to parse ios version from system description: " + systemDescription);
                }
            }
        }
        return null;
    }

    /**
     * Works like loadOsVersion but reads the vendor MIB's vSystemStatusVersion.0 and parses it
     * with ViptelaOS. An empty or null version string returns null, not an exception, so
     * DeviceInfo may carry no OS version.
     */
    private static OS loadViptelaOsVersion(SnmpTarget snmpConn) throws SnmpException, ParseException {
        if (snmpConn == null) {
            throw new IllegalArgumentException("snmpConn is null");
        }

        final Oid systemVersionOid = ViptelaMib.vSystemStatusVersion.getOid().append(0);

        snmpConn.setOid(systemVersionOid);
        snmpConn.setRetries(2);

        SnmpVarBind binding = snmpConn.getVarBind();

        // Thrown here and not caught by loadDeviceInfo's step handling, so a missing version
        // binding aborts the whole DeviceInfo load.
        if (binding == null) {
            throw new SnmpException("failed to find version");
        }

        Oid returnedOid = binding.getOid();

        if (!returnedOid.startsWith(systemVersionOid)) {
            throw new SnmpException("failed to find version");
        }

        String systemVersion = binding.getVariableString();

        if (systemVersion == null || systemVersion.isEmpty()) {
            return null;
        } else {
            return ViptelaOS.parse(systemVersion);
        }
    }

    /**
     * Same flow as loadViptelaOsVersion, but reads panSysSwVersion.0 and parses it with PanOS. A
     * binding under the wrong OID throws, while an empty value returns null.
     */
    private static OS loadPanOsVersion(SnmpTarget snmpConn) throws SnmpException, ParseException {
        if (snmpConn == null) {
            throw new IllegalArgumentException("snmpConn is null");
        }

        final Oid systemVersionOid = SnmpValues.panSysSwVersion.getOid().append(0);

        snmpConn.setOid(systemVersionOid);
        snmpConn.setRetries(2);

        SnmpVarBind binding = snmpConn.getVarBind();

        if (binding == null) {
            throw new SnmpException("failed to find version");
        }

        Oid returnedOid = binding.getOid();

        if (!returnedOid.startsWith(systemVersionOid)) {
            throw new SnmpException("failed to find version");
        }

        String systemVersion = binding.getVariableString();

        if (systemVersion == null || systemVersion.isEmpty()) {
            return null;
        } else {
            return PanOS.parse(systemVersion);
        }
    }

    /**
     * Same flow as the other vendor readers, but reads spsSystemVersion.0 and parses it with
     * SilverPeakOS. Two retries are set on the shared target before the single get.
     */
    private static OS loadSilverPeakOsVersion(SnmpTarget snmpConn) throws SnmpException, ParseException {

        if (snmpConn == null) {
            throw new IllegalArgumentException("snmpConn is null");
        }

        final Oid systemVersionOid = SnmpValues.spsSystemVersion.getOid().append(0);

        snmpConn.setOid(systemVersionOid);
        snmpConn.setRetries(2);

        SnmpVarBind binding = snmpConn.getVarBind();

        if (binding == null) {
            throw new SnmpException("failed to find version");
        }

        Oid returnedOid = binding.getOid();

        if (!returnedOid.startsWith(systemVersionOid)) {
            throw new SnmpException("failed to find version");
        }

        String systemVersion = binding.getVariableString();

        if (systemVersion == null || systemVersion.isEmpty()) {
            return null;
        } else {
            return SilverPeakOS.parse(systemVersion);
        }
    }

    /**
     * Issues one SNMP get-next from a fixed OID prefix. A returned OID that still starts with the
     * prefix shows the subtree has at least one instance, giving true. For example, a reply for
     * prefix.1.1 gives true, while a reply from the next subtree, or no binding, gives false. An
     * SnmpException is logged and gives false instead of propagating.
     */
    private static boolean loadIsNbarCapable(SnmpTarget snmpConn) {
        if (snmpConn == null) {
            throw new IllegalArgumentException("snmpConn is null");
        }

        final Oid cnpdMibOid = new Oid(
                new Integer[]
                        {
                                1, 3, 6, 1, 4, 1, 9, 9, 244, 1
                        });

        SnmpVarBind binding;

        snmpConn.setOid(cnpdMibOid);

        try {
            binding = snmpConn.getNextVarBind();
        } catch (SnmpException ex) {
            LOGGER.error("isNbar Capable Check failed for " +
                    snmpConn.getDestinationAddress(), ex);
            return false;
        }
        if (binding != null && binding.getOid().startsWith(cnpdMibOid)) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean loadIsExtendedTraceRouteCompatible(
            CliMessenger connection,
            CliLogger cliLogger,
            boolean oldIsExtendedTraceRouteValue,
            String systemName) {
        if (connection == null) {
            throw new IllegalArgumentException("connection is null");
        }
        boolean isExtendedTraceRoute = oldIsExtendedTraceRouteValue;
        try {
            List<ContextMode> context = new ArrayList<>();
            context.add(new GlobalMode());
            CommandHelpContextMessage message =
                    new CommandHelpContextMessage(context, "traceroute 1.1.1.1");
            connection.sendMessage(message, cliLogger);
            String response = message.getResponse();
            // For example, a 250-character response sets the flag true, while an 80-character one
            // leaves it at whatever was passed in. It is never set to false here.
            if (response.length() > 100) {
                isExtendedTraceRoute = true;
            }
        } catch (CliException | ConnectionUnavailableException | IOException | AuthenticationException e) {
            LOGGER.warn("Error communicating to router.  Using default "
                            + "for isExtendedTraceRoute test on {}. Exception: {}: {}",
                    systemName, e.getClass().getName(), e.getMessage());
        } catch (Exception e) {
            LOGGER.warn("Error communicating to router.  Using default "
                    + "for isExtendedTraceRoute test on " + systemName, e);
        }
        return isExtendedTraceRoute;
    }

    /**
     * Sends "show flow monitor". A null or empty response gives false, and any other response
     * gives true only if it contains no '%' character. Communication failures are logged and give
     * false.
     */
    private static boolean loadIsFlexibleNetflowCapable(
            CliMessenger connection,
            CliLogger cliLogger,
            String systemName) {
        if (connection == null) {
            throw new IllegalArgumentException("connection is null");
        }

        boolean flexibleNetflowCapable = false;
        try {
            List<ContextMode> context = new ArrayList<>();
            context.add(new GlobalMode());
            CommandHelpContextMessage message = new CommandHelpContextMessage(context, "show flow monitor");
            connection.sendMessage(message, cliLogger);
            String response = message.getResponse();
            if (response != null && !response.isEmpty()) {
                // A single '%' anywhere in the text makes the result false, even inside otherwise
                // normal output.
                flexibleNetflowCapable = !response.contains("%");
            }
        } catch (CliException | ConnectionUnavailableException | IOException | AuthenticationException e) {
            LOGGER.warn("Error communicating to router. Using default "
                            + "for flexible netflow compatible test on {}. Exception: {}: {}",
                    systemName, e.getClass().getName(), e.getMessage());
        } catch (Exception e) {
            LOGGER.warn("Error communicating to router. Using default "
                    + "for flexible netflow compatible test on " + systemName, e);
        }
        return flexibleNetflowCapable;
    }

    /**
     * Same decision as the flexible NetFlow probe, applied to "sh performance monitor profile": a
     * non-empty response without '%' means true. Empty output, null or any exception gives false.
     */
    private static boolean loadIsUnifiedPerfmonCapable(
            CliMessenger connection,
            CliLogger cliLogger,
            String systemName) {
        if (connection == null) {
            throw new IllegalArgumentException("connection is null");
        }

        boolean isUnifiedPerfmonCapable = false;
        try {
            List<ContextMode> context = new ArrayList<>();
            context.add(new GlobalMode());
            CommandHelpContextMessage message = new CommandHelpContextMessage(context, "sh performance monitor profile");
            connection.sendMessage(message, cliLogger);
            String response = message.getResponse();
            if (response != null && !response.isEmpty()) {
                isUnifiedPerfmonCapable = !response.contains("%");
            }
        } catch (CliException | ConnectionUnavailableException | IOException | AuthenticationException e) {
            LOGGER.warn("Error communicating to router. Using default "
                            + "for unified perfmon compatible test on {}. Exception: {}: {}",
                    systemName, e.getClass().getName(), e.getMessage());
        } catch (Exception e) {
            LOGGER.warn("Error communicating to router. Using default "
                    + "for unified perfmon compatible test on " + systemName, e);
        }
        return isUnifiedPerfmonCapable;
    }

    private static boolean loadIsPerfmonCompatible(
            CliMessenger connection,
            CliLogger cliLogger,
            String systemName) {
        // Starts false and is only changed after a response arrives, so the default reported in
        // the warning logs below is always false.
        boolean perfmonCapable = false;

        if (connection == null) {
            throw new IllegalArgumentException("connection is null");
        }

        // Same decision as the other CLI probes, applied to "show performance monitor": a
        // non-empty response without '%' is taken as support.
        try {
            List<ContextMode> context = new ArrayList<>();
            context.add(new GlobalMode());
            CommandHelpContextMessage message = new CommandHelpContextMessage(context, "show performance monitor");
            connection.sendMessage(message, cliLogger);
            String response = message.getResponse();
            if (response != null && !response.isEmpty()) {
                perfmonCapable = !response.contains("%");
            }
        } catch (CliException | ConnectionUnavailableException | IOException | AuthenticationException e) {
            LOGGER.warn("Error communicating to router. Using default ({}) for perfmon compatibility test on {}. Exception: {}: {}",
                    perfmonCapable, systemName, e.getClass().getName(), e.getMessage());
        } catch (Exception e) {
            LOGGER.warn("Error communicating to router. Using default (" + perfmonCapable
                    + ") for perfmon compatibility test on " + systemName, e);
        }
        return perfmonCapable;
    }

    // AVC support is detected through the "show mace" command
    private static boolean loadIsAvcCompatible(
            CliMessenger connection,
            CliLogger cliLogger,
            String systemName) {
        // Starts false, so a null, empty or '%'-bearing response to "show mace", or any exception,
        // yields false.
        boolean avcCapable = false;

        if (connection == null) {
            throw new IllegalArgumentException("connection is null");
        }

        try {
            List<ContextMode> context = new ArrayList<>();
            context.add(new GlobalMode());
            CommandHelpContextMessage message = new CommandHelpContextMessage(context, "show mace");
            connection.sendMessage(message, cliLogger);
            String response = message.getResponse();
            if (response != null && !response.isEmpty()) {
                avcCapable = !response.contains("%");
            }
        } catch (CliException | ConnectionUnavailableException | IOException | AuthenticationException e) {
            LOGGER.warn("Error communicating to router. Using default ({}) for AVC compatibility test on {}. Exception: {}: {}",
                    avcCapable, systemName, e.getClass().getName(), e.getMessage());
        } catch (Exception e) {
            LOGGER.warn("Error communicating to router. Using default (" + avcCapable
                    + ") for AVC compatibility test on " + systemName, e);
        }
        return avcCapable;
    }

    /**
     * Decides which IP SLA command family works. A help query for "show ip sla monitor app" is
     * checked for IPSLA_MONITOR_COMMAND. If it is there, "show ip sla monitor app" is run and may
     * give MONITOR. Otherwise "show ip sla app" is run and may give NORMAL. Each result is
     * accepted only if isAllIpSlaSupported passes on the real command's output. In every other
     * case, including an empty or '%' help response, the passed-in type is returned.
     */
    private static IpSlaCommandType loadIsIpSlaCompatible(
            final CliMessenger connection,
            final CliLogger cliLogger,
            final IpSlaCommandType type,
            final String systemName) {
        if (connection == null) {
            throw new IllegalArgumentException("connection is null");
        }
        IpSlaCommandType commandType = type;
        try {
            List<ContextMode> context = new ArrayList<>();
            context.add(new GlobalMode());
            CommandHelpContextMessage message =
                    new CommandHelpContextMessage(context, "show ip sla monitor app");
            connection.sendMessage(message, cliLogger);
            String response = message.getResponse();
            if (response != null && !"".equals(response)
                    && !response.contains("%")) {
                // The help text decides the branch: a device listing the monitor subcommand is
                // queried with the monitor form, and any other device with the plain form.
                if (response.contains(IPSLA_MONITOR_COMMAND)) {
                    ContextMessage monitorMessage = MessageFactory
                            .makeGenericGlobalRequestMessage(
                                    "show ip sla monitor app");
                    connection.sendMessage(monitorMessage, cliLogger);
                    String monitorResponse = monitorMessage.getResponse();
                    if (isAllIpSlaSupported(monitorResponse)) {
                        commandType = IpSlaCommandType.MONITOR;
                    }
                } else {
                    ContextMessage normalMessage = MessageFactory
                            .makeGenericGlobalRequestMessage(
                                    "show ip sla app");
                    connection.sendMessage(normalMessage, cliLogger);
                    String normalResponse = normalMessage.getResponse();
                    if (isAllIpSlaSupported(normalResponse)) {
                        commandType = IpSlaCommandType.NORMAL;
                    }
                }
            }
        } catch (CliException | ConnectionUnavailableException | IOException | AuthenticationException e) {
            LOGGER.warn("Error communicating to router.  Using default "
                            + "for loadIsIpSla Compatible test on {}. Exception: {}: {}",
                    systemName, e.getClass().getName(), e.getMessage());
            commandType = type;
        } catch (Exception e) {
            LOGGER.warn("Error communicating to router.  Using default "
                    + "for loadIsIpSla Compatible test on " + systemName, e);
            commandType = type;
        }
        return commandType;
    }

    /**
     * Returns true only if every type in IpSla.Type.CREATION_SUPPORTED, except VIDEO and
     * ICMP_JITTER, has at least one alias in the text. An empty set of required types gives true.
     * Null, empty or '%'-bearing text gives false before any type is checked.
     */
    private static boolean isAllIpSlaSupported(final String trace) {
        if (trace == null || "".equals(trace) || trace.contains("%")) {
            return false;
        }
        for (IpSla.Type type : IpSla.Type.CREATION_SUPPORTED) {
            // Video and ICMP jitter are not required to be listed
            if (type != IpSla.Type.VIDEO && type != IpSla.Type.ICMP_JITTER
                    && !containsIpSlaType(trace, type)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Plain substring matching, so an alias found inside a longer word or line still counts as
     * present.
     */
    private static boolean containsIpSlaType(final String trace, final IpSla.Type type) {
        for (String alias : type.getAlias()) {
            if (trace.contains(alias)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same get-next prefix test as loadIsNbarCapable, using the ciscoNetflowMIB OID. A binding
     * inside the subtree gives true, and an SnmpException is logged and gives false.
     */
    private static boolean loadIsNetflowCapable(SnmpTarget snmpConn) {
        if (snmpConn == null) {
            throw new IllegalArgumentException("snmpConn is null");
        }

        Oid oid = SnmpValues.ciscoNetflowMIB.getOid();
        SnmpVarBind binding;

        snmpConn.setOid(oid);

        try {
            binding = snmpConn.getNextVarBind();
        } catch (SnmpException ex) {
            LOGGER.error("isNetflow Capable Check failed for " +
                    snmpConn.getDestinationAddress(), ex);
            return false;
        }
        if (binding != null && binding.getOid().startsWith(oid)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds a ConfigModel from the device: running configuration, OS type, switchport modes, NBAR
     * port maps, IP SLA config type, HQF support and the device's protocol list, in that order.
     * Capabilities are gathered into a local value and written into the model only after the HQF
     * step. Failures in the OS-type, HQF and protocol-list steps are only logged. Parse, IP SLA
     * and change-rule failures become exceptions that reach the catch, which alerts and rethrows.
     */
    public static ConfigModel loadConfigModel(
            final DeviceSerial deviceSerial,
            final DeviceMessenger messenger,
            final SdfConfigManager configManager,
            final AlertsManager alertsManager,
            final ProductModelManager productModelManager,
            final boolean validate)
            throws java.text.ParseException, ConfigureException, SnmpException,
                    ConnectionUnavailableException {

        if (deviceSerial == null) {
            throw new IllegalArgumentException("deviceSerial is null");
        }
        if (configManager == null) {
            throw new IllegalArgumentException("configManager is null");
        }
        if (alertsManager == null) {
            throw new IllegalArgumentException("alertsManager is null");
        }
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (productModelManager == null) {
            throw new IllegalArgumentException("productModelManager is null");
        }

        // Starts from an empty model, so in this variant the running configuration alone defines
        // the interfaces.
        ConfigModel model = new ConfigModel();
        CompoundCliLogger compoundCliLogger = CliLoggerUtils.createDefaultCompoundCliLogger();
        try {
            String showRunningConfigResponse =
                    getShowRunningConfigResponse(messenger, compoundCliLogger);

            // When validate is true, every rule applies except the three removed below. When
            // validate is false, the validator stays null, and that null fills all three validator
            // slots of the ConfigChangeKit.
            RuleBasedValidator validator = null;
            if (validate) {
                EnumSet<RuleBasedValidator.Rule> rules =
                        EnumSet.allOf(RuleBasedValidator.Rule.class);
                // allow unknown elements
                rules.remove(RuleBasedValidator.Rule.PROHIBIT_ADDING_UNKNOWN_ELEMENTS);
                // allow input interface matches for non-existent interfaces
                rules.remove(
                        RuleBasedValidator.Rule
                                .PROHIBIT_ADDING_INPUT_INTERFACE_MATCH_FOR_NON_EXISTENT_INTERFACE);
                rules.remove(
                        RuleBasedValidator.Rule
                                .PROHIBIT_ADDING_NBAR_PROTOCOL_MATCH_FOR_UNDEFINED_OR_NON_EXISTENT_PROTOCOL);

                validator = new RuleBasedValidator(rules);
            }

            ConfigChanger changer =
                    new SimpleConfigChanger(
                            new ConfigChangeKit(
                                    new RuleBasedTransformer(), validator, validator, validator,
                                    null, null),
                            model);

            // The defaults are used only when the model has no capabilities yet. The lookups that
            // follow each replace one field through the setters, which return a new value that
            // must be reassigned.
            DeviceCapabilities capabilities = changer.getConfigModel().getDeviceCapabilities();

            if (capabilities == null) {
                // no capabilities known yet: start from defaults, refined by the lookups below
                capabilities = new DeviceCapabilities(true,
                        DeviceCapabilities.IpSlaConfigType.UNSUPPORTED, false, true, CiscoOsType.IOS);

            }
            try {
                // Every failure, a lost connection included, is only logged here, so the OS type
                // stays at its current value, CiscoOsType.IOS when the defaults were used.
                capabilities = capabilities.setOsType(getOsType(messenger, compoundCliLogger));
            } catch (Exception e) {
                LOGGER.error("Error getting the type of OS: " + e.getMessage(), e);
            }
            try {
                // The capabilities are passed in so the parser sees the detected OS type. An
                // InvalidChangeException becomes a RuntimeException, which the outer catch alerts
                // on and rethrows.
                RunningConfig.parse(changer, showRunningConfigResponse, capabilities);
            } catch (InvalidChangeException ice) {
                throw new RuntimeException("unsupported configuration: " + ice.getMessage(), ice);
            }
            // Null means the switchport command was rejected, returned nothing or did not fit the
            // expected layout, so this whole step is skipped.
            List<TempSwitchportConfig> switchports = retrieveSwitchportConfig(messenger, compoundCliLogger);
            if (switchports != null) {
                for (TempSwitchportConfig tempConfig : switchports) {
                    SwitchportConfig config = null;
                    try {
                        // An interface that is not in the parsed model is logged and skipped, not
                        // created.
                        config = changer.getConfigModel().getSwitchportConfig(tempConfig.name);
                    } catch (NoSuchObjectException nsoe) {
                        LOGGER.error("No interface in config model with name: \"" +
                                tempConfig.name + "\" for switchport config");
                        continue;
                    }
                    // Only interfaces whose switchport mode is unknown are filled in, so a mode
                    // already set from the running configuration wins over the CLI summary.
                    if (config == null || config.getSwitchportMode() == SwitchportConfig.Mode.UNKNOWN) {
                        SwitchportConfig.Mode mode = null;
                        // Order of choice: disabled switchport gives LAYER3; an operational mode
                        // without "down" is used next; then the administrative mode; otherwise
                        // UNKNOWN. For example, Enabled with operational "down" and administrative
                        // "trunk" gives getModeFromString("trunk").
                        if (!tempConfig.switchportEnabled) {
                            mode = SwitchportConfig.Mode.LAYER3;
                        } else if (tempConfig.operMode != null &&
                                !tempConfig.operMode.contains("down")) {
                            mode = SwitchportConfig.Mode.getModeFromString(tempConfig.operMode);
                        } else if (tempConfig.adminMode != null) {
                            mode = SwitchportConfig.Mode.getModeFromString(tempConfig.adminMode);
                        } else {
                            mode = SwitchportConfig.Mode.UNKNOWN;
                        }
                        try {
                            if (config == null) {
                                config = new SwitchportConfig(mode);
                            } else {
                                config = config.setSwitchportMode(mode);
                            }
                            // Applied through the changer, so the same validator used for the
                            // running configuration also checks this change.
                            changer.performChange(new ChangeSwitchportConfigOp(tempConfig.name, config));
                        } catch (InvalidChangeException ice) {
                            throw new RuntimeException("Unsupported configuration: " + ice.getMessage(), ice);
                        }
                    }
                }
            }

            // May be null when the configuration manager has no record for the serial. In that
            // case the port-map error log shows the serial instead of an address, and the HQF step
            // reads the OS version over SNMP.
            DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
            try {
                // An unsupported command or an unparsable reply only clears the port-map flag. An
                // IOException becomes a ConfigureException and an InvalidChangeException a
                // RuntimeException, and both abort the load.
                NbarPortMapParser.getNbarPortMaps(changer, messenger, compoundCliLogger);
                // do not blow away any existing capability flags
                capabilities = capabilities.setShowIpNbarPortMap(true);
            } catch (UnsupportedOperationException ue) {
                capabilities = capabilities.setShowIpNbarPortMap(false);
                LOGGER.warn("{} does not support the NBAR port-map command", deviceSerial);
            } catch (IOException ie) {
                throw new ConfigureException(ie.getMessage(), ie);
            } catch (ParseException pe) {
                capabilities = capabilities.setShowIpNbarPortMap(false);
                LOGGER.error("Error parsing NBAR port-map response from {}: {}", null == deviceInfo ? deviceSerial : deviceInfo.getAddress(), pe.getMessage());
            } catch (InvalidChangeException ice) {
                throw new RuntimeException("Unsupported configuration: " + ice.getMessage(), ice);
            }

            try {
                // Unlike the other capability lookups, any failure here becomes a RuntimeException
                // and aborts the load.
                DeviceCapabilities.IpSlaConfigType ipSlaConfigType = IpSlaConfigParser.getIpSlaConfig(changer, messenger, compoundCliLogger);
                capabilities = capabilities.setIpSlaConfigType(ipSlaConfigType);
            } catch (Exception ex) {
                throw new RuntimeException("Error in retrieving IpSlaConfigType", ex);
            }

            try {
                // A major version of 15 or more counts as HQF support without a CLI call.
                // Otherwise, or when the version is null, the parser-dump command decides: any
                // output means true, so a major of 12 with empty output gives false. Any failure
                // is logged and leaves the HQF flag as it was.
                OS osVersion = deviceInfo == null ? loadOsVersion(messenger.getTarget()) : deviceInfo.getIosVersion();
                boolean hqfSupported;
                if (osVersion != null && osVersion.getMajorNumber() >= 15) {
                    hqfSupported = true;
                } else {
                    String cmd = "show parser dump qospolicymapclass | include random-detect precedence-based";
                    ContextMessage message = MessageFactory.makeGenericGlobalRequestMessage(cmd);
                    messenger.sendMessage(message, compoundCliLogger);
                    hqfSupported = !message.getResponse().isEmpty();
                }
                capabilities = capabilities.setHqfSupported(hqfSupported);
            } catch (Exception ex) {
                LOGGER.error("Error retrieving HQF support", ex);
            }

            try {
                // The collected capabilities enter the model only here, so everything read from
                // the changer before this point still holds the earlier capabilities.
                changer.setConfigModel(changer.getConfigModel().setDeviceCapabilities(capabilities));
            } catch (IncompatibleConfigException ex) {
                throw new RuntimeException("unsupported configuration: " + ex.getMessage(), ex);
            }

            model = changer.getConfigModel();

            try {
                // Protocol names the device reports but the running configuration did not define
                // are added directly to the model, without going through the changer. For example,
                // "custom-07" becomes BUILT_IN_CUSTOM and "http" becomes BUILT_IN_PREDEFINED. An
                // SnmpException is only logged, and the model is returned without those additions.
                List<String> protocolNames = HierarchyEngine.createProtocolList(messenger);
                for (String protocolName : protocolNames) {
                    if (!model.hasNbarProtocol(protocolName)) {
                        NbarProtocol.Type type = CUSTOM_NBAR_PROTOCOL_NAME_PATTERN.matcher(protocolName).matches()
                                ? NbarProtocol.Type.BUILT_IN_CUSTOM
                                : NbarProtocol.Type.BUILT_IN_PREDEFINED;
                        NbarProtocol protocol = new NbarProtocol(protocolName, type, null, null, Collections.emptyList(), Collections.emptyList());
                        model = model.addNbarProtocol(protocol);
                    }
                }
            } catch (SnmpException se) {
                LOGGER.warn("Unable to retrieve NBAR protocol list for device {}. Exception: {}: {}",
                        deviceSerial.getSerialString(), se.getClass().getName(), se.getMessage());
            }
        } catch (Exception e) {
            // The DeviceId is null when no DeviceInfo is stored. On failure the handler runs here
            // under "Load ConfigModel Failed" and then again in the finally under "Load
            // ConfigModel", each time with the same logger.
            DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
            DeviceId deviceId = deviceInfo != null
                    ?
                    new DeviceId(deviceSerial, deviceInfo.getSystemName())
                    : null;

            CliLoggerUtils.handleLoggingAndAlertingForCompoundCliLogger("Load ConfigModel Failed",
                    compoundCliLogger,
                    deviceId,
                    messenger.getConnectionInfo().getAddress(),
                    messenger.getConnectionInfo().getUsername(),
                    messenger.getConnectionInfo().getLaUsername(),
                    alertsManager);
            throw e;
        } finally {
            // Runs on success and on failure, so the collected CLI log is always handed to the
            // alert handling once under this label.
            DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
            DeviceId deviceId = deviceInfo != null
                                ?
                                new DeviceId(deviceSerial, deviceInfo.getSystemName())
                                : null;

            CliLoggerUtils.handleLoggingAndAlertingForCompoundCliLogger("Load ConfigModel",
                    compoundCliLogger,
                    deviceId,
                    messenger.getConnectionInfo().getAddress(),
                    messenger.getConnectionInfo().getUsername(),
                    messenger.getConnectionInfo().getLaUsername(),
                    alertsManager);
        }
        // On success this is the changer's model plus any protocols added afterwards. Exceptions
        // leave the method before reaching this point.
        return model;
    }

    /**
     * @param interfaceConfiguration may be null
     */
    public static ConfigModel loadConfigModel(
            final DeviceSerial deviceSerial,
            final DeviceMessenger messenger,
            final SdfConfigManager configManager,
            final AlertsManager alertsManager,
            final InterfaceConfiguration interfaceConfiguration,
            final boolean validate)
            throws java.text.ParseException, ConfigureException, SnmpException,
                    ConnectionUnavailableException {
        // Unlike the other device-backed overload, there is no productModelManager; interface data
        // comes from the optional interfaceConfiguration instead.
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (configManager == null) {
            throw new IllegalArgumentException("configManager is null");
        }
        if (alertsManager == null) {
            throw new IllegalArgumentException("alertsManager is null");
        }
        if (deviceSerial == null) {
            throw new IllegalArgumentException("deviceSerial is null");
        }

        ConfigModel model = new ConfigModel();

        // Stays null when validate is false, and then every interface name from the configuration
        // is accepted.
        Validator<String> interfaceNameValidator = null;
        if (validate) {
            EntityValidator entityValidator = new GenericEntityValidator();
            interfaceNameValidator = entityValidator.getInterfaceNameValidator();
        }

        if (interfaceConfiguration != null) {
            // Each interface from the layer-2 configuration is added before the running
            // configuration is parsed. Names that fail validation and names already in the model
            // are skipped, so the first entry with a given name wins.
            for (InterfaceInfoV3 node : interfaceConfiguration.getAllInterfaceInfoMap().values()) {
                String name = node.getInterfaceName();
                if (interfaceNameValidator != null && !interfaceNameValidator.validate(name)) {
                    continue;
                }
                // Integer division truncates, so a speed of 1,000,999 becomes 1000.
                long kbps = node.getSpeed() / 1000L;
                InterfaceType type = node.getInterfaceType();
                String description = null;
                Ipv4Address ipAddress = null;
                Ipv4Address ipAddressMask = null;
                String ipsecName = null;
                boolean preclassify = false;
                boolean noCef = false;
                boolean nhrpConfigured = false;
                boolean loopback = false;
                boolean maceEnabled = false;
                if (model.hasInterface(name)) {
                    LOGGER.error("Duplicate Interface  + " + name + " " + type);
                    continue;
                }
                // Only the name, speed and type-derived flags come from the layer-2 data:
                // subinterface for L2_VLAN and tunnel for TUNNEL. Description, addresses and the
                // other flags are fixed to null or false.
                model = model.addInterface(
                        new Interface(name, description, kbps, ipAddress, ipAddressMask, ipsecName,
                                isSubinterface(type), Objects.equals(type, InterfaceType.TUNNEL), false,
                                loopback, preclassify, noCef, maceEnabled, nhrpConfigured));
            }
        }

        CompoundCliLogger compoundCliLogger = CliLoggerUtils.createDefaultCompoundCliLogger();
        try {
            String showRunningConfigResponse =
                    getShowRunningConfigResponse(messenger, compoundCliLogger);

            RuleBasedValidator validator = null;
            if (validate) {
                EnumSet<RuleBasedValidator.Rule> rules =
                        EnumSet.allOf(RuleBasedValidator.Rule.class);
                // allow unknown elements
                rules.remove(RuleBasedValidator.Rule.PROHIBIT_ADDING_UNKNOWN_ELEMENTS);
                // allow input interface matches for non-existent interfaces
                rules.remove(
                        RuleBasedValidator.Rule
                                .PROHIBIT_ADDING_INPUT_INTERFACE_MATCH_FOR_NON_EXISTENT_INTERFACE);
                rules.remove(
                        RuleBasedValidator.Rule
                                .PROHIBIT_ADDING_NBAR_PROTOCOL_MATCH_FOR_UNDEFINED_OR_NON_EXISTENT_PROTOCOL);

                validator = new RuleBasedValidator(rules);
            }

            ConfigChanger changer =
                    new SimpleConfigChanger(
                            new ConfigChangeKit(
                                    new RuleBasedTransformer(), validator, validator, validator,
                                    null, null),
                            model);

            DeviceCapabilities capabilities = changer.getConfigModel().getDeviceCapabilities();

            if (capabilities == null) {
                // no capabilities known yet: start from defaults, refined by the lookups below
                capabilities = new DeviceCapabilities(true,
                        DeviceCapabilities.IpSlaConfigType.UNSUPPORTED, false, true, CiscoOsType.IOS);

            }
            // As in the other overload, any failure is only logged and the OS type keeps its
            // current value.
            try {
                capabilities = capabilities.setOsType(getOsType(messenger, compoundCliLogger));
            } catch (Exception e) {
                LOGGER.error("Error getting the type of OS: " + e.getMessage(), e);
            }
            try {
                // Parsing runs over the model that already holds the pre-loaded interfaces, and an
                // InvalidChangeException aborts the load through the outer catch.
                RunningConfig.parse(changer, showRunningConfigResponse, capabilities);
            } catch (InvalidChangeException ice) {
                throw new RuntimeException("unsupported configuration: " + ice.getMessage(), ice);
            }
            // Same switchport fill-in as the other overload: only interfaces with no mode or an
            // UNKNOWN mode are changed, and a null list skips the step.
            List<TempSwitchportConfig> switchports = retrieveSwitchportConfig(messenger, compoundCliLogger);
            if (switchports != null) {
                for (TempSwitchportConfig tempConfig : switchports) {
                    SwitchportConfig config = null;
                    try {
                        config = changer.getConfigModel().getSwitchportConfig(tempConfig.name);
                    } catch (NoSuchObjectException nsoe) {
                        LOGGER.error("No interface in config model with name: \"" +
                                tempConfig.name + "\" for switchport config");
                        continue;
                    }
                    if (config == null || config.getSwitchportMode() == SwitchportConfig.Mode.UNKNOWN) {
                        SwitchportConfig.Mode mode = null;
                        if (!tempConfig.switchportEnabled) {
                            mode = SwitchportConfig.Mode.LAYER3;
                        } else if (tempConfig.operMode != null &&
                                !tempConfig.operMode.contains("down")) {
                            mode = SwitchportConfig.Mode.getModeFromString(tempConfig.operMode);
                        } else if (tempConfig.adminMode != null) {
                            mode = SwitchportConfig.Mode.getModeFromString(tempConfig.adminMode);
                        } else {
                            mode = SwitchportConfig.Mode.UNKNOWN;
                        }
                        try {
                            if (config == null) {
                                config = new SwitchportConfig(mode);
                            } else {
                                config = config.setSwitchportMode(mode);
                            }
                            changer.performChange(new ChangeSwitchportConfigOp(tempConfig.name, config));
                        } catch (InvalidChangeException ice) {
                            throw new RuntimeException("unsupported configuration: " + ice.getMessage(), ice);
                        }
                    }
                }
            }

            // Collected from the parsed model, so only interfaces the running configuration marks
            // as NHRP-configured are queried for groups.
            List<String> nhrpInterfaces = new ArrayList<>();
            for (Interface inter : changer.getConfigModel().getInterfaces()) {
                if (inter.isNhrpConfigured()) {
                    nhrpInterfaces.add(inter.getName());
                }
            }

            try {
                // A ConfigureException or lost connection from the group lookup propagates to the
                // outer catch. Pairs already in the model are skipped, so the same interface and
                // group are never added twice.
                List<Pair<String, String>> nhrpGroups =
                        retrieveNhrpInterfaceGroups(messenger, compoundCliLogger, nhrpInterfaces);
                for (Pair<String, String> group : nhrpGroups) {
                    String interfaceName = group.getFirst();
                    String groupName = group.getSecond();
                    if (!changer.getConfigModel().hasNhrpInterfaceGroup(interfaceName, groupName)) {
                        changer.performChange(new AddNhrpInterfaceGroupOp(interfaceName, groupName));
                    }
                }
            } catch (InvalidChangeException ice) {
                throw new RuntimeException("unsupported configuration: " + ice.getMessage(), ice);
            }

            // From here on the steps match the other device-backed overload: port maps, IP SLA
            // config type, HQF support, writing back the capabilities, then the protocol list.
            DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
            try {
                NbarPortMapParser.getNbarPortMaps(changer, messenger, compoundCliLogger);
                // do not blow away any existing capability flags
                capabilities = capabilities.setShowIpNbarPortMap(true);
            } catch (UnsupportedOperationException ue) {
                capabilities = capabilities.setShowIpNbarPortMap(false);
                LOGGER.warn("{} does not support the NBAR port-map command", deviceSerial);
            } catch (IOException ie) {
                throw new ConfigureException(ie.getMessage(), ie);
            } catch (ParseException pe) {
                capabilities = capabilities.setShowIpNbarPortMap(false);
                LOGGER.error("error parsing NBAR port-map response from {}: {}", null == deviceInfo ? deviceSerial : deviceInfo.getAddress(), pe.getMessage());
            } catch (InvalidChangeException ice) {
                throw new RuntimeException("Unsupported configuration: " + ice.getMessage(), ice);
            }

            try {
                DeviceCapabilities.IpSlaConfigType ipSlaConfigType =
                        IpSlaConfigParser.getIpSlaConfig(changer, messenger, compoundCliLogger);
                capabilities = capabilities.setIpSlaConfigType(ipSlaConfigType);
            } catch (Exception ex) {
                throw new RuntimeException("Error in retrieving IpSlaConfigType", ex);
            }

            try {
                // The stored DeviceInfo's version is used when one exists. Otherwise the version
                // is read from sysDescr over SNMP, and a major of 15 or more skips the CLI check.
                OS osVersion = deviceInfo == null ? loadOsVersion(messenger.getTarget()) : deviceInfo.getIosVersion();
                boolean hqfSupported;
                if (osVersion != null && osVersion.getMajorNumber() >= 15) {
                    hqfSupported = true;
                } else {
                    String cmd = "show parser dump qospolicymapclass | include random-detect precedence-based";
                    ContextMessage message = MessageFactory.makeGenericGlobalRequestMessage(cmd);
                    messenger.sendMessage(message, compoundCliLogger);
                    hqfSupported = !message.getResponse().isEmpty();
                }
                capabilities = capabilities.setHqfSupported(hqfSupported);
            } catch (Exception ex) {
                LOGGER.error("Error retrieving HQF support", ex);
            }

            try {
                // Must happen before the model is read below, or the returned model would not hold
                // the capabilities gathered above.
                changer.setConfigModel(changer.getConfigModel().setDeviceCapabilities(capabilities));
            } catch (IncompatibleConfigException ex) {
                throw new RuntimeException("unsupported configuration: " + ex.getMessage(), ex);
            }

            model = changer.getConfigModel();

            try {
                // Protocols missing from the model are added directly as built-in entries, custom
                // or predefined by CUSTOM_NBAR_PROTOCOL_NAME_PATTERN. An SnmpException leaves the
                // model without them.
                List<String> protocolNames = HierarchyEngine.createProtocolList(messenger);
                for (String protocolName : protocolNames) {
                    if (!model.hasNbarProtocol(protocolName)) {
                        NbarProtocol.Type type = CUSTOM_NBAR_PROTOCOL_NAME_PATTERN.matcher(protocolName).matches()
                                ? NbarProtocol.Type.BUILT_IN_CUSTOM
                                : NbarProtocol.Type.BUILT_IN_PREDEFINED;
                        NbarProtocol protocol = new NbarProtocol(protocolName, type, null, null, Collections.emptyList(), Collections.emptyList());
                        model = model.addNbarProtocol(protocol);
                    }
                }
            } catch (SnmpException se) {
                LOGGER.warn("Unable to retrieve NBAR protocol list for {}. Exception: {}: {}",
                        deviceSerial.getSerialString(), se.getClass().getName(), se.getMessage());
            }
        } catch (Exception e) {
            // Alerts under "Load ConfigModel Failed" and rethrows. The finally below then runs as
            // well, so a failed load is reported under both labels.
            DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
            DeviceId deviceId = deviceInfo != null
                    ? new DeviceId(deviceSerial, deviceInfo.getSystemName())
                    : null;

            CliLoggerUtils.handleLoggingAndAlertingForCompoundCliLogger("Load ConfigModel Failed",
                    compoundCliLogger,
                    deviceId,
                    messenger.getConnectionInfo().getAddress(),
                    messenger.getConnectionInfo().getUsername(),
                    messenger.getConnectionInfo().getLaUsername(),
                    alertsManager);

            throw e;
        } finally {
            DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
            DeviceId deviceId = deviceInfo != null
                    ? new DeviceId(deviceSerial, deviceInfo.getSystemName())
                    : null;

            CliLoggerUtils.handleLoggingAndAlertingForCompoundCliLogger("Load ConfigModel",
                    compoundCliLogger,
                    deviceId,
                    messenger.getConnectionInfo().getAddress(),
                    messenger.getConnectionInfo().getUsername(),
                    messenger.getConnectionInfo().getLaUsername(),
                    alertsManager);
        }
        return model;
    }

    /**
     * Sends a help query for "show class-map type ?" and returns CiscoOsType.NX_OS if any listed
     * option starts with "queuing", otherwise CiscoOsType.IOS, which is also the result for a null
     * response. A lost connection is rethrown and other send failures are wrapped in
     * ConfigureException.
     */
    private static CiscoOsType getOsType(CliMessenger messenger, final CliLogger cliLogger) throws Exception {
        // the options listed for "class-map type ?" differ between OS flavors; NX-OS lists "queuing"

        String cmd = "show class-map type ?";
        ContextMessage query = MessageFactory.makeGenericGlobalRequestMessage(cmd);

        try {
            messenger.sendMessage(query, cliLogger);
        } catch (ConnectionUnavailableException cue) {
            // Rethrown unchanged so callers can tell a dropped session apart from other errors.
            throw cue;
        } catch (Exception e) {
            throw new ConfigureException("Error communicating with router.", e);
        }

        String response = query.getResponse();

        if (response != null) {
            // split into the listed options
            String[] words = response.split("\\r?\\n\\s+");
            for (String word : words) {
                if (word.startsWith("queuing")) {
                    return CiscoOsType.NX_OS;
                }
            }
        }
        return CiscoOsType.IOS;
    }

    /**
     * Builds a model from a saved running configuration with no device contact. Capabilities are
     * passed as null, no switchport, NHRP, port-map or protocol steps run, and no CLI log or alert
     * is produced. An InvalidChangeException becomes a RuntimeException.
     */
    public static ConfigModel loadConfigModel(File runningConfigFile, boolean validate)
            throws IOException {
        if (runningConfigFile == null) {
            throw new IllegalArgumentException("runningConfigFile is null");
        }

        String runningConfig = RunningConfigFileLoader.loadFile(runningConfigFile);
        ConfigModel model = new ConfigModel();

        RuleBasedValidator validator = null;
        if (validate) {
            // Same rule set as the device-backed loaders: everything except unknown elements,
            // input-interface matches for non-existent interfaces and NBAR protocol matches for
            // undefined protocols.
            EnumSet<RuleBasedValidator.Rule> rules = EnumSet.allOf(RuleBasedValidator.Rule.class);
            // allow unknown elements
            rules.remove(RuleBasedValidator.Rule.PROHIBIT_ADDING_UNKNOWN_ELEMENTS);
            // allow input interface matches for non-existent interfaces
            rules.remove(
                    RuleBasedValidator.Rule
                            .PROHIBIT_ADDING_INPUT_INTERFACE_MATCH_FOR_NON_EXISTENT_INTERFACE);
            rules.remove(
                    RuleBasedValidator.Rule
                            .PROHIBIT_ADDING_NBAR_PROTOCOL_MATCH_FOR_UNDEFINED_OR_NON_EXISTENT_PROTOCOL);

            validator = new RuleBasedValidator(rules);
        }

        ConfigChanger changer =
                new SimpleConfigChanger(
                        new ConfigChangeKit(
                                new RuleBasedTransformer(), validator, validator, validator, null,
                                null),
                        model);

        try {
            RunningConfig.parse(changer, runningConfig, null);
        } catch (InvalidChangeException ice) {
            throw new RuntimeException("unsupported configuration: " + ice.getMessage(), ice);
        }

        model = changer.getConfigModel();
        return model;
    }

    /**
     * Checks its own arguments and delegates to the productModelManager overload with validate
     * false, so the changer runs with null validators and applies every parsed change unchecked.
     */
    public static ConfigModel loadUnvalidatedConfigModel(
            final DeviceSerial deviceSerial,
            final DeviceMessenger messenger,
            final SdfConfigManager configManager,
            final AlertsManager alertsManager,
            final ProductModelManager productModelManager)
            throws java.text.ParseException, ConfigureException, SnmpException,
                    ConnectionUnavailableException {
        if (configManager == null) {
            throw new IllegalArgumentException("configManager is null");
        }
        if (alertsManager == null) {
            throw new IllegalArgumentException("alertsManager is null");
        }
        if (deviceSerial == null) {
            throw new IllegalArgumentException("deviceSerial is null");
        }
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }

        return loadConfigModel(
                deviceSerial,
                messenger,
                configManager,
                alertsManager,
                productModelManager,
                false);
    }

    /**
     * Only L2_VLAN interfaces are treated as subinterfaces. Every other type, null included, gives
     * false.
     */
    private static boolean isSubinterface(final InterfaceType interfaceType) {
        return InterfaceType.L2_VLAN.equals(interfaceType);
    }

    /**
     * Runs one "show ip nhrp <name> detail | include Group:" per interface, in list order. A
     * response containing '%' or an empty one skips that interface. Each line must match "Group:
     * <name>". The first line that does not match stops the whole lookup and returns the pairs
     * found so far, skipping the remaining interfaces. A send failure other than a lost connection
     * becomes a ConfigureException.
     */
    private static List<Pair<String, String>> retrieveNhrpInterfaceGroups(
            final CliMessenger messenger, final CliLogger cliLogger, final List<String> interfaceNames)
            throws ConfigureException, ConnectionUnavailableException {
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (interfaceNames == null) {
            throw new IllegalArgumentException("interfaceNames is null");
        }

        // One matcher is compiled per call and reused through reset(). Lines are trimmed first,
        // and the group name must be a single non-space token, so "Group: hub1" gives "hub1" while
        // "Group: hub 1" fails.
        Matcher groupMatcher = Pattern.compile("^\\s*Group\\:\\s+(\\S+)$").matcher("");
        List<Pair<String, String>> results = new ArrayList<>();
        for (String interfaceName : interfaceNames) {
            String command = String.format("show ip nhrp %s detail | include Group:", interfaceName);
            ContextMessage message = MessageFactory.makeGenericGlobalRequestMessage(command);
            try {
                messenger.sendMessage(message, cliLogger);
            } catch (ConnectionUnavailableException cue) {
                throw cue;
            } catch (Exception ex) {
                throw new ConfigureException("unable to communicate with device", ex);
            }

            if (message.getResponse().contains("%")) {
                continue;
            }
            if (message.getResponse().isEmpty()) {
                continue;
            }

            // "\n+" merges runs of blank lines, and trim() removes any trailing '\r'. For example,
            // "  Group: hub1" on interface Tunnel0 gives the pair (Tunnel0, hub1).
            String[] lines = message.getResponse().split("\n+");
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                if (!groupMatcher.reset(line).matches()) {
                    LOGGER.warn("show ip nhrp: line did not start with " + "\"Group\": " + line);
                    return results;
                }
                results.add(new ImmutablePair<>(interfaceName, groupMatcher.group(1)));
            }
        }
        return results;
    }

    /**
     * Reads a filtered switchport summary and parses it as fixed four-line records: name,
     * switchport state, administrative mode, operational mode. Any line out of that order discards
     * everything and returns null, as does a '%' or empty response. A lost connection is rethrown,
     * and other send failures become ConfigureException.
     */
    private static List<TempSwitchportConfig> retrieveSwitchportConfig(
            final CliMessenger messenger, final CliLogger cliLogger)
            throws ConfigureException, ConnectionUnavailableException {
        String cmd =
                "show interface switchport "
                        + " | include (Name)|(Switchport)|(Administrative Mode)|(Operational Mode)";
        ContextMessage message = MessageFactory.makeGenericGlobalRequestMessage(cmd);

        try {
            messenger.sendMessage(message, cliLogger);
        } catch (ConnectionUnavailableException cue) {
            throw cue;
        } catch (Exception ex) {
            throw new ConfigureException("unable to communicate with device", ex);
        }

        // Any '%' in the output is taken as a rejected command, and the caller then skips the
        // switchport step.
        if (message.getResponse().contains("%")) {
            return null;
        }
        if (message.getResponse().isEmpty()) {
            return null;
        }

        String[] lines = message.getResponse().split("\n+");
        Matcher nameMatcher = Pattern.compile("Name\\:\\s+(\\S+)").matcher("");
        Matcher switchMatcher = Pattern.compile("Switchport\\:\\s+(\\S+)").matcher("");
        Matcher modeMatcher = Pattern.compile("Administrative Mode\\:\\s+(.*)").matcher("");
        Matcher operMatcher = Pattern.compile("Operational Mode\\:\\s+(.*)").matcher("");
        List<TempSwitchportConfig> interfaces = new ArrayList<>();
        TempSwitchportConfig config = null;
        // each entry in the command is on these lines:
        //   Name: Fa0/19
        //   Switchport: Enabled
        //   Administrative Mode: trunk
        //   Operational Mode: trunk
        // The "Operational Mode" may also be "down"
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            // The line index alone picks the expected field, so output with one line missing
            // shifts every later record. For example, with two complete records, index 5 is the
            // second record's Switchport line.
            switch (i % 4) {
                case 0:
                    if (!nameMatcher.reset(line).matches()) {
                        LOGGER.warn("line did not start with \"Name\": " + line);
                        return null;
                    }
                    config = new TempSwitchportConfig();
                    String name = nameMatcher.group(1);
                    // Expands the short prefix to the full interface name so it can be looked up
                    // in the model. For example, "Gi1/0/1" becomes "GigabitEthernet1/0/1" and
                    // "Te1/1" becomes "TenGigabitEthernet1/1". Other prefixes are kept as written.
                    if (name.startsWith("Fa")) {
                        name = name.replace("Fa", "FastEthernet");
                    } else if (name.startsWith("Gi")) {
                        name = name.replace("Gi", "GigabitEthernet");
                    } else if (name.startsWith("Po")) {
                        name = name.replace("Po", "Port-channel");
                    } else if (name.startsWith("Te")) {
                        name = name.replace("Te", "TenGigabitEthernet");
                    }
                    config.name = name;
                    break;

                case 1:
                    if (!switchMatcher.reset(line).matches()) {
                        LOGGER.warn("line did not start with \"Switchport\": " + line);
                        return null;
                    }
                    // Only the exact word "Enabled" counts; anything else leaves the switchport
                    // disabled, which the caller maps to LAYER3.
                    config.switchportEnabled = switchMatcher.group(1).equals("Enabled");
                    break;

                case 2:
                    if (!modeMatcher.reset(line).matches()) {
                        LOGGER.warn("line did not mstart with \"Administrative Mode\": " + line);
                        return null;
                    }
                    config.adminMode = modeMatcher.group(1);
                    // The entry is added at its administrative line, and the operational mode is
                    // set on the same object one line later. An entry cut off after its
                    // administrative line is still returned, with operMode null.
                    interfaces.add(config);
                    break;

                case 3:
                    if (!operMatcher.reset(line).matches()) {
                        LOGGER.warn("line did not mstart with \"Operational Mode\": " + line);
                        return null;
                    }
                    config.operMode = operMatcher.group(1);
                    break;

                default:
                    break;
            }
        }
        return interfaces;
    }

    // used for "show interface switchport | include (Name)|(Switchport)|(Administrative Mode)|(Operational Mode)"
    private static class TempSwitchportConfig {
        /**
         * Full interface name after prefix expansion, used to look up the interface in the config
         * model.
         */
        public String name;
        /**
         * True only when the Switchport line read "Enabled".
         */
        public boolean switchportEnabled;
        /**
         * Text after "Administrative Mode:", used when the operational mode is missing or contains
         * "down".
         */
        public String adminMode;
        /**
         * Text after "Operational Mode:". It may contain "down" and is null when the output ended
         * before this line.
         */
        public String operMode;
    }
}
