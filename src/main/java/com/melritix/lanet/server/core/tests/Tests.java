/*
 * Defines an ordered catalog of device checks and a console runner that exercises them against one
 * device. Each Test pairs a guard, shouldTest, which reads connection flags from a SetupEngine,
 * with an action, doTest, which mostly delegates to the engine's test engine and returns pass or
 * fail. The catalog is built once into the immutable TESTS list, which getTests exposes and
 * getTest searches by numeric ID. main wires a standalone server object graph against temporary
 * config files, builds a SetupEngine for a fixed connection, and runs every test in list order,
 * logging whether each succeeded, failed or was skipped. AbstractTest supplies the name,
 * description and defaults that all tests share, and isFullyConnected is the common guard for
 * feature probes that need both CLI and SNMP access.
 */
package com.melritix.lanet.server.core.tests;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.client.core.service.ClientLicensePropertiesService;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.AlertsManagerImpl;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.cli.CliConnectionType;
import com.melritix.lanet.commons.core.connectioninfo.ConnectionInfo;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.license.LicenseConstants;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.license.LicenseFeaturesImpl;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.FileLocationsImpl;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.setup.SetupEngine;
import com.melritix.lanet.commons.core.snmp.Snmp2ConnectionInfo;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.commons.core.tests.Test;
import com.melritix.lanet.commons.core.tests.TestParameters;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.server.config.AppPropNodeStore;
import com.melritix.lanet.server.core.configmanager.SdfConfigManagerImpl;
import com.melritix.lanet.server.core.devicediscovery.SnmpCredentialsStoreManagerImpl;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.core.services.ServerSettingsImpl;
import com.melritix.lanet.server.core.settings.ServerToNodeSettings;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsServiceImpl;
import com.melritix.lanet.server.core.setup.SetupEngineImpl;
import com.melritix.lanet.server.core.snmp.LocalEngineIdProvider;
import com.melritix.lanet.server.core.snmp.SnmpManagerImpl;
import com.melritix.lanet.server.core.topology.ServerGroupService;
import com.melritix.lanet.server.core.topology.ServerGroupServiceImpl;
import com.melritix.lanet.server.device.vendor.product.VendorProductModelManager;
import com.melritix.lanet.server.machinekey.MachineKey;
import com.melritix.lanet.server.main.SdfOptionsImpl;
import com.melritix.lanet.server.monitormodel.HierarchyMonitorModelImpl;
import com.melritix.lanet.server.node.SimpleNodeManager;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All members are static, so the class serves as the holder of the test catalog and the entry
 * point that runs it.
 */
public final class Tests implements Serializable {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Numeric IDs that tests report from getId and that getTest matches against. GENERIC_TEST_ID
     * is the fallback AbstractTest returns when a subclass does not override getId. Every FakeTest
     * reports it, but no entry built by makeTests does.
     */
    public static final int GENERIC_TEST_ID = 0;

    public static final int SNMP_CONNECTION_TEST_ID = 1;

    public static final int SNMP_ACCESS_TEST_ID = 2;

    public static final int CLI_CONFIGURE_CONNECTION_TEST_ID = 3;

    public static final int CLI_CONFIGURE_USER_PASSWORD_TEST_ID = 4;

    public static final int CLI_CONFIGURE_ENABLE_PASSWORD_TEST_ID = 5;

    public static final int CLI_MONITOR_CONNECTION_TEST_ID = 6;

    public static final int CLI_MONITOR_USER_PASSWORD_TEST_ID = 7;

    public static final int CLI_MONITOR_ENABLE_PASSWORD_TEST_ID = 8;

    public static final int SERIAL_VALIDATION_TEST_ID = 9;

    public static final int SUPPORTED_PLATFORM_TEST_ID = 10;

    public static final int LICENSE_SUPPORT_TEST_ID = 11;

    public static final int IOS_TEST_ID = 12;

    public static final int NBAR_CAPABLE_TEST_ID = 13;

    public static final int NBAR2_CAPABLE_ID = 14;

