/*
 * Runs setup checks against one device over CLI and SNMP and stores each outcome in a status field
 * that later getters and tests return. The two CLI connection tests each build a
 * ConnectionSetupEngine with their own logger. They record whether the connection, login and
 * enable steps worked, and set the engine status to CONNECTION_ERROR on failure. The login and
 * enable getters only report what those tests last stored. Most capability tests send a show
 * command, or its help context, through the monitor CLI engine and judge the response text; the
 * others walk an SNMP OID and check whether the returned OID is still under the queried prefix.
 * All capability CLI messages share one CompoundCliLogger, which resetTestEngineStatus clears
 * while setting the status to OK, and testHqfSupported reuses the OS version stored by
 * testOSSupported.
 */
package com.melritix.lanet.server.core.setup;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLoggerUtils;
import com.melritix.lanet.commons.core.cli.deviceconn.CompoundCliLogger;
import com.melritix.lanet.commons.core.cli.managed.ContextMessage;
import com.melritix.lanet.commons.core.cli.managed.Message;
import com.melritix.lanet.commons.core.cli.managed.MessageFactory;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.setup.EngineStatus;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.tests.TestEngine;
import com.melritix.lanet.commons.device.vendor.Vendor;
import com.melritix.lanet.commons.device.vendor.os.OS;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.domain.IpSlaCommandType;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.server.core.discoverymanager.ConnectionSetupEngine;
import com.melritix.lanet.server.core.qos.nbar2.Nbar2ProtocolsRetriever;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.core.snmp.SnmpVar;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;
import com.melritix.lanet.server.core.snmp.queries.DeviceIpMacAddressSnmpQueries;
import com.melritix.lanet.server.core.vendorfactory.VendorInfoFactory;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One instance holds the results for one device serial; each test method overwrites its own field,
 * so results reflect the latest call of each test rather than one snapshot.
 */
public class TestEngineImpl implements TestEngine {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Matched literally, double space included, against the help output of "show ip sla"; when
     * found, testIPSLA queries the "show ip sla monitor app" form instead of "show ip sla app".
     */
    private static final String IPSLA_MONITOR_COMMAND = "monitor  Service Level Agreement (SLA) Monitor";

    //used for the snmp test to determine SNMP authentication
    private static final List<Oid> TEST_OIDS = CollectionUtils.toImmutableList(new Oid[]{
            SnmpValues.sysName.getOid().append(0),
            SnmpValues.sysDescr.getOid().append(0)
    });

    /**
     * Not final: it may be null at construction, and the first CLI connection test then fills it
     * from the serial number reported by vendorInfoFactory and keeps it.
     */
    private DeviceSerial deviceSerial;

    private final SnmpEngine snmpEngine;
    /**
     * The monitor engine is not null-checked in the constructor; every capability test that sends
     * CLI commands checks it for null first and then logs instead of probing.
     */
    private final CliEngine cliMonitorCliEngine;
    /**
     * The configure engine is used only by testCliConfigureConnection and closeCliConnections.
     */
    private final CliEngine cliConfigureCliEngine;
    private final VendorInfoFactory vendorInfoFactory;
    private final ServerSettings serverSettings;
    private final SdfConfigManager configManager;
    private final AlertsManager alertsManager;

    // ** SETUP STATUS **
    private boolean osSupported = false;
    /**
     * Set by testOSSupported and null until then; testHqfSupported reads it, so running the OS
     * test first lets major version 15 or above skip the HQF CLI probe.
     */
    private OS osVersion;
    /**
     * Kept in step with capableIpSla by testIPSLA: MONITOR or NORMAL only when capableIpSla is
     * true, UNSUPPORTED otherwise.
     */
    protected IpSlaCommandType ipSlaType = IpSlaCommandType.UNSUPPORTED;
    protected boolean modelSupported = false;

    /**
     * The six CLI validity flags start true, so the login and enable getters report success until
     * a connection test records a failure.
     */
    protected boolean validCliMonitorConnection = true;
    protected boolean validCliConfigureConnection = true;
    protected boolean validCliMonitorLogin = true;
    protected boolean validCliConfigureLogin = true;
    protected boolean validCliMonitorEnablePass = true;
    protected boolean validCliConfigureEnablePass = true;
    protected boolean level15User = false;
    protected boolean validHostname = false;
    protected boolean enabledSNMP = false;
    protected boolean validSNMPAccess = false;

