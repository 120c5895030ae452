/*
 * Runs the validation test suite against one discovered device as a callable task and records the
 * outcome on that device's model. call() marks tests as started, builds a setup engine from the
 * device's connection info, identifies the device, then runs each test from Tests.getTests() in
 * order and records a status per test in statusMap. Cancellation is read from the shared
 * AtomicBoolean before the engine is built, after it is built, and before each test. The engine
 * status and the list of failed tests then decide the critical-test state, and updateSuccessful
 * copies what the engine learned into the model. Each return leaves the device process state
 * COMPLETED.
 */
package com.melritix.lanet.server.core.discoverymanager.runners.task;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLoggerUtils;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.connectioninfo.ConnectionInfo;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DeviceProcessState;
import com.melritix.lanet.commons.core.discovery.model.NetflowProperties;
import com.melritix.lanet.commons.core.discovery.model.TestProperties;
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

/**
 * The DeviceModel given to the constructor is changed in place by call() and is also its return
 * value, so callers holding the model see the results without using the return.
 */
public class ValidationForBulkTask implements ProcessTask<DeviceModel> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Shared collaborators; each is null-checked in the constructor and handed unchanged to the
     * SetupEngineImpl built in call().
     */
    private final SdfConfigManager configManager;
    private final ConnectionSettingsManager connectionSettingsManager;
    private final AlertsManager alertsManager;
    private final SnmpManager snmpManager;
    private final ProductModelManager productModelManager;
    private final ServerSettings serverSettings;
    private final ServerToNodeSettingsService serverToNodeSettingsService;

    /**
     * Per-device inputs; unlike the collaborators above, none of these is null-checked here.
     */
    private final DeviceModel deviceModel;
    private final TestParameters parameters;
    private final boolean noSerialValidation;
    private final boolean netflowCollectorOnly;
    /**
     * Supplied by the caller, so cancel() here and any other holder of the same instance set and
     * see one flag.
     */
    private final AtomicBoolean canceled;
    /**
     * Read only in updateSuccessful, to check whether the netflow properties already export to the
     * device's client IP on this port.
     */
    private final int netFlowExportPort;
    /**
     * Holds the latest status per test; a test moves from TESTING to its final status because each
     * put replaces the earlier value. It is written into the model only on paths that reach the
     * end of call().
     */
    private final Map<Test, TestStatus> statusMap;

    /**
     * Built anew by each call(); stays null until then, which is why closeEngine checks for null
     * before using it.
     */
    private SetupEngineImpl setupEngine;
    /**
     * Cleared at the start of call() and set by checkEngineStatus on a config or connection error,
     * or by updateSuccessful when the engine has no config model.
     */
    private boolean processError;

    /**
     * Only the collaborators are checked; statusMap and processError are set first so the object
     * is consistent even before the checks run.
     */
    public ValidationForBulkTask(final SdfConfigManager configManager,
                          final ConnectionSettingsManager connectionSettingsManager,
                          final AlertsManager alertsManager,
                          final SnmpManager snmpManager,
                          final ProductModelManager productModelManager,
                          final ServerSettings serverSettings,
                          final ServerToNodeSettingsService serverToNodeSettingsService,
                          final DeviceModel deviceModel,
                          final TestParameters parameters,
                          final boolean noSerialValidation,
                          final boolean netflowCollectorOnly,
                          final AtomicBoolean canceled,
                          final int netFlowExportPort) {

        statusMap = new HashMap<>();
        processError = false;

        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(connectionSettingsManager);
        ValidationUtils.checkNull(alertsManager);
        ValidationUtils.checkNull(snmpManager);
        ValidationUtils.checkNull(productModelManager);
        ValidationUtils.checkNull(serverSettings);
        ValidationUtils.checkNull(serverToNodeSettingsService);

        this.configManager = configManager;
        this.connectionSettingsManager = connectionSettingsManager;
        this.alertsManager = alertsManager;
        this.snmpManager = snmpManager;
        this.productModelManager = productModelManager;
        this.serverSettings = serverSettings;
        this.serverToNodeSettingsService = serverToNodeSettingsService;

        this.deviceModel = deviceModel;
        this.parameters = parameters;
        this.noSerialValidation = noSerialValidation;
        this.netflowCollectorOnly = netflowCollectorOnly;
        this.canceled = canceled;
        this.netFlowExportPort = netFlowExportPort;
    }

    @Override
    public void cancel() {
        // Only sets the flag; a running call() sees it at its next check, and a test already
        // inside doTest is not stopped by this method.
        canceled.set(true);
    }

    @Override
    public DeviceModel getDeviceModel() {
        return this.deviceModel;
    }

    @Override
    public DeviceModel call() throws Exception {
        // Dereferences the address, system name and vendor product, so a null in any of them
        // throws here before any state is changed.
        LOGGER.info("validation: " + deviceModel.getDeviceInfoModel().getAddress().format() + ", " + deviceModel.getDeviceInfoModel().getSystemName() + ", " + deviceModel.getDeviceInfoModel().getDeviceInfo().getVendorProduct().getModel());
        List<Test> failedTests = new ArrayList<>();
        boolean critical = false;
        boolean snmpFailed = false;
        // Cleared again so a second call() on the same instance does not inherit an earlier engine
        // error.
        processError = false;
        //update process state
        deviceModel.setConfigProperties(
            deviceModel.getConfigProperties().withTestProperties(
                deviceModel.getConfigProperties().getTestProperties().withTestStatus(TestProperties.TestProcessState.TESTS_STARTED)
            )
        );

        // First cancellation check, before any connection exists, so there is no engine to close;
        // the test map is not stored on this path.
        if (canceled.get()) {
            //canceled
            deviceModel.setConfigProperties(
                deviceModel.getConfigProperties().withTestProperties(
                    deviceModel.getConfigProperties().getTestProperties().withTestStatus(TestProperties.TestProcessState.TESTS_CANCELLED)
                )
            );
            deviceModel.setConfigProperties(
                deviceModel.getConfigProperties().withTestProperties(
                    deviceModel.getConfigProperties().getTestProperties().withCriticalTestState(TestProperties.CriticalTestsState.CRITICAL_TESTS_NOT_COMPLETED)
                )
            );
            deviceModel.setDeviceProperties(deviceModel.getDeviceProperties().withState(DeviceProcessState.COMPLETED));

            return deviceModel;
        }

        //setup cli connection

        final ConnectionInfo connectionInfo = DeviceModel.getConnectionInfo(deviceModel, connectionSettingsManager);

        // The engine is keyed by the serial already held in the model and connects using the
        // connection info built just above.
        setupEngine = new SetupEngineImpl(deviceModel.getDeviceInfoModel().getSerial(),
            connectionInfo,
            configManager,
            alertsManager,
            snmpManager,
            productModelManager,
            serverSettings,
            serverToNodeSettingsService,
            null
        );

        // Second check: the engine now exists, so its CLI connections are closed before returning.
        if (canceled.get()) {
            //canceled
            deviceModel.setConfigProperties(
                deviceModel.getConfigProperties().withTestProperties(
                    deviceModel.getConfigProperties().getTestProperties().withTestStatus(TestProperties.TestProcessState.TESTS_CANCELLED)
                )
            );
            deviceModel.setConfigProperties(
                deviceModel.getConfigProperties().withTestProperties(
                    deviceModel.getConfigProperties().getTestProperties().withCriticalTestState(TestProperties.CriticalTestsState.CRITICAL_TESTS_NOT_COMPLETED)
                )
            );
            closeEngine();
            deviceModel.setDeviceProperties(deviceModel.getDeviceProperties().withState(DeviceProcessState.COMPLETED));

            return deviceModel;
        }
        //collect device information
        try {
            // If identification fails the CLI connections are closed and the exception propagates,
            // leaving the model at TESTS_STARTED with its process state unchanged.
            setupEngine.identifyDevice();
        } catch (Exception e) {
            closeEngine();
            throw e;
        }

        //run the whole lot of them
        setupEngine.getTestEngine().resetTestEngineStatus();
        boolean snmpPassed = true; 
        try {
            for (Test test : Tests.getTests()) {
                // Once canceled is set, every remaining test is marked SKIPPED instead of run, so
                // the map still gets one entry per test.
                if (!canceled.get() && snmpPassed) {
                    // Tests that report they do not apply to these parameters and this engine are
                    // recorded as SKIPPED and never count as failures.
                    if (test.shouldTest(parameters, setupEngine)) {
                        //do the test
                        updateStatus(test, TestStatus.TESTING);
                        boolean success = true;

                        success = test.doTest(parameters, setupEngine);
                        if (success) {
                            updateStatus(test, TestStatus.SUCCEEDED);
                        } else {
                            // A failed critical test is recorded FAILED and a failed non-critical
                            // one UNSUPPORTED; both go into failedTests, which later decides
                            // between warnings and errors.
                            updateStatus(test, (test.isCritical() ? TestStatus.FAILED : TestStatus.UNSUPPORTED));
                            failedTests.add(test);
                            LOGGER.warn(deviceModel.getDeviceInfoModel().getAddress().format() + "- Failed Test: " + test.getName() + " : " + test.isCritical());
                        }
                    } else {
                        //don't test it
                        updateStatus(test, TestStatus.SKIPPED);
                    }
                } else {
                    // Reached only after cancellation.
                    updateStatus(test, TestStatus.SKIPPED);
                }
            }
        } catch (Exception e) {
            // An exception from a test closes the connections and is rethrown; the finally block
            // below still runs first, so CLI logging happens even on failure.
            closeEngine();
            throw e;
        } finally {

            // A DeviceId is built only when the config manager already knows a device with this
            // serial; otherwise null is passed to the logger handler.
            DeviceId deviceId = null;

            if (configManager.getDeviceInfo(deviceModel.getDeviceInfoModel().getSerial()) != null) {
                deviceId = new DeviceId(deviceModel.getDeviceInfoModel().getSerial(), deviceModel.getDeviceInfoModel().getSystemName());
            }
            // Passes the CLI output gathered by the test engine, with the address and monitor CLI
            // user names, to the shared logging and alerting handler.
            CliLoggerUtils.handleLoggingAndAlertingForCompoundCliLogger("Device Validation Tests",
                setupEngine.getTestEngine().getCompoundCliLogger(),
                deviceId,
                deviceModel.getDeviceInfoModel().getAddress(),
                deviceModel.getMonitorCliConnectionSettings().getUsername(),
                deviceModel.getMonitorCliConnectionSettings().getLaUsername(),
                alertsManager);

        }

        // Must run after the tests so the engine status reflects any connection or config error
        // they hit; it sets processError, which chooses the branch below.
        checkEngineStatus();

        // Example: no cancel and no engine error with zero failed tests gives
        // CRITICAL_TESTS_SUCCESSFUL; one non-critical failure gives
        // CRITICAL_TESTS_SUCCESSFUL_WITH_WARNINGS; any critical failure gives
        // CRITICAL_TESTS_SUCCESSFUL_WITH_ERRORS and the device details are not copied from the
        // engine.
        if ((!canceled.get()) && (!processError)) {
            if (failedTests.isEmpty()) {
                //pass
                //need to populate be monitor info model
                updateSuccessful();
                deviceModel.setConfigProperties(
                    deviceModel.getConfigProperties().withTestProperties(
                        deviceModel.getConfigProperties().getTestProperties().withCriticalTestState(processError ? TestProperties.CriticalTestsState.CRITICAL_TESTS_SUCCESSFUL_WITH_ERRORS : TestProperties.CriticalTestsState.CRITICAL_TESTS_SUCCESSFUL)
                    )
                );
            } else {
                //check for critical failures
                for (Test tc : failedTests) {
                    // A single critical test among any number of failures makes the whole result
                    // critical.
                    critical |= tc.isCritical();
                }
                // Only non-critical failures: the device details are still copied from the engine,
                // as on a full pass.
                if (!critical) {
                    //only warnings
                    updateSuccessful();
                    deviceModel.setConfigProperties(
                        deviceModel.getConfigProperties().withTestProperties(
                            deviceModel.getConfigProperties().getTestProperties().withCriticalTestState(processError ? TestProperties.CriticalTestsState.CRITICAL_TESTS_SUCCESSFUL_WITH_ERRORS : TestProperties.CriticalTestsState.CRITICAL_TESTS_SUCCESSFUL_WITH_WARNINGS)
                        )
                    );
                } else {
                    //critical failure
                    deviceModel.setConfigProperties(
                        deviceModel.getConfigProperties().withTestProperties(
                            deviceModel.getConfigProperties().getTestProperties().withCriticalTestState(TestProperties.CriticalTestsState.CRITICAL_TESTS_SUCCESSFUL_WITH_ERRORS)
                        )
                    );
                }
            }
            //set process state
            deviceModel.setConfigProperties(
                deviceModel.getConfigProperties().withTestProperties(
                    deviceModel.getConfigProperties().getTestProperties().withTestStatus(TestProperties.TestProcessState.TESTS_COMPLETE)
                )
            );
        } else {
            // Cancellation noticed after the tests: the engine is closed and the method returns
            // without storing the test map.
            if (canceled.get()) {
                //canceled
                deviceModel.setConfigProperties(
                    deviceModel.getConfigProperties().withTestProperties(
                        deviceModel.getConfigProperties().getTestProperties().withTestStatus(TestProperties.TestProcessState.TESTS_CANCELLED)
                    )
                );
                deviceModel.setConfigProperties(
                    deviceModel.getConfigProperties().withTestProperties(
                        deviceModel.getConfigProperties().getTestProperties().withCriticalTestState(TestProperties.CriticalTestsState.CRITICAL_TESTS_NOT_COMPLETED)
                    )
                );
                closeEngine();
                deviceModel.setDeviceProperties(deviceModel.getDeviceProperties().withState(DeviceProcessState.COMPLETED));

                return deviceModel;
            } else {
                //error
                deviceModel.setConfigProperties(
                    deviceModel.getConfigProperties().withTestProperties(
                        deviceModel.getConfigProperties().getTestProperties().withCriticalTestState(TestProperties.CriticalTestsState.CRITICAL_TESTS_SUCCESSFUL_WITH_ERRORS)
                    )
                );
                // An engine error still counts as TESTS_COMPLETE, and unlike cancellation it falls
                // through to store the test map and close the engine.
                deviceModel.setConfigProperties(
                    deviceModel.getConfigProperties().withTestProperties(
                        deviceModel.getConfigProperties().getTestProperties().withTestStatus(TestProperties.TestProcessState.TESTS_COMPLETE)
                    )
                );
            }
        }
        // Stores every status collected in the loop, including SKIPPED entries.
        deviceModel.setConfigProperties(
            deviceModel.getConfigProperties().withTestProperties(
                deviceModel.getConfigProperties().getTestProperties().withTestMap(statusMap)
            )
        );
        // Closes the CLI connections only after all engine data has been read, since
        // updateSuccessful queries the engine and its test engine.
        closeEngine();

        deviceModel.setDeviceProperties(deviceModel.getDeviceProperties().withState(DeviceProcessState.COMPLETED));
        return deviceModel;
    }

    /**
     * Guards against both a missing engine and a missing test engine, so it can be called from any
     * path that returns or throws after the engine is built.
     */
    private void closeEngine() {
        if (setupEngine != null && setupEngine.getTestEngine() != null) {
            setupEngine.getTestEngine().closeCliConnections();
        }
    }

    private void checkEngineStatus() {
        boolean enginesOK = false;

        // Only CONFIG_ERROR and CONNECTION_ERROR count as failures and set an error message on the
        // model; any other status is treated as OK.
        switch (setupEngine.getEngineStatus()) {
            case CONFIG_ERROR:
                deviceModel.setErrorMessage("Error Configuring Device");
                break;
            case CONNECTION_ERROR:
                deviceModel.setErrorMessage("Error Connecting to Device");
                break;
            default:
                enginesOK = true;
                break;
        }

        // Only ever sets the flag; clearing it happens at the start of call().
        if (!enginesOK) {
            processError = true;
        }
    }

    private void updateStatus(Test test, TestStatus status) {
        // Replaces any earlier status for the same test, so the map keeps one entry per test.
        statusMap.put(test, status);        
    }

    /**
     * Copies what the engine discovered into the model, setting each updated copy back before the
     * next step; the order matters where a later step reads an earlier one, as the client IP set
     * here is read back in the netflow section below.
     */
    private void updateSuccessful() {
        //update device with information (serial, model, deviceType, capabilities, clientIP)

        if ("XXX-XXX-XXXX".equals(deviceModel.getDeviceInfoModel().getSerial().getSerialString())) {
            DeviceSerial serial = setupEngine.getSerialNumber();
            LOGGER.debug("retrieving serial number: {}", serial);
            deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withSerial(serial));
        }

        final VendorProduct vendorProduct = setupEngine.getVendorProduct();
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withVendorProduct(vendorProduct));

        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withAddress(setupEngine.getAddress()));

        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withSystemName(setupEngine.getSystemName()));

        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withSystemLocation(setupEngine.getSystemLocation()));
        
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withSystemDescription(setupEngine.getSystemDescription()));

        deviceModel.setDeviceProperties(deviceModel.getDeviceProperties().withIsManageable(true));

        // The converted list is both stored on the model and used for automatic interface
        // selection below.
        List<ImmutableInterfaceNode> immutableInterfaceNodes = setupEngine.getSelectableInterfaceNodes().stream().map(InterfaceNode::toImmutable).collect(Collectors.toList());
        deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withInterfaceNodes(immutableInterfaceNodes));

        deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withInterfaceConfiguration(setupEngine.getInterfaceConfiguration()));
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withClientIp(setupEngine.getClientIp()));
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withNbarCapable(setupEngine.isCapableNBAR()));

        Set<String> existingSelectedInterfaces = deviceModel.getDeviceSettingsModel().getSelectedInterfaceNames();
        LOGGER.debug("selectedInterfaceNames: {}", existingSelectedInterfaces);
        // Interfaces are auto-selected only when none are selected yet, whether the set is null or
        // empty, so an existing selection is kept.
        if (existingSelectedInterfaces == null || existingSelectedInterfaces.size() == 0) {
            Set<String> selectedInterfaces = DiscoveryManagerUtils.autoSelectInterfaces(immutableInterfaceNodes);
            deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withSelectedInterfaceNames(selectedInterfaces));
            LOGGER.debug("autoSelecting interfaces: {}", selectedInterfaces);
        }

        // Marked QoS capable on every successful validation, without a capability check.
        deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withQosCapable());

        IpSlaCommandType ipslaType = setupEngine.getIpSlaType();
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withIpSlaType(ipslaType));
        // IP SLA capability is set for any type other than UNSUPPORTED; a null type would throw
        // here.
        if (!ipslaType.equals(IpSlaCommandType.UNSUPPORTED)) {
            deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withIpSLACapable());
        }

        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withNetflowCollectorCapable(setupEngine.isCapableNetFlowExport()));
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withHqfSupportDetected(setupEngine.isHqfSupported()));
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withMlsNetflowCapable(setupEngine.isCapableMlsNetFlow()));
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withMediatraceCapable(setupEngine.isCapableMediatrace()));
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withIsNbar2Capable(setupEngine.isNbar2Capable()));
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withIsFlexibleNetflowCapable(setupEngine.isFlexibleNetFlowSupported()));
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withPerfmonCapable(setupEngine.isCapablePerfmon()));
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withAvcCapable(setupEngine.isCapableAvc()));
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withIsUnifiedPerfmonCapable(setupEngine.isUnifiedPerfmonSupported()));

        // This flag also chooses the FNF config type below.
        boolean mlsNetflowCapable = setupEngine.isCapableMlsNetFlow();
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withMlsNetflowCapable(mlsNetflowCapable));

        // FNF config type is only set while adding or configuring the device
        if (deviceModel.isAdding() || deviceModel.isAddConfigure() || deviceModel.isConfiguring()) {
            // MLS NetFlow devices always get CAT6500; others get the type FnfConfigType.parse
            // derives from the vendor product.
            if (mlsNetflowCapable) {
                deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withFnfConfigType(FnfConfigType.CAT6500));
            } else {
                FnfConfigType fnfConfigType = FnfConfigType.parse(vendorProduct);
                deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withFnfConfigType(fnfConfigType));
            }
        }

        boolean extendedTraceRoute = setupEngine.isExtendedTraceRouteCapable();
        deviceModel.setDeviceInfoModel(deviceModel.getDeviceInfoModel().withExtendedTraceRouteCapable(extendedTraceRoute));
        // Routing capability is granted only when extended traceroute is supported.
        if (extendedTraceRoute) {
            deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withRoutingCapable());
        }

        // Asks the test engine whether CEF is enabled and stores the answer in the QoS properties.
        boolean isEnabledCef = setupEngine.getTestEngine().testEnabledCEF();
        deviceModel.setConfigProperties(deviceModel.getConfigProperties().withQosProperties(deviceModel.getConfigProperties().getQosProperties().withEnableCef(isEnabledCef)));
        LOGGER.debug("isEnabledCef: {}", isEnabledCef);

        ConfigModel configModel = setupEngine.getConfigModel();
        // Without a config model none of the netflow steps run and processError is set, which the
        // caller turns into CRITICAL_TESTS_SUCCESSFUL_WITH_ERRORS.
        if (configModel != null) {
        	deviceModel.setConfigProperties(deviceModel.getConfigProperties().withDeviceConfig(configModel));
            boolean netFlowCollectorConfigured = false;
            Ipv4Address clientIp = deviceModel.getDeviceInfoModel().getClientIp();
            final NetflowProperties netflowProps = deviceModel.getConfigProperties().getNetflowProperties();
            if (clientIp != null && netflowProps != null) {
                if (netflowProps.hasNetFlowExportDestination(clientIp, netFlowExportPort)) {
                    netFlowCollectorConfigured = true;
                }
            } 
        	// Set whether or not the client IP is null.
        	deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withNetflowCapable(clientIp, FlowType.NETFLOW));

            // Re-read after the device config was stored above; the flexible netflow properties
            // are dereferenced, so they must be present whenever the netflow properties are.
            NetflowProperties netflowProperties = deviceModel.getConfigProperties().getNetflowProperties();
            if (netflowProperties != null) {
                netflowProperties = netflowProperties.withNetFlowCollectorConfigured(netFlowCollectorConfigured);
                netflowProperties = netflowProperties.withFlexibleNetflowProperties(netflowProperties.getFlexibleNetflowProperties().withIsFlexibleNetflowAvailable(setupEngine.isFlexibleNetFlowSupported()));
                deviceModel.setConfigProperties(deviceModel.getConfigProperties().withNetflowProperties(netflowProperties));
            }
        } else {
            processError = true;
        }
    }
}