    public static final int NETFLOW_COLLECTOR_TEST_ID = 15;

    public static final int NETFLOW_MLS_TEST_ID = 16;

    public static final int MEDIATRACE_TEST_ID = 17;

    public static final int IPSLA_COMMAND_TYPE_TEST_ID = 18;

    public static final int EXTENDED_TRACE_ROUTE_TEST_ID = 19;

    public static final int HQF_SUPPORTED_TEST_ID = 20;

    public static final int LOAD_DESCRIPTION_TEST_ID = 21;

    public static final int LOAD_LOCATION_TEST_ID = 22;

    public static final int LOAD_INTERFACE_TEST_ID = 23;

    public static final int LOAD_CONFIG_TEST_ID = 24;

    public static final int MAC_TABLE_CAPABLE_TEST_ID = 26;

    public static final int FLEXIBLE_NETFLOW_CAPABLE_TEST_ID = 27;

    public static final int PERFMON_CAPABLE_TEST_ID = 28;

    public static final int AVC_CAPABLE_TEST_ID = 29;

    public static final int UNIFIED_PERFMON_TEST_ID = 30;

    /**
     * Builds the objects the SetupEngine needs in the order their constructor arguments force. The
     * node store comes first, the config manager sits on top of it, and alerts, the monitor model
     * and the group service follow. Then every catalog test runs against one engine.
     */
    public static void main(String ... args) throws Exception {
        Log4jUtils.configureConsoleAppender();

        // The store's two config files go in a new, empty temp directory rather than an existing
        // configuration, so each run starts from nothing.
        File tmpDir = Files.createTempDirectory("Tests").toFile();
        File configFile = new File(tmpDir, "server.conf");
        File xmlConfigFile = new File(tmpDir, "server.conf.xml");
        // deleteOnExit removes paths in reverse order of registration, so the two files are
        // registered before the directory; the directory is then deleted last, once it is empty.
        configFile.deleteOnExit();
        xmlConfigFile.deleteOnExit();
        tmpDir.deleteOnExit();
        MachineKey machineKey = MachineKey.getInstance();
        AppPropNodeStore nodeStore = new AppPropNodeStore(machineKey, configFile, xmlConfigFile);
        NodeManager nodeManager = new SimpleNodeManager();
        // This one LicenseFeatures instance feeds both the license properties service below and,
        // through isDeveloperEdition, the ServerSettings built later.
        LicenseFeatures licenseFeatures = new LicenseFeaturesImpl(true, false, 100000, 0, 0, true, true, true, true, true, true, true, true, null);
        SdfConfigManagerImpl sdfConfigManager = new SdfConfigManagerImpl(
                nodeStore,
                new ClientLicensePropertiesService(licenseFeatures, LicenseConstants.DEFAULT_LEGACY_LICENSE_MISC_PROPERTIES),
                nodeManager,
                new SnmpCredentialsStoreManagerImpl(nodeStore));
        // The alerts manager is created without a group service. The group service depends on the
        // monitor model, which in turn depends on this alerts manager, so the link is closed
        // afterwards with setGroupService.
        AlertsManager alertsManager = new AlertsManagerImpl(nodeStore, false);
        HierarchyMonitorModel hierarchyMonitorModel = new HierarchyMonitorModelImpl(alertsManager, sdfConfigManager);
        ServerGroupService serverGroupService = new ServerGroupServiceImpl(nodeStore, sdfConfigManager, hierarchyMonitorModel);
        // This must run after serverGroupService exists. Until then the alerts manager has no
        // group service set.
        alertsManager.setGroupService(serverGroupService);
        TestParameters testParameters = new TestParameters();
        Ipv4Address ipAddress = new Ipv4Address("192.168.1.134");
        // One CliConnectionInfo object is passed for both CLI slots of ConnectionInfo below, so
        // the configure checks and the monitor checks use the same login.
        CliConnectionInfo cliLogin = new CliConnectionInfo(ipAddress, 23, CliConnectionType.TELNET, "testuser", "PASSWORD_PLACEHOLDER", "PASSWORD_PLACEHOLDER", false, "admin");
        SnmpConnectionInfo snmpConnectionInfo = new Snmp2ConnectionInfo(ipAddress, 161, "public");
        ConnectionInfo info = new ConnectionInfo(cliLogin, cliLogin, snmpConnectionInfo);
        // The resource directory is logged so that a run shows which directory the vendor product
        // manager is given, resolved from the process working directory.
        FileLocations fileLocations = new FileLocationsImpl(FileUtils.getWorkDir());
        LOGGER.info(fileLocations.getAppResourceDir());
        VendorProductModelManager vendorProductModelManager = new VendorProductModelManager(fileLocations);
        ServerSettings serverSettings = new ServerSettingsImpl(SdfOptionsImpl.getDefaultOptions(), licenseFeatures.isDeveloperEdition(), false);
        ServerToNodeSettingsService serverToNodeSettingsService = new ServerToNodeSettingsServiceImpl(ServerToNodeSettings.getDefaultSettings());
        // snmpManager stays null if the constructor throws. The error is logged and setup
        // continues, so the SetupEngine below may receive a null SNMP manager.
        SnmpManagerImpl snmpManager = null;
        try {
            snmpManager = new SnmpManagerImpl(createMockLocalEngineIdProvider());
        }
        catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        // The engine gets a fixed DeviceSerial and the connection info built above. The serial
        // check later compares this serial against the existing serial numbers in testParameters.
        SetupEngine setupEngine = new SetupEngineImpl(new DeviceSerial("Test"), info, sdfConfigManager, alertsManager, snmpManager, vendorProductModelManager, serverSettings, serverToNodeSettingsService, null);
        setupEngine.getConfigModel();
        // shouldTest is always evaluated before doTest, and doTest runs only when the guard
        // returns true. A skipped test therefore never touches the device. Tests run in list
        // order, so any engine state left by earlier entries is what the later guards see.
        for (Test test : getTests()) {
            LOGGER.info("\"" + test.getName() + "\": ");
            if ("Loading System Description".equals(test.getName())) {
                LOGGER.info(test.getName());
            }
            if (test.shouldTest(testParameters, setupEngine)) {
                LOGGER.info("testing... ");
                // Only the boolean outcome is logged. isCritical is not consulted here, so a
                // failing critical test does not stop the loop.
                boolean result = test.doTest(testParameters, setupEngine);
                LOGGER.info(result ? "SUCCEEDED" : "FAILED");
            }
            else {
                LOGGER.info("SKIPPED");
            }
        }
    }