    protected boolean capableNetFlowMib = false;
    protected boolean capableNetFlowExport = false;
    protected boolean capableFlexibleNetFlow = false;
    protected boolean capableUnifiedPerfmon = false;
    protected boolean capablePerfmon = false;
    protected boolean capableAvc = false;
    protected boolean capableMlsNetflow = false;
    protected boolean capableMediatrace = false;
    protected boolean enabledCEF = false;
    protected boolean capableNBAR = false;
    protected boolean capableNBAR2 = false;
    protected boolean capableIpSla = false;
    protected boolean extendedTraceRoute = false;
    protected boolean supEngineSupported = false;
    protected boolean hqfSupported = false;
    protected boolean arpTableSupported = false;
    protected boolean macTableSupported = false;

    /**
     * Changes only in two places: resetTestEngineStatus sets OK, and a failed CLI connection test
     * sets CONNECTION_ERROR, which stays until the next reset.
     */
    private EngineStatus engineStatus = EngineStatus.NOT_INITIALIZED;
    private final CompoundCliLogger compoundCliLogger;

    public TestEngineImpl(DeviceSerial deviceSerial,
                          SnmpEngine snmpEngine,
                          CliEngine cliMonitorCliEngine,
                          CliEngine cliConfigureCliEngine,
                          VendorInfoFactory vendorInfoFactory,
                          ServerSettings serverSettings,
                          SdfConfigManager configManager,
                          AlertsManager alertsManager) {

        // Only these four collaborators are validated; deviceSerial, both CLI engines and
        // serverSettings may arrive null, and a null serial is resolved later.
        ValidationUtils.checkNull(snmpEngine);
        ValidationUtils.checkNull(vendorInfoFactory);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(alertsManager);

        this.deviceSerial = deviceSerial;
        this.snmpEngine = snmpEngine;
        this.cliMonitorCliEngine = cliMonitorCliEngine;
        this.cliConfigureCliEngine = cliConfigureCliEngine;
        this.vendorInfoFactory = vendorInfoFactory;
        this.serverSettings = serverSettings;
        this.configManager = configManager;
        this.alertsManager = alertsManager;

        // Created once and shared by the capability tests, so it gathers their CLI exchanges until
        // resetTestEngineStatus clears it.
        this.compoundCliLogger = CliLoggerUtils.createDefaultCompoundCliLogger();
    }

    public boolean isOsSupported() {
        return osSupported;
    }

    /**
     * Meant to run before a round of tests: it clears a previous CONNECTION_ERROR and empties the
     * shared CLI logger.
     */
    public void resetTestEngineStatus() {
        engineStatus = EngineStatus.OK;
        compoundCliLogger.reset();
    }

    /**
     * Each engine is closed only if present, since either may have been passed as null.
     */
    public void closeCliConnections() {
        if (cliMonitorCliEngine != null) {
            cliMonitorCliEngine.closeCliMessenger();
        }
        if (cliConfigureCliEngine != null) {
            cliConfigureCliEngine.closeCliMessenger();
        }
    }

    public EngineStatus getTestEngineStatus() {
        return engineStatus;
    }

