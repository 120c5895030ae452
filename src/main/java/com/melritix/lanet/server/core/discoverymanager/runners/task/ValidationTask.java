/*
 * Runs the validation tests for one discovered device and writes the outcome back into its
 * DeviceModel. call builds a SetupEngineImpl from the device serial and resolved connection info,
 * identifies the device, resets the test engine, then walks the test list and records each test's
 * status in a shared map. After the run, the engine status and the failed tests decide the
 * critical-test state. When there is no engine error and no critical failure, updateSuccessful
 * copies identity, capability, interface and config data from the engine into the model. A cancel
 * flag that another thread can set is checked before and after engine creation, before each test
 * and after the loop, and a cancelled run returns null; closeEngine runs on the cancel, rethrow
 * and completed paths that follow engine creation.
 */
package com.melritix.lanet.server.core.discoverymanager.runners.task;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.connectioninfo.ConnectionInfo;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DeviceProcessState;
import com.melritix.lanet.commons.core.discovery.model.NetflowProperties;
import com.melritix.lanet.commons.core.netflow.fnf.templates.FnfConfigType;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.tests.Test;
import com.melritix.lanet.commons.core.tests.TestParameters;
import com.melritix.lanet.commons.core.tests.TestStatus;
import com.melritix.lanet.commons.device.vendor.FlowType;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.domain.IpSlaCommandType;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.monitormodel.ImmutableInterfaceNode;
import com.melritix.lanet.commons.monitormodel.InterfaceNode;
import com.melritix.lanet.server.core.devicediscovery.DiscoveryManagerUtils;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.setup.SetupEngineImpl;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.core.tests.Tests;
import com.melritix.lanet.server.device.vendor.product.ProductModelManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.util.ValidationUtils.checkNull;
import static com.melritix.lanet.commons.core.cli.deviceconn.CliLoggerUtils.handleLoggingAndAlertingForCompoundCliLogger;
import static com.melritix.lanet.commons.core.discovery.model.TestProperties.CriticalTestsState.CRITICAL_TESTS_NOT_COMPLETED;
import static com.melritix.lanet.commons.core.discovery.model.TestProperties.CriticalTestsState.CRITICAL_TESTS_SUCCESSFUL;
import static com.melritix.lanet.commons.core.discovery.model.TestProperties.CriticalTestsState.CRITICAL_TESTS_SUCCESSFUL_WITH_ERRORS;
import static com.melritix.lanet.commons.core.discovery.model.TestProperties.CriticalTestsState.CRITICAL_TESTS_SUCCESSFUL_WITH_WARNINGS;
import static com.melritix.lanet.commons.core.discovery.model.TestProperties.TestProcessState.TESTS_CANCELLED;
import static com.melritix.lanet.commons.core.discovery.model.TestProperties.TestProcessState.TESTS_COMPLETE;
import static com.melritix.lanet.commons.core.discovery.model.TestProperties.TestProcessState.TESTS_STARTED;

/**
 * Each instance holds its own cancel flag, status map and engine for the single device it was
 * built with.
 */