    /**
     * Built during static initialization, after LOGGER has been assigned. makeTests runs only
     * once, so every caller of getTests and getTest shares the same Test instances in the same
     * order.
     */
    private static final ImmutableList<Test> TESTS = CollectionUtils.toImmutableList(makeTests());

    /**
     * Gives SnmpManagerImpl a LocalEngineIdProvider that needs no stored state. Each call returns
     * a newly allocated 12-byte array, so a caller that changes the returned array cannot affect
     * later calls.
     */
    private static LocalEngineIdProvider createMockLocalEngineIdProvider() {
        return new LocalEngineIdProvider() {

            @Override
            public byte[] getLocalEngineIdBytes() {
                return new byte[12];
            }

        };
    }

    /**
     * Returns the shared immutable list, whose iteration order is the order main runs the tests
     * in.
     */
    public static List<Test> getTests() {
        return TESTS;
    }

    /**
     * Does a linear scan and returns the first test whose getId equals id, or null when none
     * matches. For example, getTest(SNMP_ACCESS_TEST_ID) returns the "SNMP access" entry.
     * getTest(GENERIC_TEST_ID) returns null, because every entry in TESTS overrides getId, so
     * callers must check for null.
     */
    public static Test getTest(int id) {
        for (Test test : TESTS) {
            if (test.getId() == id) {
                return test;
            }
        }
        return null;
    }