    //***********************
    // ** Login Test
    //***********************
    @Override
    public boolean testCliMonitorConnection() {
        // Resolves the serial lazily so ConnectionSetupEngine always gets one; the resolved value
        // is stored, so later tests reuse it instead of asking vendorInfoFactory again.
        if (deviceSerial == null) {
            String serialString = vendorInfoFactory.getSerialNumber();
            deviceSerial = new DeviceSerial(serialString);
        }
        ConnectionSetupEngine setup = new ConnectionSetupEngine(deviceSerial, cliMonitorCliEngine.getCliConnectInfo(), serverSettings);
        // A fresh logger is used here rather than the shared one, so the finally block can log and
        // alert on just this login attempt.
        CompoundCliLogger compoundLogger = CliLoggerUtils.createDefaultCompoundCliLogger();
        try {
            // On success all three flags become true. On failure each is copied from the setup
            // engine, so a caller can tell which step broke: a reachable device with a wrong
            // password gives connection true and login false.
            if (setup.testLogin(compoundLogger)) {
                this.validCliMonitorConnection = true;
                this.validCliMonitorEnablePass = true;
                this.validCliMonitorLogin = true;
            } else {
                this.validCliMonitorConnection = setup.isConnectionEstablished();
                this.validCliMonitorEnablePass = setup.isEnableMode();
                this.validCliMonitorLogin = setup.isValidLogin();
                engineStatus = EngineStatus.CONNECTION_ERROR;
            }
        } finally {
            // Runs even if testLogin throws, so the attempt is always logged; when configManager
            // has no device info for the serial, logging and alerting get a null device id.
            DeviceId deviceId = null;
            if (configManager.getDeviceInfo(deviceSerial) != null) {
                deviceId = CliLoggerUtils.getDeviceId(deviceSerial, configManager, cliMonitorCliEngine.getCliConnectInfo());
            }

            CliLoggerUtils.handleLoggingAndAlertingForCompoundCliLogger("Test CLI Connection",
                    compoundLogger,
                    deviceId,
                    cliMonitorCliEngine.getCliConnectInfo().getAddress(),
                    cliMonitorCliEngine.getCliConnectInfo().getUsername(),
                    cliMonitorCliEngine.getCliConnectInfo().getLaUsername(),
                    alertsManager);
        }

        // Only the connection flag is returned; login and enable-mode results are read afterwards
        // through testCliMonitorLogin and testCliMonitorEnablePass.
        return this.validCliMonitorConnection;
    }

    @Override
    public boolean testCliConfigureConnection() {
        // Same flow as testCliMonitorConnection, but it uses the configure engine's connect info
        // and updates the configure flags.
        if (deviceSerial == null) {
            String serialString = vendorInfoFactory.getSerialNumber();
            deviceSerial = new DeviceSerial(serialString);
        }
        ConnectionSetupEngine setup = new ConnectionSetupEngine(deviceSerial, cliConfigureCliEngine.getCliConnectInfo(), serverSettings);
        CompoundCliLogger compoundLogger = CliLoggerUtils.createDefaultCompoundCliLogger();
        try {
            if (setup.testLogin(compoundLogger)) {
                this.validCliConfigureConnection = true;
                this.validCliConfigureEnablePass = true;
                this.validCliConfigureLogin = true;
            } else {
                this.validCliConfigureConnection = setup.isConnectionEstablished();
                this.validCliConfigureEnablePass = setup.isEnableMode();
                this.validCliConfigureLogin = setup.isValidLogin();
                engineStatus = EngineStatus.CONNECTION_ERROR;
            }
        } finally {
            DeviceId deviceId = null;
            if (configManager.getDeviceInfo(deviceSerial) != null) {
                deviceId = CliLoggerUtils.getDeviceId(deviceSerial, configManager, cliConfigureCliEngine.getCliConnectInfo());
            }

            CliLoggerUtils.handleLoggingAndAlertingForCompoundCliLogger("Test CLI Connection",
                    compoundLogger,
                    deviceId,
                    cliConfigureCliEngine.getCliConnectInfo().getAddress(),
                    cliConfigureCliEngine.getCliConnectInfo().getUsername(),
                    cliConfigureCliEngine.getCliConnectInfo().getLaUsername(),
                    alertsManager);
        }

        return this.validCliConfigureConnection;
    }

    @Override
    public boolean testCliMonitorLogin() {
        // Performs no check: returns the flag left by the last testCliMonitorConnection, or true
        // if that test never ran; the three getters below work the same way.
        return this.validCliMonitorLogin;
    }

    @Override
    public boolean testCliConfigureLogin() {
        return this.validCliConfigureLogin;
    }

    @Override
    public boolean testCliMonitorEnablePass() {
        return this.validCliMonitorEnablePass;
    }

    @Override
    public boolean testCliConfigureEnablePass() {
        return this.validCliConfigureEnablePass;
    }

    //*********************************
    // ** SNMP Test
    //*********************************