public class ValidationTask implements ProcessTask<DeviceModel> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * These collaborators, through serverToNodeSettingsService, are passed unchanged into the
     * SetupEngineImpl that call creates; alertsManager is also used when the compound CLI log is
     * handled.
     */
    private final SdfConfigManager configManager;
    private final ConnectionSettingsManager connectionSettingsManager;
    private final AlertsManager alertsManager;
    private final SnmpManager snmpManager;
    private final ProductModelManager productModelManager;
    private final ServerSettings serverSettings;
    private final ServerToNodeSettingsService serverToNodeSettingsService;
    /**
     * The device being validated; call updates this same instance through with-copies and setters
     * and returns it when the run completes.
     */
    private final DeviceModel deviceModel;
    /**
     * Passed to each test's shouldTest and doTest.
     */
    private final TestParameters parameters;
    /**
     * Checked together with the client IP to decide whether the device already exports NetFlow to
     * this collector.
     */
    private final int netFlowExportPort;

    /**
     * cancel sets this, possibly from another thread; call polls it between phases and before each
     * test, so it does not stop a doTest that is already running.
     */
    private final AtomicBoolean canceled = new AtomicBoolean(false);
    /**
     * Holds the latest status per test; it is attached to the test properties at the end of any
     * run that is not cancelled.
     */
    private final Map<Test, TestStatus> statusMap = new HashMap<>();

    /**
     * Created in call and null until then, which is why closeEngine checks it.
     */
    private SetupEngineImpl setupEngine;
    /**
     * Cleared at the start of call; checkEngineStatus sets it on a config or connection error, and
     * updateSuccessful sets it when no config model is available.
     */
    private boolean processError = false;

    public ValidationTask(SdfConfigManager configManager,
                          ConnectionSettingsManager connectionSettingsManager,
                          AlertsManager alertsManager, SnmpManager snmpManager,
                          ProductModelManager productModelManager, ServerSettings serverSettings,
                          ServerToNodeSettingsService serverToNodeSettingsService,
                          DeviceModel deviceModel, TestParameters parameters,
                          boolean noSerialValidation, boolean netflowCollectorOnly, int netFlowExportPort) {
        // Only the service collaborators are null-checked; deviceModel and parameters are stored
        // as given.
        checkNull(configManager);
        checkNull(connectionSettingsManager);
        checkNull(alertsManager);
        checkNull(snmpManager);
        checkNull(productModelManager);
        checkNull(serverSettings);
        checkNull(serverToNodeSettingsService);

        this.configManager = configManager;
        this.connectionSettingsManager = connectionSettingsManager;
        this.alertsManager = alertsManager;
        this.snmpManager = snmpManager;
        this.productModelManager = productModelManager;
        this.serverSettings = serverSettings;
        this.serverToNodeSettingsService = serverToNodeSettingsService;

        this.deviceModel = deviceModel;
        this.parameters = parameters;
        this.netFlowExportPort = netFlowExportPort;
    }

    @Override
    public void cancel() {
        // Only sets the flag; the running call sees it at its next check, marks the tests
        // cancelled and returns null.
        canceled.set(true);
    }

    @Override
    public DeviceModel getDeviceModel() {
        return deviceModel;
    }

    /**
     * Returns the updated model on completion, or null once cancellation is seen; exceptions from
     * identification or from a test are rethrown after the engine is closed.
     */
    @Override
    public DeviceModel call() throws Exception {
        LOGGER.info("validation: " + deviceModel.getDeviceInfoModel().getAddress().format()
                + ", " + deviceModel.getDeviceInfoModel().getSystemName()
                + ", " + deviceModel.getDeviceInfoModel().getDeviceInfo().getVendorProduct().getModel());

        // Collects tests whose doTest returned false; after the loop they decide between the
        // warnings and errors states.
        List<Test> failedTests = new ArrayList<Test>();
        // Becomes true once any failed test is critical.
        boolean critical = false;
        boolean snmpFailed = false;
        // Cleared so that a repeated call on the same task does not inherit an earlier error.
        processError = false;

        // Each with-call returns a new properties object, so the whole chain has to be written
        // back through setConfigProperties to take effect.
        deviceModel.setConfigProperties(deviceModel.getConfigProperties().withTestProperties(deviceModel.getConfigProperties().getTestProperties().withTestStatus(TESTS_STARTED)));
        // Cancelled before any engine exists, so there are no connections to close; the task only
        // marks the tests cancelled and not completed.
        if (canceled.get()) {
            deviceModel.setConfigProperties(deviceModel.getConfigProperties().withTestProperties(deviceModel.getConfigProperties().getTestProperties().withTestStatus(TESTS_CANCELLED)));
            deviceModel.setConfigProperties(deviceModel.getConfigProperties().withTestProperties(deviceModel.getConfigProperties().getTestProperties().withCriticalTestState(CRITICAL_TESTS_NOT_COMPLETED)));
            return null;
        }

        ConnectionInfo connectionInfo = DeviceModel.getConnectionInfo(deviceModel, connectionSettingsManager);
        setupEngine = new SetupEngineImpl(deviceModel.getDeviceInfoModel().getSerial(), connectionInfo,
                configManager, alertsManager, snmpManager, productModelManager, serverSettings,
                serverToNodeSettingsService, null);
        // Second cancel point: the engine now exists, so its CLI connections are closed before
        // returning null.
        if (canceled.get()) {
            deviceModel.setConfigProperties(deviceModel.getConfigProperties().withTestProperties(deviceModel.getConfigProperties().getTestProperties().withTestStatus(TESTS_CANCELLED)));
            deviceModel.setConfigProperties(deviceModel.getConfigProperties().withTestProperties(deviceModel.getConfigProperties().getTestProperties().withCriticalTestState(CRITICAL_TESTS_NOT_COMPLETED)));
            closeEngine();
            return null;
        }

        try {
            // Identification runs before the test engine is reset and before any test uses the
            // engine; a failure here closes the engine and reaches the caller without changing the
            // test status.
            setupEngine.identifyDevice();
            setupEngine.getTestEngine().resetTestEngineStatus();
        } catch (Exception e) {
            closeEngine();
            throw e;
        }
        try {
            // When the loop finishes, each test ends up as SKIPPED, SUCCEEDED, FAILED or
            // UNSUPPORTED in statusMap.
            for (Test test : Tests.getTests()) {
                // Once cancelled, the remaining tests are marked SKIPPED instead of run, so the
                // loop still finishes and statusMap covers the whole list.
                if (canceled.get() || snmpFailed) {
                    updateStatus(test, TestStatus.SKIPPED);
                } else if (test.shouldTest(parameters, setupEngine) && test.getId() != 3
                        && test.getId() != 5 && test.getId() != 4
                        && test.getId() != 6 && test.getId() != 8
                        && test.getId() != 7) { // tests 3 to 8 are never run during validation
                    // Reached only when shouldTest accepts the test and its id is outside 3 to 8;
                    // for example, id 9 with shouldTest true runs, while id 5 goes to the SKIPPED
                    // branch below.
                    updateStatus(test, TestStatus.TESTING);
                    // TESTING is stored first, then replaced by the result once doTest returns.
                    boolean success = test.doTest(parameters, setupEngine);
                    if (success) {
                        updateStatus(test, TestStatus.SUCCEEDED);
                    } else {
                        LOGGER.warn("Failed Test: " + test.getName()+ " : " + test.isCritical());
                        // A failing critical test becomes FAILED and a failing non-critical test
                        // becomes UNSUPPORTED; both are kept in failedTests.
                        updateStatus(test, test.isCritical() ? TestStatus.FAILED : TestStatus.UNSUPPORTED);
                        failedTests.add(test);
                    }
                } else {
                    updateStatus(test, TestStatus.SKIPPED);
                }
            }
        } catch (Exception e) {
            closeEngine();
            throw e;
        } finally {
            // Runs whether the loop finished or threw, so the test engine's compound CLI log is
            // handled in both cases; deviceId stays null when configManager has no device info for
            // the serial.
            DeviceId deviceId = null;
            if (configManager.getDeviceInfo(deviceModel.getDeviceInfoModel().getSerial()) != null) {
                deviceId = new DeviceId(deviceModel.getDeviceInfoModel().getSerial(), deviceModel.getDeviceInfoModel().getSystemName());
            }
            handleLoggingAndAlertingForCompoundCliLogger(
                    "Device Validation Tests",
                    setupEngine.getTestEngine().getCompoundCliLogger(),
                    deviceId,
                    deviceModel.getDeviceInfoModel().getAddress(),
                    deviceModel.getMonitorCliConnectionSettings().getUsername(),
                    deviceModel.getMonitorCliConnectionSettings().getLaUsername(),
                    alertsManager);
        }

        // Engine status is checked only after all tests, so a config or connection error still
        // lets the loop finish and only changes the final state.
        checkEngineStatus();

        // Cancellation takes precedence over a process error: a cancelled run returns null without
        // attaching statusMap, while an errored run completes with errors and keeps the map.
        if (canceled.get() || processError) {
            if (canceled.get())
            {
                deviceModel.setConfigProperties(deviceModel.getConfigProperties().withTestProperties(deviceModel.getConfigProperties().getTestProperties().withTestStatus(TESTS_CANCELLED)));
                deviceModel.setConfigProperties(deviceModel.getConfigProperties().withTestProperties(deviceModel.getConfigProperties().getTestProperties().withCriticalTestState(CRITICAL_TESTS_NOT_COMPLETED)));
                closeEngine();
                return null;
            }
            deviceModel.setConfigProperties(deviceModel.getConfigProperties().withTestProperties(deviceModel.getConfigProperties().getTestProperties().withCriticalTestState(CRITICAL_TESTS_SUCCESSFUL_WITH_ERRORS)));
            deviceModel.setConfigProperties(deviceModel.getConfigProperties().withTestProperties(deviceModel.getConfigProperties().getTestProperties().withTestStatus(TESTS_COMPLETE)));
        } else {
            // With no failed tests the engine data is copied and the state is SUCCESSFUL;
            // otherwise the state depends on whether any failed test is critical.
            if (failedTests.isEmpty()) {
                updateSuccessful();
                deviceModel.setConfigProperties(deviceModel.getConfigProperties().withTestProperties(deviceModel.getConfigProperties().getTestProperties().withCriticalTestState(CRITICAL_TESTS_SUCCESSFUL)));
            } else {
                // For example, failures of [non-critical A] leave critical false and give
                // WITH_WARNINGS; failures of [A, critical B] make it true and give WITH_ERRORS,
                // and then updateSuccessful is not called, so the engine's device data is not
                // copied.
                for (Test test : failedTests) {
                    critical |= test.isCritical();
                }
                if (!critical) {
                    updateSuccessful();
                    deviceModel.setConfigProperties(deviceModel.getConfigProperties().withTestProperties(deviceModel.getConfigProperties().getTestProperties().withCriticalTestState(CRITICAL_TESTS_SUCCESSFUL_WITH_WARNINGS)));
                } else {
                    deviceModel.setConfigProperties(deviceModel.getConfigProperties().withTestProperties(deviceModel.getConfigProperties().getTestProperties().withCriticalTestState(CRITICAL_TESTS_SUCCESSFUL_WITH_ERRORS)));
                }
            }
            // The test status is COMPLETE for all three critical outcomes.
            deviceModel.setConfigProperties(deviceModel.getConfigProperties().withTestProperties(deviceModel.getConfigProperties().getTestProperties().withTestStatus(TESTS_COMPLETE)));
        }
        // The per-test map is attached on both completed paths, the error path and the normal
        // path.
        deviceModel.setConfigProperties(deviceModel.getConfigProperties().withTestProperties(deviceModel.getConfigProperties().getTestProperties().withTestMap(statusMap)));
        // updateSuccessful has already queried the engine, including testEnabledCEF, so the
        // connections are closed only after it.
        closeEngine();
        // The process state is COMPLETED for any run that is not cancelled, including one with
        // process or critical errors.
        deviceModel.setDeviceProperties(deviceModel.getDeviceProperties().withState(DeviceProcessState.COMPLETED));
        return deviceModel;
    }

    /**
     * Does nothing when the engine or its test engine is null, so the early exit paths of call can
     * use it without checks.
     */
    private void closeEngine() {
        if (setupEngine != null) {
            if (setupEngine.getTestEngine() != null) {
                setupEngine.getTestEngine().closeCliConnections();
            }
        }
    }

    /**
     * Maps CONFIG_ERROR and CONNECTION_ERROR to an error message and sets processError; any other
     * status leaves both unchanged, so this method never clears processError.
     */
    private void checkEngineStatus() {
        boolean enginesOK = false;
        switch (setupEngine.getEngineStatus()) {
            case CONFIG_ERROR:
                deviceModel.setErrorMessage("Error Configuring Device");
                break;
            case CONNECTION_ERROR:
                deviceModel.setErrorMessage("Error Connecting to Device");
                break;
            default:
                enginesOK = true;
        }
        if (!enginesOK) {
            processError = true;
        }
    }

    /**
     * Overwrites any earlier status for the test, so the last call wins.
     */
    private void updateStatus(Test test, TestStatus status) {
        statusMap.put(test, status);
    }

    /**
     * Copies what the engine learned about the device into the model; call reaches it only with no
     * process error and no critical failure.
     */
    private void updateSuccessful() {
        // The serial is replaced by the one read from the engine only when the stored serial
        // string equals this literal; any other serial is kept.
        if ("XXX-XXX-XXXX".equals(deviceModel.getDeviceInfoModel().getSerial().getSerialString())) {
            DeviceSerial serial = setupEngine.getSerialNumber();
            LOGGER.debug("retrieving serial number: {}", serial);
            deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withSerial(serial));
        }

        // Kept in a local because it also selects the FNF config type below.
        VendorProduct vendorProduct = setupEngine.getVendorProduct();
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withVendorProduct(vendorProduct));
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withAddress(setupEngine.getAddress()));
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withSystemName(setupEngine.getSystemName()));
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withSystemLocation(setupEngine.getSystemLocation()));
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withSystemDescription(setupEngine.getSystemDescription()));
        // The device is marked manageable whenever this method runs.
        deviceModel.setDeviceProperties(deviceModel.getDeviceProperties().withIsManageable(true));

        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withClientIp(setupEngine.getClientIp()));
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withNbarCapable(setupEngine.isCapableNBAR()));

        // Interfaces are converted to immutable nodes once, and the same list is both stored and
        // used for auto-selection.
        List<ImmutableInterfaceNode> immutableInterfaceNodes = setupEngine.getSelectableInterfaceNodes().stream()
                .map(InterfaceNode::toImmutable)
                .collect(Collectors.toList());
        deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withInterfaceNodes(immutableInterfaceNodes));
        deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withInterfaceConfiguration(setupEngine.getInterfaceConfiguration()));
        // The selection is computed from the interface list just stored and replaces any earlier
        // selected names.
        Set<String> selectedInterfaces = DiscoveryManagerUtils.autoSelectInterfaces(immutableInterfaceNodes);
        deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withSelectedInterfaceNames(selectedInterfaces));
        LOGGER.debug("autoSelecting interfaces: {}", selectedInterfaces);
        // QoS capability is set without condition for a validated device.
        deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withQosCapable());

        IpSlaCommandType ipslaType = setupEngine.getIpSlaType();
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withIpSlaType(ipslaType));
        // IP SLA capability is flagged for any command type other than UNSUPPORTED.
        if (!ipslaType.equals(IpSlaCommandType.UNSUPPORTED)) {
            deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withIpSLACapable());
        }

        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withNetflowCollectorCapable(setupEngine.isCapableNetFlowExport()));
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withHqfSupportDetected(setupEngine.isHqfSupported()));
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withMediatraceCapable(setupEngine.isCapableMediatrace()));
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withIsNbar2Capable(setupEngine.isNbar2Capable()));
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withIsFlexibleNetflowCapable(setupEngine.isFlexibleNetFlowSupported()));
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withPerfmonCapable(setupEngine.isCapablePerfmon()));
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withAvcCapable(setupEngine.isCapableAvc()));
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withIsUnifiedPerfmonCapable(setupEngine.isUnifiedPerfmonSupported()));

        // Kept in a local because it also decides the FNF config type below.
        boolean mlsNetflowCapable = setupEngine.isCapableMlsNetFlow();
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withMlsNetflowCapable(mlsNetflowCapable));
        // use CAT6500 for devices with MLS flow related commands
        if (deviceModel.isAdding() || deviceModel.isAddConfigure() || deviceModel.isConfiguring()) {
            // The FNF config type is chosen only while the device is being added, add-configured
            // or configured, and otherwise the stored type is left as it is; MLS-capable devices
            // get CAT6500, and the rest get a type parsed from the vendor product.
            if (mlsNetflowCapable) {
                deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withFnfConfigType(FnfConfigType.CAT6500));
            } else {
                FnfConfigType fnfConfigType = FnfConfigType.parse(vendorProduct);
                deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withFnfConfigType(fnfConfigType));
            }
        }

        // Routing capability follows extended traceroute support.
        boolean extendedTraceRoute = setupEngine.isExtendedTraceRouteCapable();
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withExtendedTraceRouteCapable(extendedTraceRoute));
        if (extendedTraceRoute) {
            deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withRoutingCapable());
        }

        // This queries the test engine, so it runs while the engine is still open; call closes it
        // only after this method returns.
        boolean isEnabledCef = setupEngine.getTestEngine().testEnabledCEF();
        deviceModel.setConfigProperties(deviceModel.getConfigProperties().withQosProperties(deviceModel.getConfigProperties().getQosProperties().withEnableCef(isEnabledCef)));
        LOGGER.debug("isEnabledCef: {}", isEnabledCef);

        // Without a config model the netflow data is not updated, and processError is set instead.
        ConfigModel configModel = setupEngine.getConfigModel();
        if (configModel != null) {
            deviceModel.setConfigProperties(deviceModel.getConfigProperties().withDeviceConfig(configModel));
            // The collector counts as configured only when the client IP and the netflow
            // properties are both present and the device already exports to that IP on
            // netFlowExportPort; if any piece is missing it stays false.
            boolean netFlowCollectorConfigured = false;
            Ipv4Address clientIp = deviceModel.getDeviceInfoModel().getClientIp();
            NetflowProperties netflowProps = deviceModel.getConfigProperties().getNetflowProperties();
            if (clientIp != null && netflowProps != null
                    && netflowProps.hasNetFlowExportDestination(clientIp, netFlowExportPort)) {
                netFlowCollectorConfigured = true;
            }
            // The netflow properties are rebuilt step by step and written back once at the end,
            // after the flexible NetFlow flag and the collector flag are set.
            NetflowProperties netflowProperties = deviceModel.getConfigProperties().getNetflowProperties();
            netflowProperties = netflowProperties.withFlexibleNetflowProperties(netflowProperties.getFlexibleNetflowProperties().withIsFlexibleNetflowAvailable(setupEngine.isFlexibleNetFlowSupported()));
            // Marks the settings as netflow capable for the client IP with flow type NETFLOW,
            // whether or not the collector is configured.
            deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withNetflowCapable(clientIp, FlowType.NETFLOW));
            netflowProperties = netflowProperties.withNetFlowCollectorConfigured(netFlowCollectorConfigured);
            deviceModel.setConfigProperties(deviceModel.getConfigProperties().withNetflowProperties(netflowProperties));
        } else {
            // Records the missing config model in processError, which call clears at its start.
            processError = true;
        }
    }
}