    /**
     * Builds six canned tests that block for a fixed delay and then return a preset outcome,
     * without touching the engine. All of them report GENERIC_TEST_ID. For example, "Enable
     * password" runs and reports false after its delay, while "CEF" is always skipped.
     */
    private static List<Test> makeFakeTests() {
        return Arrays.asList(new FakeTest("Username/password", 2000, true, true),
                new FakeTest("Enable password", 2000, false, true),
                new FakeTest("SNMP", 2000, true, true),
                new FakeTest("Telnet", 2000, true, true),
                new FakeTest("CEF", 2000, false, false),
                new FakeTest("NBAR", 2000, true, true));
    }

    /**
     * List order is run order. The SNMP and CLI connection and login checks come first, ahead of
     * the serial, platform and feature probes whose guards read the flags those checks relate to.
     */
    private static List<Test> makeTests() {
        // Casting the first element to Test fixes the element type of the list as Test, matching
        // the declared return type.
        return Arrays.asList((Test)new AbstractTest("SNMP connection", "") {

            @Override
            public int getId() {
                return SNMP_CONNECTION_TEST_ID;
            }

            @Override
            public boolean doTest(TestParameters params, SetupEngine se) {
                return se.getTestEngine().testEnabledSNMP();
            }

            @Override
            public boolean shouldTest(TestParameters params, SetupEngine se) {
                // Always attempted, with no precondition. Because this entry does not override
                // isCritical, it keeps AbstractTest's default of critical.
                return true;
            }

        }, new AbstractTest("SNMP access", "") {

            @Override
            public int getId() {
                return SNMP_ACCESS_TEST_ID;
            }

            @Override
            public boolean doTest(TestParameters params, SetupEngine se) {
                return se.getTestEngine().testSNMPAccess();
            }

            @Override
            public boolean shouldTest(TestParameters params, SetupEngine se) {
                // Runs only once SNMP is enabled on the engine. Like the connection check, it
                // keeps the default critical flag.
                return se.isEnabledSNMP();
            }

        }, new AbstractTest("CLI configure connection", "") {

            @Override
            public int getId() {
                return CLI_CONFIGURE_CONNECTION_TEST_ID;
            }

            @Override
            public boolean doTest(TestParameters params, SetupEngine se) {
                return se.getTestEngine().testCliConfigureConnection();
            }

            @Override
            public boolean shouldTest(TestParameters params, SetupEngine se) {
                // Always attempted, because reaching the CLI in configure mode is the prerequisite
                // for the configure login and enable password checks below.
                return true;
            }

            @Override
            public boolean isCritical() {
                return true;
            }

        }, new AbstractTest("CLI configure login", "") {

            @Override
            public int getId() {
                return CLI_CONFIGURE_USER_PASSWORD_TEST_ID;
            }

            @Override
            public boolean doTest(TestParameters params, SetupEngine se) {
                return se.getTestEngine().testCliConfigureLogin();
            }

            @Override
            public boolean shouldTest(TestParameters params, SetupEngine se) {
                return true;
            }

            @Override
            public boolean isCritical() {
                return true;
            }

        }, new AbstractTest("CLI configure enable password", "") {

            @Override
            public int getId() {
                return CLI_CONFIGURE_ENABLE_PASSWORD_TEST_ID;
            }

            @Override
            public boolean doTest(TestParameters params, SetupEngine se) {
                return se.getTestEngine().testCliConfigureEnablePass();
            }

            @Override
            public boolean shouldTest(TestParameters params, SetupEngine se) {
                // Both conditions must hold. Because && short-circuits, the login flag is read
                // only when the configure connection is available.
                return se.isCliConfigureConnectionAvailable() && se.isValidCliConfigureLogin();
            }

            @Override
            public boolean isCritical() {
                return true;
            }

        }, new AbstractTest("CLI monitor connection", "") {

            @Override
            public int getId() {
                return CLI_MONITOR_CONNECTION_TEST_ID;
            }

            @Override
            public boolean doTest(TestParameters params, SetupEngine se) {
                return se.getTestEngine().testCliMonitorConnection();
            }

            @Override
            public boolean shouldTest(TestParameters params, SetupEngine se) {
                // Always attempted, for the same reason as the configure connection check: the
                // monitor login and enable checks below are guarded on its outcome.
                return true;
            }

            @Override
            public boolean isCritical() {
                return true;
            }

        }, new AbstractTest("CLI monitor login", "") {

            @Override
            public int getId() {
                return CLI_MONITOR_USER_PASSWORD_TEST_ID;
            }

            @Override
            public boolean doTest(TestParameters params, SetupEngine se) {
                return se.getTestEngine().testCliMonitorLogin();
            }

            @Override
            public boolean shouldTest(TestParameters params, SetupEngine se) {
                return true;
            }

            @Override
            public boolean isCritical() {
                return true;
            }

        }, new AbstractTest("CLI monitor enable password", "") {

            @Override
            public int getId() {
                return CLI_MONITOR_ENABLE_PASSWORD_TEST_ID;
            }

            @Override
            public boolean doTest(TestParameters params, SetupEngine se) {
                return se.getTestEngine().testCliMonitorEnablePass();
            }

            @Override
            public boolean shouldTest(TestParameters params, SetupEngine se) {
                // The monitor counterpart of the configure enable guard: it needs both an
                // available monitor connection and a valid monitor login.
                return se.isCliMonitorConnectionAvailable() && se.isValidCliMonitorLogin();
            }

            @Override
            public boolean isCritical() {
                return true;
            }

        }, new AbstractTest("Serial number validation", "") {

            @Override
            public int getId() {
                return SERIAL_VALIDATION_TEST_ID;
            }

            @Override
            public boolean doTest(TestParameters params, SetupEngine se) {
                // A serial passes when its string form is absent from the known serial numbers.
                // For example, if the existing serials are {"X1"} and the device serial string is
                // "X1", contains returns true, the result is false, and the device's address and
                // system name are logged alongside the serial.
                DeviceSerial serialNumber = se.getSerialNumber();
                boolean result = !params.getExistingSerialNumbers().contains(serialNumber.getSerialString());
                if (!result) {
                    LOGGER.info("serial validation failed: " + serialNumber + ", " + se.getAddress() + ", " + se.getSystemName());
                }
                return result;
            }

            @Override
            public boolean shouldTest(TestParameters params, SetupEngine se) {
                // Never runs while params reports that a device is being edited. Otherwise it
                // needs SNMP enabled and SNMP access valid, because the serial comes from the
                // engine.
                return !params.isEditingDevice() && se.isEnabledSNMP() && se.isValidSNMPAccess();
            }

        }, new AbstractTest("Model supported", "") {

            @Override
            public int getId() {
                return SUPPORTED_PLATFORM_TEST_ID;
            }

            @Override
            public boolean doTest(TestParameters params, SetupEngine se) {
                return se.getTestEngine().testModelSupported();
            }

            @Override
            public boolean shouldTest(TestParameters params, SetupEngine se) {
                // Needs only working SNMP. Non-critical, so a failure reports false without the
                // critical flag.
                return se.isEnabledSNMP() && se.isValidSNMPAccess();
            }

            @Override
            public boolean isCritical() {
                return false;
            }

        }, new AbstractTest("IOS supported", "") {

            @Override
            public int getId() {
                return IOS_TEST_ID;
            }

            @Override
            public boolean doTest(TestParameters params, SetupEngine se) {
                return se.getTestEngine().testOSSupported();
            }

            @Override
            public boolean shouldTest(TestParameters params, SetupEngine se) {
                return se.isEnabledSNMP() && se.isValidSNMPAccess();
            }

            @Override
            public boolean isCritical() {
                return false;
            }

        }, new AbstractTest("NBAR capable", "") {

            @Override
            public int getId() {
                return NBAR_CAPABLE_TEST_ID;
            }

            @Override
            public boolean doTest(TestParameters params, SetupEngine se) {
                return se.getTestEngine().testCapableNBAR();
            }

            @Override
            public boolean shouldTest(TestParameters params, SetupEngine se) {
                // Needs the full CLI monitor and SNMP connectivity checked by isFullyConnected.
                // The NBAR2 entry below needs only SNMP.
                return isFullyConnected(se);
            }

            @Override
            public boolean isCritical() {
                return false;
            }

        }, new AbstractTest("NBAR2 capable", "") {

            @Override
            public int getId() {
                return NBAR2_CAPABLE_ID;
            }

            @Override
            public boolean doTest(TestParameters params, SetupEngine se) {
                return se.getTestEngine().isNbar2Capable();
            }

            @Override
            public boolean shouldTest(TestParameters params, SetupEngine se) {
                // Unlike the NBAR check, this guard does not require any CLI connectivity.
                return se.isEnabledSNMP() && se.isValidSNMPAccess();
            }

            @Override
            public boolean isCritical() {
                return false;
            }

        }, new AbstractTest("NetFlow collector configure supported", "") {

            @Override
            public int getId() {
                return NETFLOW_COLLECTOR_TEST_ID;
            }

            @Override
            public boolean doTest(TestParameters params, SetupEngine se) {
                return se.getTestEngine().testNetflowExportAvailable();
            }

            @Override
            public boolean shouldTest(TestParameters params, SetupEngine se) {
                // This and the following feature probes share the isFullyConnected guard and are
                // all non-critical, so missing features are reported without the critical flag.
                return isFullyConnected(se);
            }

            @Override
            public boolean isCritical() {
                return false;
            }

        }, new AbstractTest("Flexible NetFlow supported", "") {

            @Override
            public int getId() {
                return FLEXIBLE_NETFLOW_CAPABLE_TEST_ID;
            }

            @Override
            public boolean doTest(TestParameters params, SetupEngine se) {
                return se.getTestEngine().testFlexibleNetflowCapable();
            }

            @Override
            public boolean shouldTest(TestParameters params, SetupEngine se) {
                return isFullyConnected(se);
            }

            @Override
            public boolean isCritical() {
                return false;
            }

        }, new AbstractTest("Unified Perfmon (AVC/Medianet) Supported", "") {

            @Override
            public int getId() {
                return UNIFIED_PERFMON_TEST_ID;
            }

            @Override
            public boolean doTest(TestParameters params, SetupEngine se) {
                return se.getTestEngine().testUnifiedPerfmonSupported();
            }

            @Override
            public boolean shouldTest(TestParameters params, SetupEngine se) {
                return isFullyConnected(se);
            }

            @Override
            public boolean isCritical() {
                return false;
            }

        }, new AbstractTest("Medianet Performance Monitoring supported", "") {

            @Override
            public int getId() {
                return PERFMON_CAPABLE_TEST_ID;
            }

            @Override
            public boolean doTest(TestParameters params, SetupEngine se) {
                return se.getTestEngine().testPerfmonCapable();
            }

            @Override
            public boolean shouldTest(TestParameters params, SetupEngine se) {
                return isFullyConnected(se);
            }

            @Override
            public boolean isCritical() {
                return false;
            }

        }, new AbstractTest("MACE AVC Supported", "") {

            @Override
            public int getId() {
                return AVC_CAPABLE_TEST_ID;
            }

            @Override
            public boolean doTest(TestParameters params, SetupEngine se) {
                return se.getTestEngine().testAvcCapable();
            }

            @Override
            public boolean shouldTest(TestParameters params, SetupEngine se) {
                return isFullyConnected(se);
            }

            @Override
            public boolean isCritical() {
                return false;
            }

        }, new AbstractTest("MLS NetFlow configure supported", "") {

            @Override
            public int getId() {
                return NETFLOW_MLS_TEST_ID;
            }

            @Override
            public boolean doTest(TestParameters params, SetupEngine se) {
                return se.getTestEngine().testMlsNetflowCapable();
            }

            @Override
            public boolean shouldTest(TestParameters params, SetupEngine se) {
                return isFullyConnected(se);
            }

            @Override
            public boolean isCritical() {
                return false;
            }

        }, new AbstractTest("Mediatrace configure supported", "") {

            @Override
            public int getId() {
                return MEDIATRACE_TEST_ID;
            }

            @Override
            public boolean doTest(TestParameters params, SetupEngine se) {
                return se.getTestEngine().testMediatraceCapable();
            }

            @Override
            public boolean shouldTest(TestParameters params, SetupEngine se) {
                return isFullyConnected(se);
            }

            @Override
            public boolean isCritical() {
                return false;
            }

        }, new AbstractTest("IP SLA Supported", "") {

            @Override
            public int getId() {
                return IPSLA_COMMAND_TYPE_TEST_ID;
            }

            @Override
            public boolean doTest(TestParameters params, SetupEngine se) {
                return se.getTestEngine().testIPSLA();
            }

            @Override
            public boolean shouldTest(TestParameters params, SetupEngine se) {
                return isFullyConnected(se);
            }

            @Override
            public boolean isCritical() {
                return false;
            }

        }, new AbstractTest("HQF Supported", "") {

            @Override
            public int getId() {
                return HQF_SUPPORTED_TEST_ID;
            }

            @Override
            public boolean doTest(TestParameters params, SetupEngine se) {
                return se.getTestEngine().testHqfSupported();
            }

            @Override
            public boolean shouldTest(TestParameters params, SetupEngine se) {
                // Because && short-circuits, the vendor lookup chain runs only after
                // isFullyConnected returns true. The vendor name is compared to a fixed string
                // without regard to case, so any casing of that name passes.
                return isFullyConnected(se) && se.getVendorProduct().getVendor().getVendorName().equalsIgnoreCase("Cisco");
            }

            @Override
            public boolean isCritical() {
                return false;
            }

        }, new AbstractTest("MAC Table Supported", "") {

            @Override
            public int getId() {
                return MAC_TABLE_CAPABLE_TEST_ID;
            }

            @Override
            public boolean doTest(TestParameters params, SetupEngine se) {
                // Logged at debug level, so it appears only when debug logging is enabled for this
                // logger.
                LOGGER.debug("Testing MAC table capable test...");
                return se.getTestEngine().testMacTableSupported();
            }

            @Override
            public boolean shouldTest(TestParameters params, SetupEngine se) {
                // Attempted on every run regardless of connection flags, unlike the other feature
                // probes.
                return true;
            }

            @Override
            public boolean isCritical() {
                return false;
            }

        }, new AbstractTest("Loading System Description", "") {

            @Override
            public int getId() {
                return LOAD_DESCRIPTION_TEST_ID;
            }

            @Override
            public boolean doTest(TestParameters params, SetupEngine se) {
                // Success means getSystemDescription returned without throwing; the value itself
                // is discarded. Any exception is logged and turned into false, so one failed read
                // does not abort the loop in main.
                try {
                    se.getSystemDescription();
                    return true;
                }
                catch (Exception e) {
                    LOGGER.error("Error retrieving system description", e);
                    return false;
                }
            }

            @Override
            public boolean shouldTest(TestParameters params, SetupEngine se) {
                return se.isEnabledSNMP() && se.isValidSNMPAccess();
            }

            @Override
            public boolean isCritical() {
                return false;
            }

        }, new AbstractTest("Loading System Location", "") {

            @Override
            public int getId() {
                return LOAD_LOCATION_TEST_ID;
            }

            @Override
            public boolean doTest(TestParameters params, SetupEngine se) {
                // Same pattern as the description check: success is the absence of an exception,
                // and the returned location is not inspected.
                try {
                    se.getSystemLocation();
                    return true;
                }
                catch (Exception e) {
                    LOGGER.error("Error retrieving system location", e);
                    return false;
                }
            }

            @Override
            public boolean shouldTest(TestParameters params, SetupEngine se) {
                return se.isEnabledSNMP() && se.isValidSNMPAccess();
            }

            @Override
            public boolean isCritical() {
                return false;
            }

        }, new AbstractTest("Loading Interfaces", "") {

            @Override
            public int getId() {
                return LOAD_INTERFACE_TEST_ID;
            }

            @Override
            public boolean doTest(TestParameters params, SetupEngine se) {
                return true;
            }

            @Override
            public boolean shouldTest(TestParameters params, SetupEngine se) {
                // Guarded on working SNMP, and marked critical by an explicit override.
                return se.isEnabledSNMP() && se.isValidSNMPAccess();
            }

            @Override
            public boolean isCritical() {
                return true;
            }

        }, new AbstractTest("Loading Configuration", "") {

            @Override
            public int getId() {
                return LOAD_CONFIG_TEST_ID;
            }

            @Override
            public boolean doTest(TestParameters params, SetupEngine se) {
                // Passes only when getConfigModel returns a non-null model without throwing. A
                // null model and an exception both yield false, and only the exception is logged
                // as an error.
                try {
                    LOGGER.debug("Getting Config Model");
                    ConfigModel configModel = se.getConfigModel();
                    LOGGER.debug("received Config Model");
                    return configModel != null;
                }
                catch (Exception e) {
                    LOGGER.error("Error retrieving configure model", e);
                    return false;
                }
            }

            @Override
            public boolean shouldTest(TestParameters params, SetupEngine se) {
                // Needs full connectivity. This is the only critical entry guarded by
                // isFullyConnected.
                return isFullyConnected(se);
            }

            @Override
            public boolean isCritical() {
                return true;
            }

        });
    }