    @Override
    public boolean testSNMPAccess() {
        // The settings probe runs only when SNMP is enabled; otherwise validSNMPAccess keeps its
        // previous value, which is false if never set.
        if (snmpEngine.testEnabledSNMP()) {
            this.validSNMPAccess = testSnmpSettings();
        }
        return this.validSNMPAccess;
    }

    @Override
    public boolean testEnabledSNMP() {
        if (snmpEngine != null) {
            this.enabledSNMP = snmpEngine.testEnabledSNMP();
        }
        return this.enabledSNMP;
    }

    private boolean testSnmpSettings() {
        // Requests sysName.0 and sysDescr.0 together and reads the bindings by index 0 and 1,
        // matching the order in TEST_OIDS.
        SnmpTarget snmpTarget = snmpEngine.setupSNMP();

        try {
            snmpTarget.setOids(TEST_OIDS);

            List<SnmpVarBind> varBinds = snmpTarget.getVarBinds();

            String systemName = varBinds.get(0).getVariableString();
            String systemDescription = varBinds.get(1).getVariableString();

            // if we got a system name and system description via get, then the snmp configuration is valid
            return (systemName != null && systemDescription != null);
        } catch (SnmpException ex) {
            // An SNMP failure is logged with the SNMP version and destination and reported as
            // false instead of propagating.
            LOGGER.warn("SNMP {} test failed to {}", snmpTarget.getConnectionInfo().getSnmpVersion().name(),
                    snmpTarget.getDestinationAddress(), ex);
            return false;
        }
    }

    @Override
    public boolean testOSSupported() {
        // Cleared first so a true from an earlier call cannot survive when the device type falls
        // outside the switch cases.
        this.osSupported = false;

        osVersion = vendorInfoFactory.getOS();
        VendorProduct vendorProduct = vendorInfoFactory.getVendorProduct();

        // Worked cases: a switch passes only on exactly 12.1; a router passes on any 15.x, or on
        // 12.x with minor 3 or more, so 12.4 passes and 12.2 fails. Any other device type, or a
        // null OS version, fails.
        switch (vendorProduct.getDeviceType()) {
            case SWITCH:
                if (osVersion != null && osVersion.getMajorNumber() == 12 && osVersion.getMinorNumber() == 1) {
                    this.osSupported = true;
                }
                break;
            case ROUTER:
                if (osVersion != null && ((osVersion.getMajorNumber() == 15)
                        || ((osVersion.getMajorNumber() == 12) && (osVersion.getMinorNumber() >= 3)))) {
                    this.osSupported = true;
                }
                break;
            default:
                this.osSupported = false;
                break;
        }

        if (!this.osSupported) {
            // The debug details are logged only for unsupported systems; the lambdas delay
            // building the strings until debug logging is on.
            LOGGER.debug(() -> "system os = " + vendorProduct.getVendor() + " : " + String.valueOf(osVersion));
            if (osVersion != null) {
                LOGGER.debug(() -> "os major = " + osVersion.getMajorNumber() + " : os minor = " + osVersion.getMinorNumber());
            }
        }

        return this.osSupported;
    }

    @Override
    public boolean testModelSupported() {
        VendorProduct vendorProduct = vendorInfoFactory.getVendorProduct();

        // A model counts as supported when a product is reported and its vendor is anything other
        // than Vendor.UNKNOWN.
        this.modelSupported = vendorProduct != null && !vendorProduct.getVendor().equals(Vendor.UNKNOWN);
        return modelSupported;
    }

    public boolean isModelSupported() {
        return this.modelSupported;
    }

    //******************************
    // ** CLI Tests **
    //******************************

    public boolean testEnabledCEF() {
        String testName = "CEF";
        if (cliMonitorCliEngine != null) {
            // Reset before probing so an incomplete reply or an exception yields false; without a
            // CLI engine the field is not reset and keeps its earlier value.
            enabledCEF = false;
            try {
                ContextMessage message = MessageFactory.makeGenericGlobalRequestMessage("show ip cef");
                cliMonitorCliEngine.getDeviceMessenger().sendMessage(message, compoundCliLogger);
                if (message.getStatus() == Message.MessageStatus.COMPLETED) {
                    // CEF counts as enabled when the lower-cased "show ip cef" output contains
                    // "prefix"; any other completed reply is logged with its text.
                    this.enabledCEF = message.getResponse().toLowerCase().contains("prefix");
                    if (!this.enabledCEF) {
                        LOGGER.info("CEF was determined to be disabled based on this response \"{}\".", message.getResponse());
                    }
                }
            } catch (Exception e) {
                logUnexpectedTestError(testName, cliMonitorCliEngine.getCliConnectInfo().getAddress(), e);
            }
        } else {
            logCliEngineUnavailableForTest(testName, snmpEngine.getIpAddress());
        }
        return this.enabledCEF;
    }

    @Override
    public boolean testCapableNBAR() {
        String testName = "NBAR";
        if (snmpEngine != null) {
            SnmpTarget snmpTarget = snmpEngine.setupSNMP();

            // A get-next on this OID returns the first object after it; if the returned OID still
            // starts with the prefix, the subtree holds data and NBAR counts as capable, while an
            // OID beyond the subtree gives false.
            Oid cnpdMIBObjects = new Oid(new Integer[]{1, 3, 6, 1, 4, 1, 9, 9, 244, 1});
            snmpTarget.setOid(cnpdMIBObjects);

            try {
                SnmpVarBind binding = snmpTarget.getNextVarBind();
                Oid returnedOID = binding.getOid();
                this.capableNBAR = returnedOID.startsWith(cnpdMIBObjects);
            } catch (SnmpException e) {
                logUnexpectedTestError(testName, snmpTarget.getDestinationAddress(), e);
                this.capableNBAR = false;
            }
        } else {
            this.capableNBAR = false;
        }
        return this.capableNBAR;
    }

    @Override
    public boolean testNetflowExportAvailable() {
        if (cliMonitorCliEngine != null) {
            capableNetFlowExport = false;
            try {
                // Asks for the command's help context; a reply containing "%" is taken as the
                // device rejecting the command, and anything else as support.
                ContextMessage message = MessageFactory.makeGenericGlobalCommandHelpContextMessage("show ip flow export");
                cliMonitorCliEngine.getDeviceMessenger().sendMessage(message, compoundCliLogger);
                if (message.getStatus() == Message.MessageStatus.COMPLETED) {
                    // Only a COMPLETED message is judged; any other status leaves the field at
                    // false, the value set just before sending.
                    this.capableNetFlowExport = !message.getResponse().contains("%");
                }
            } catch (Exception e) {
                LOGGER.error("Unexpected problem with connection when testing for NetFlow collector support", e);
            }
        } else {
            LOGGER.warn("CLI engine not available when testing for NetFlow collector support.");
        }
        return capableNetFlowExport;
    }

    @Override
    public boolean testMlsNetflowCapable() {
        String testName = "MLS NetFlow";
        if (cliMonitorCliEngine != null) {
            capableMlsNetflow = false;
            try {
                ContextMessage message = MessageFactory.makeGenericGlobalCommandHelpContextMessage("show mls netflow");
                cliMonitorCliEngine.getDeviceMessenger().sendMessage(message, compoundCliLogger);
                if (message.getStatus() == Message.MessageStatus.COMPLETED) {
                    this.capableMlsNetflow = !message.getResponse().contains("%");
                }
            } catch (Exception e) {
                logUnexpectedTestError(testName, cliMonitorCliEngine.getCliConnectInfo().getAddress(), e);
            }
        } else {
            logCliEngineUnavailableForTest(testName, snmpEngine.getIpAddress());
        }
        return this.capableMlsNetflow;
    }

    @Override
    public boolean testFlexibleNetflowCapable() {
        String testName = "flexible NetFlow";
        if (cliMonitorCliEngine != null) {
            this.capableFlexibleNetFlow = false;
            try {
                ContextMessage message = MessageFactory.makeGenericGlobalCommandHelpContextMessage("show flow");
                cliMonitorCliEngine.getDeviceMessenger().sendMessage(message, compoundCliLogger);
                if (message.getStatus() == Message.MessageStatus.COMPLETED) {
                    // Unlike the neighbouring tests, this one needs the help output of "show flow"
                    // to contain "monitor", rather than only the absence of "%".
                    this.capableFlexibleNetFlow = message.getResponse().contains("monitor");
                }
            } catch (Exception e) {
                logUnexpectedTestError(testName, cliMonitorCliEngine.getCliConnectInfo().getAddress(), e);
            }
        } else {
            logCliEngineUnavailableForTest(testName, snmpEngine.getIpAddress());
        }
        return this.capableFlexibleNetFlow;
    }