    /**
     * Base class for every test here. The anonymous subclasses are created inside a static method,
     * so none of them holds a reference to an enclosing Tests instance.
     */
    private static abstract class AbstractTest implements Test, Serializable {

        private String name;

        private String description;

        public AbstractTest(String name, String description) {
            this.name = name;
            this.description = description;
        }

        /**
         * Default ID for subclasses that do not override getId. getTest cannot tell such tests
         * apart, since they all report the same value.
         */
        @Override
        public int getId() {
            return GENERIC_TEST_ID;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public abstract boolean doTest(TestParameters params, SetupEngine se);

        @Override
        public abstract boolean shouldTest(TestParameters params, SetupEngine se);

        /**
         * Defaults to critical. Entries that omit the override, which are SNMP connection, SNMP
         * access and serial validation, are therefore critical.
         */
        @Override
        public boolean isCritical() {
            return true;
        }

    }

    /**
     * A test with a fixed delay, outcome and guard, used by makeFakeTests. It never reads params
     * or the engine.
     */
    private static class FakeTest extends AbstractTest {

        private long sleepTime;

        private boolean result;

        private boolean shouldTest;

        public FakeTest(String name, long sleepTime, boolean result, boolean shouldTest) {
            super(name, "");
            this.sleepTime = sleepTime;
            this.result = result;
            this.shouldTest = shouldTest;
        }

        @Override
        public boolean doTest(TestParameters params, SetupEngine se) {
            // Blocks through ThreadUtils.sleepUninterruptibly for sleepTime and then returns the
            // preset result, whatever engine is passed in.
            ThreadUtils.sleepUninterruptibly(sleepTime);
            return result;
        }

        @Override
        public boolean shouldTest(TestParameters params, SetupEngine se) {
            return shouldTest;
        }

    }

    /**
     * True only when all five flags hold: monitor connection, monitor login, monitor enable
     * password, SNMP enabled and SNMP access valid. Evaluation stops at the first false flag. For
     * example, when the monitor connection is unavailable, neither SNMP flag is queried.
     */
    private static boolean isFullyConnected(SetupEngine setupEngine) {
        return setupEngine.isCliMonitorConnectionAvailable()
                && setupEngine.isValidCliMonitorLogin()
                && setupEngine.isValidCliMonitorEnablePass()
                && setupEngine.isEnabledSNMP()
                && setupEngine.isValidSNMPAccess();
    }

}