    @Override
    public boolean testPerfmonCapable() {
        String testName = "Medianet performance monitoring";
        if (cliMonitorCliEngine != null) {
            this.capablePerfmon = false;
            try {
                ContextMessage message = MessageFactory.makeGenericGlobalCommandHelpContextMessage("show performance monitor");
                cliMonitorCliEngine.getDeviceMessenger().sendMessage(message, compoundCliLogger);
                if (message.getStatus() == Message.MessageStatus.COMPLETED) {
                    this.capablePerfmon = !message.getResponse().contains("%");
                }
            } catch (Exception e) {
                logUnexpectedTestError(testName, cliMonitorCliEngine.getCliConnectInfo().getAddress(), e);
            }
        } else {
            logCliEngineUnavailableForTest(testName, snmpEngine.getIpAddress());
        }
        return this.capablePerfmon;
    }

    @Override
    public boolean testAvcCapable() {
        String testName = "AVC";
        if (cliMonitorCliEngine != null) {
            this.capableAvc = false;
            try {
                ContextMessage message = MessageFactory.makeGenericGlobalCommandHelpContextMessage("show mace");
                cliMonitorCliEngine.getDeviceMessenger().sendMessage(message, compoundCliLogger);
                if (message.getStatus() == Message.MessageStatus.COMPLETED) {
                    this.capableAvc = !message.getResponse().contains("%");
                }
            } catch (Exception e) {
                logUnexpectedTestError(testName, cliMonitorCliEngine.getCliConnectInfo().getAddress(), e);
            }
        } else {
            logCliEngineUnavailableForTest(testName, snmpEngine.getIpAddress());
        }
        return this.capableAvc;
    }

    @Override
    public boolean testMediatraceCapable() {
        String testName = "Mediatrace";
        if (cliMonitorCliEngine != null) {
            this.capableMediatrace = false;
            try {
                ContextMessage message = MessageFactory.makeGenericGlobalCommandHelpContextMessage("show mediatrace");
                cliMonitorCliEngine.getDeviceMessenger().sendMessage(message, compoundCliLogger);
                if (message.getStatus() == Message.MessageStatus.COMPLETED) {
                    this.capableMediatrace = !message.getResponse().contains("%");
                }
            } catch (Exception e) {
                logUnexpectedTestError(testName, cliMonitorCliEngine.getCliConnectInfo().getAddress(), e);
            }

        } else {
            logCliEngineUnavailableForTest(testName, snmpEngine.getIpAddress());
        }

        return this.capableMediatrace;
    }

    @Override
    public boolean testHqfSupported() {
        String testName = "HQF";
        if (cliMonitorCliEngine != null) {
            // If testOSSupported stored a major version of 15 or above, HQF is accepted without
            // asking the device. For example, 15.2 returns true at once, while 12.4 or an unknown
            // version goes on to the CLI probe.
            if (this.osVersion != null && this.osVersion.getMajorNumber() >= 15) {
                this.hqfSupported = true;
                return true;
            } else {
                try {
                    ContextMessage message = MessageFactory.makeGenericGlobalRequestMessage("show parser dump qospolicymapclass | include random-detect precedence-based");
                    cliMonitorCliEngine.getDeviceMessenger().sendMessage(message, compoundCliLogger);
                    // The command filters the parser dump down to lines with the random-detect
                    // precedence-based entry, so any non-empty output counts as HQF support.
                    this.hqfSupported = !message.getResponse().isEmpty();
                } catch (Exception e) {
                    logUnexpectedTestError(testName, cliMonitorCliEngine.getCliConnectInfo().getAddress(), e);
                    this.hqfSupported = false;
                }

            }
        } else {
            logCliEngineUnavailableForTest(testName, snmpEngine.getIpAddress());
        }

        return this.hqfSupported;
    }

    @Override
    public boolean testIPSLA() {
        String testName = "IP SLA";

        // Both results are reset before the probe so that every path that finds no full support
        // returns false with UNSUPPORTED.
        capableIpSla = false;
        ipSlaType = IpSlaCommandType.UNSUPPORTED;

        // Needs the monitor CLI engine and SNMP enabled; the SNMP check is done live through the
        // engine rather than through the stored enabledSNMP field.
        if (cliMonitorCliEngine != null && snmpEngine != null && snmpEngine.testEnabledSNMP()) {
            try {
                String response;

                ContextMessage basicIpSlaMessage = MessageFactory.makeGenericGlobalCommandHelpContextMessage("show ip sla");
                cliMonitorCliEngine.getDeviceMessenger().sendMessage(basicIpSlaMessage, compoundCliLogger);
                response = basicIpSlaMessage.getResponse();

                // The help output must be non-empty and free of "%". The presence of the monitor
                // text then picks which command family is queried for the supported operation
                // types.
                if (response != null && !"".equals(response) && !response.contains("%")) {
                    if (response.contains(IPSLA_MONITOR_COMMAND)) {
                        ContextMessage monitorMessage = MessageFactory.makeGenericGlobalRequestMessage("show ip sla monitor app");
                        cliMonitorCliEngine.getDeviceMessenger().sendMessage(monitorMessage, compoundCliLogger);

                        String monitorResponse = monitorMessage.getResponse();
                        // Either command family is judged by the same rule in isAllIpSlaSupported,
                        // and the type is recorded only when that rule passes.
                        if (isAllIpSlaSupported(monitorResponse)) {
                            ipSlaType = IpSlaCommandType.MONITOR;
                            capableIpSla = true;
                        }
                    } else {
                        ContextMessage normalMessage = MessageFactory.makeGenericGlobalRequestMessage("show ip sla app");
                        cliMonitorCliEngine.getDeviceMessenger().sendMessage(normalMessage, compoundCliLogger);

                        String normalResponse = normalMessage.getResponse();
                        if (isAllIpSlaSupported(normalResponse)) {
                            ipSlaType = IpSlaCommandType.NORMAL;
                            capableIpSla = true;
                        }
                    }
                }
            } catch (Exception e) {
                logUnexpectedTestError(testName, cliMonitorCliEngine.getCliConnectInfo().getAddress(), e);
                ipSlaType = IpSlaCommandType.UNSUPPORTED;
                capableIpSla = false;
            }
        } else {
            logCliEngineUnavailableForTest(testName, snmpEngine.getIpAddress());
        }

        return capableIpSla;
    }

    private boolean isAllIpSlaSupported(String trace) {
        // The trace must contain the header phrase, case-insensitively. Then every
        // CREATION_SUPPORTED type except VIDEO and ICMP_JITTER needs at least one alias in the
        // trace; a single missing type makes the whole result false.
        if (trace == null || trace.isEmpty() || !trace.toLowerCase().contains("ip service level agreements")) {
            return false;
        }

        for (IpSla.Type type : IpSla.Type.CREATION_SUPPORTED) {
            // video and ICMP jitter are not required for IP SLA support
            if (type == IpSla.Type.VIDEO || type == IpSla.Type.ICMP_JITTER) {
                continue;
            }

            if (!containsIpSlaType(trace, type)) {
                return false;
            }
        }
        return true;
    }

    private boolean containsIpSlaType(String trace, IpSla.Type type) {
        // Aliases are matched as case-sensitive substrings, and one matching alias is enough for
        // the type.
        for (String alias : type.getAlias()) {
            if (trace.contains(alias)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isNbar2Capable() {
        String testName = "NBAR 2";
        if (cliMonitorCliEngine != null) {
            try {
                // The field changes only when the retriever returns; on an exception, or with no
                // CLI engine, false is returned but capableNBAR2 keeps its previous value.
                capableNBAR2 = Nbar2ProtocolsRetriever.isDeviceNbar2Capable(cliMonitorCliEngine.getDeviceMessenger(), compoundCliLogger);
                return capableNBAR2;
            } catch (Exception e) {
                logUnexpectedTestError(testName, cliMonitorCliEngine.getCliConnectInfo().getAddress(), e);
                return false;
            }
        } else {
            logCliEngineUnavailableForTest(testName, snmpEngine.getIpAddress());
            return false;
        }
    }

    @Override
    public boolean testMacTableSupported() {
        String testName = "MAC table";
        SnmpTarget target = snmpEngine.setupSNMP();
        try {
            // With no VLAN contexts there is nothing to walk, so MAC table support is reported
            // false at once.
            List<Pair<Short, String>> contextList = DeviceIpMacAddressSnmpQueries.getVlanContexts(target);

            if (contextList.isEmpty()) {
                LOGGER.debug("Context list is empty for {}", () -> target.getDestinationAddress());
                macTableSupported = false;
                return macTableSupported;
            }

            macTableSupported = false;
            // Each VLAN context is tried in turn. The first context whose get-next on
            // dot1dTpFdbPort stays under that OID and carries a non-null value proves support and
            // ends the loop.
            for (Pair<Short, String> context : contextList) {
                target.setContext(context.getSecond());
                target.setOid(SnmpValues.dot1dTpFdbPort.getOid());
                SnmpVarBind result = target.getNextVarBind();
                SnmpVar var = result.getVariable();
                if (result.getOid().startsWith(SnmpValues.dot1dTpFdbPort.getOid()) && var != null) {
                    macTableSupported = true;
                    break;
                }
            }
        } catch (SnmpException e) {
            // An SNMP failure is treated as a plain lack of support and logged only at debug
            // level; any other exception is logged as unexpected.
            LOGGER.debug(() -> "Mac table support not available on " + target.getDestinationAddress(), e);
            macTableSupported = false;
        } catch (Exception e) {
            logUnexpectedTestError(testName, target.getDestinationAddress(), e);
            macTableSupported = false;
        }
        // Clears the VLAN context left by the loop on every path past the empty-list check,
        // including both catch paths.
        target.setContext("");
        return macTableSupported;
    }

    @Override
    public boolean testUnifiedPerfmonSupported() {
        String testName = "unified perfmon";
        // Reset before the engine check, so unlike most CLI tests this one returns false rather
        // than a stale value when no CLI engine exists.
        this.capableUnifiedPerfmon = false;
        if (cliMonitorCliEngine != null) {
            try {
                ContextMessage message = MessageFactory.makeGenericGlobalCommandHelpContextMessage("sh performance monitor profile");
                cliMonitorCliEngine.getDeviceMessenger().sendMessage(message, compoundCliLogger);
                if (message.getStatus() == Message.MessageStatus.COMPLETED) {
                    this.capableUnifiedPerfmon = !message.getResponse().contains("%");
                }
            } catch (Exception e) {
                logUnexpectedTestError(testName, cliMonitorCliEngine.getCliConnectInfo().getAddress(), e);
            }
        } else {
            logCliEngineUnavailableForTest(testName, snmpEngine.getIpAddress());
        }
        return this.capableUnifiedPerfmon;
    }

    /**
     * Returns the shared logger so callers can read the CLI exchanges of the capability tests run
     * since the last reset.
     */
    public CompoundCliLogger getCompoundCliLogger() {
        return compoundCliLogger;
    }

    private static void logUnexpectedTestError(String testName,
                                               Ipv4Address targetAddress,
                                               Exception e) {
        // Both log helpers check their arguments before formatting, and format the address with
        // Ipv4Address.format for the message.
        ValidationUtils.checkEmptyString(testName);
        ValidationUtils.checkNull(targetAddress);
        LOGGER.warn(String.format("Unexpected problem when testing for %s support on %s", testName, targetAddress.format()), e);
    }

    private static void logCliEngineUnavailableForTest(String testName,
                                                       Ipv4Address targetAddress) {
        ValidationUtils.checkEmptyString(testName);
        ValidationUtils.checkNull(targetAddress);
        LOGGER.warn(String.format("CLI engine not available when testing for %s support on %s", testName, targetAddress.format()));
    }

}
