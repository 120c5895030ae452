/*
 * Builds the per-device IP SLA configuration for a system test and returns it as a new
 * IpSlaSystemTest, reusing the test IDs, ports and group IDs of an earlier version of the same
 * test where they are still free. call first runs initUsedTestIdsAndPorts, which loads the config
 * model of each involved device on a five-thread pool and fills the maps of IDs and ports already
 * taken on the devices and by the other system tests. It then walks the connections (realtime) or
 * hub endpoints (applications) and, for each enabled test type and instance, asks
 * getAvailableTestId, getAvailableGroupId and getAvailablePort for values, which record what they
 * hand out so later requests in the same run skip them. Finally each source and responder device
 * gets a configuration status from getGroupConfigurationStatus. Progress reaches listeners as
 * devices finish loading, and cancel makes further config-model lookups return null.
 */
package com.melritix.lanet.client.ui.ipsla.system.test;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.concurrent.ThreadManager;
import com.melritix.commons.concurrent.progress.ProgressEvent;
import com.melritix.commons.concurrent.progress.ProgressListener;
import com.melritix.commons.concurrent.progress.Progressor;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.lang.UnsignedShortRange;
import com.melritix.commons.util.AsyncCacheLoadException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.IpSlaDeviceUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DhcpIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DnsIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FtpIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.HttpIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IcmpEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaVrf;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.JitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UdpEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.VideoIpSla;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ipsla.IpSlaDeviceConfigurationStatus;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTest;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestClientManager;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestConnection;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestEndPoint;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestGenericTest;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestImpl;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestTestId;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestType;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.qos.IpSlaConstants;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each run of call rebuilds its bookkeeping from scratch, because initUsedTestIdsAndPorts clears
 * every map before refilling it; the maps are then read and extended by the allocation helpers
 * during the build on the calling thread, while only config-model loading runs on worker threads.
 */
public class IpSlaSystemTestConfigurationGeneratorTask implements Cancellable<IpSlaSystemTest>, Progressor {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Checked at the start of getConfigModel, so after cancel every further config-model lookup
     * returns null and the rest of the run sees those devices as having no configuration; call
     * resets it to false when it starts, so a cancel issued before call has no effect.
     */
    private AtomicBoolean canceled = new AtomicBoolean();


    private final ClientServices services;
    private final IpSlaSystemTest existingSystemTest;
    private final IpSlaSystemTest systemTest;
    /**
     * Devices whose config model has been fetched at least once; the caller's set is stored as is
     * and updated in place, and it doubles as the lock guarding both it and failedReloadsMap
     * across the loader threads.
     */
    private final Set<DeviceSerial> reloadedDevices;
    /**
     * Devices whose load threw AsyncCacheLoadException, with that exception; getConfigModel does
     * not fetch them again, and getGroupConfigurationStatus copies the exception into the device's
     * status as its device error.
     */
    private final Map<DeviceSerial, Throwable> failedReloadsMap;

    /**
     * Group schedule ID per device for this run, seeded from the existing test's group schedules
     * so an edited test keeps its group IDs, and otherwise filled lazily by getAvailableGroupId.
     */
    private final Map<DeviceSerial, String> testGroupIdsMap;
    /**
     * Test IDs handed out so far in this run, per source device, so a later request on the same
     * device skips them.
     */
    private final Map<DeviceSerial, Set<String>> testDevicesUsedTestIdsMap;
    /**
     * Test IDs off limits per device: those configured on the device but not owned by the edited
     * test, plus those used by the other system tests.
     */
    private final Map<DeviceSerial, Set<String>> devicesUsedTestIdsMap;

    /**
     * Ports already taken per device, by other system tests or by IP SLA tests configured on the
     * device outside the edited test.
     */
    private final Map<DeviceSerial, Set<Integer>> devicesUsedPortMap;
    /**
     * Ports assigned in this run, per device; getAvailablePort checks both this set and
     * devicesUsedPortMap.
     */
    private final Map<DeviceSerial, Set<Integer>> testDevicesUsedPortMap;

    /**
     * Copy-on-write so setProgress can iterate while listeners are added or removed, since
     * progress is reported from worker threads.
     */
    private final List<ProgressListener> progressListeners;
    /**
     * Volatile because worker threads write it during loading while other threads may read it
     * through getProgress.
     */
    private volatile double progress = 0;


    /**
     * Creates a task for a new system test, so every test ID, port and group ID is freshly
     * allocated. Null reload collections are replaced by empty ones; otherwise the caller's set
     * and map are updated in place as devices load or fail.
     */
    public IpSlaSystemTestConfigurationGeneratorTask(ClientServices services, IpSlaSystemTest systemTest, Set<DeviceSerial> reloadedDevices, Map<DeviceSerial, Throwable> failedReloadsMap) {
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(systemTest);
        this.services = services;
        this.existingSystemTest = null;
        this.systemTest = systemTest;
        this.reloadedDevices = reloadedDevices != null ? reloadedDevices : new HashSet<>();
        this.failedReloadsMap = failedReloadsMap != null ? failedReloadsMap : new HashMap<>();

        testGroupIdsMap = new HashMap<>();
        testDevicesUsedTestIdsMap = new HashMap<>();
        devicesUsedTestIdsMap = new HashMap<>();
        devicesUsedPortMap = new HashMap<>();
        testDevicesUsedPortMap = new HashMap<>();
        progressListeners = new CopyOnWriteArrayList<>();
    }


    /**
     * Creates a task that regenerates an edited system test: entries of existingSystemTest that
     * match by connection, type and instance get their old test ID and port back when those are
     * still free, and device group IDs are carried over. Both tests must be non-null.
     */
    public IpSlaSystemTestConfigurationGeneratorTask(ClientServices services, IpSlaSystemTest existingSystemTest, IpSlaSystemTest systemTest, Set<DeviceSerial> reloadedDevices, Map<DeviceSerial, Throwable> failedReloadsMap) {
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(existingSystemTest);
        ValidationUtils.checkNull(systemTest);
        this.services = services;
        this.existingSystemTest = existingSystemTest;
        this.systemTest = systemTest;
        this.reloadedDevices = reloadedDevices != null ? reloadedDevices : new HashSet<>();
        this.failedReloadsMap = failedReloadsMap != null ? failedReloadsMap : new HashMap<>();

        testGroupIdsMap = new HashMap<>();
        testDevicesUsedTestIdsMap = new HashMap<>();
        devicesUsedTestIdsMap = new HashMap<>();
        devicesUsedPortMap = new HashMap<>();
        testDevicesUsedPortMap = new HashMap<>();
        progressListeners = new CopyOnWriteArrayList<>();
    }


    /**
     * Only raises the flag; a cache load already in progress continues, but every later
     * getConfigModel call returns null.
     */
    @Override
    public void cancel() {
        canceled.set(true);
    }


    public boolean isCanceled() {
        return canceled.get();
    }


    /**
     * Builds the tests device by device, then wraps them with the input test's settings into a new
     * IpSlaSystemTest carrying the per-device statuses, responders and the ordered edit sequence.
     * A test type the chosen mode does not support raises IllegalArgumentException out of this
     * method, while an AsyncCacheLoadException only drops the one test being built.
     */
    @Override
    public IpSlaSystemTest call() throws Exception {
        // Cleared so the run proceeds even after an earlier cancel; initUsedTestIdsAndPorts has to
        // come next, since every allocator below reads the maps it fills.
        this.canceled.set(false);

        // Init used ids and ports
        initUsedTestIdsAndPorts();

        // Create the device tests
        Map<DeviceSerial, List<IpSla>> deviceTestsMap = new HashMap<>();
        // One IpSlaSystemTestTestId per created test, in creation order; a later regeneration
        // reads it back through existingSystemTest to reuse IDs and ports.
        List<IpSlaSystemTestTestId> testEditSequence = new ArrayList<>();
        // Destination devices of realtime tests; the applications branch never adds to it.
        Set<DeviceSerial> responderSet = new HashSet<>();

        // Kept as given for realtime tests; the applications branch replaces it with endpoints
        // built from the test destinations.
        List<IpSlaSystemTestEndPoint> spokeEndPoints = systemTest.getSpokeEndPoints();

        // Realtime mode: tests run between device pairs from getTestConnections, one per
        // connection, enabled type, instance number and direction.
        if (systemTest.getType() == IpSlaSystemTestType.REALTIME) {
            // Real Time
            List<IpSlaSystemTestConnection> connections = IpSlaSystemTestUiUtils.getTestConnections(systemTest);

            for (IpSlaSystemTestConnection connection : connections) {
                for (IpSla.Type testType : systemTest.getEnabledTestTypesSet()) {
                    IpSlaSystemTestGenericTest genericTest = systemTest.getGenericTestSettings().get(testType);

                    // Instance numbers start at 1 and are part of the key used to find a matching
                    // entry of the existing test, so the same instance number maps back to the
                    // same test ID.
                    for (int instance = 1; instance <= genericTest.getInstances(); instance++) {

                        for (ConnectionDirection direction : ConnectionDirection.values()) {
                            // Unidirectional connections get only the NORMAL pass and
                            // bidirectional ones both, so with 2 instances a bidirectional
                            // connection produces 4 tests per type.
                            if (connection.isBidirectional() || (!connection.isBidirectional() && direction == ConnectionDirection.NORMAL)) {
                                IpSlaSystemTestConnection testConnection;
                                DeviceSerial sourceDevice;
                                IpAddress sourceIp;
                                DeviceSerial destinationDevice;
                                IpAddress destIp;
                                if (direction == ConnectionDirection.NORMAL) {
                                    testConnection = connection;
                                    sourceDevice = connection.getSource().getDeviceSerial();
                                    sourceIp = connection.getSource().getIpAddress();
                                    destinationDevice = connection.getDestination().getDeviceSerial();
                                    destIp = connection.getDestination().getIpAddress();
                                } else {
                                    // The reversed copy swaps source and destination, giving the
                                    // far device its own source-side test and its own key in the
                                    // edit sequence.
                                    testConnection = new IpSlaSystemTestConnection(connection.getDestination(), connection.getSource(), connection.isBidirectional());

                                    sourceDevice = connection.getDestination().getDeviceSerial();
                                    sourceIp = connection.getDestination().getIpAddress();
                                    destinationDevice = connection.getSource().getDeviceSerial();
                                    destIp = connection.getSource().getIpAddress();
                                }

                                // Reuses the existing test's ID for the same connection, type and
                                // instance when still free, otherwise takes the lowest free number
                                // on the source device.
                                String testId = getAvailableTestId(testConnection, testType, instance);

                                List<IpSla> testList = deviceTestsMap.get(sourceDevice);

                                if (testList == null) {
                                    testList = new ArrayList<>();
                                    deviceTestsMap.put(sourceDevice, testList);
                                }

                                IpSla test = null;

                                // The group ID is the source device's group schedule ID, which
                                // getAvailableGroupId keeps fixed for the whole run, so every test
                                // from this device lands in the same group.
                                IpSlaSystemTestTestId systemTestTestId = new IpSlaSystemTestTestId(testConnection, getAvailableGroupId(sourceDevice), testType, instance, testId);

                                try {
                                    String vrf = systemTest.getGenericVrf();

                                    switch (testType) {
                                        case ECHO:
                                            // ICMP echo needs no ports; the null argument is the
                                            // source interface, which only the applications branch
                                            // looks up.
                                            test = new IcmpEchoIpSla(testId, destIp.format(), sourceIp.format(), null,
                                                    IpSlaConstants.SIZE_DEFAULT, false);

                                            test = test.setTag(systemTest.getName());
                                            // A blank generic VRF is passed as null rather than as
                                            // an empty string.
                                            test = ((IpSlaVrf) test).setVrf((vrf == null || vrf.isEmpty()) ? null : vrf);
                                            break;
                                        case VIDEO:
                                            // Traffic profile, duration and VRF come from the
                                            // generic video settings when present and are null
                                            // otherwise.
                                            VideoIpSla genericVideoTest = (VideoIpSla) genericTest.getGenericSettings();
                                            // Source and destination ports are allocated on their
                                            // own devices from the same type's port range, each
                                            // device's sets being checked separately.
                                            Integer sourcePort = getAvailablePort(systemTestTestId, sourceDevice);
                                            Integer destinationPort = getAvailablePort(systemTestTestId, destinationDevice);

                                            test = new VideoIpSla(testId, sourceIp.format(), sourcePort, destIp.format(), destinationPort, genericVideoTest != null ? genericVideoTest.getTrafficProfile() : null, genericVideoTest != null ? genericVideoTest.getDuration() : null, genericVideoTest != null ? genericVideoTest.getVrf() : null);

                                            test = test.setTag(systemTest.getName());
                                            test = ((IpSlaVrf) test).setVrf((vrf == null || vrf.isEmpty()) ? null : vrf);
                                            break;
                                        case JITTER:
                                            Integer jitterSourcePort = getAvailablePort(systemTestTestId, sourceDevice);
                                            Integer jitterDestinationPort = getAvailablePort(systemTestTestId, destinationDevice);
                                            // JitterIpSla takes the destination address and port
                                            // before the source address and port, unlike
                                            // VideoIpSla.
                                            test = new JitterIpSla(testId, destIp.format(), jitterDestinationPort, sourceIp.format(), jitterSourcePort);

                                            test = test.setTag(systemTest.getName());

                                            JitterIpSla genericJitterTest = (JitterIpSla) genericTest.getGenericSettings();
                                            // The TOS value comes from the generic jitter
                                            // settings.
                                            test = test.setTos(genericJitterTest.getTos());
                                            test = ((IpSlaVrf) test).setVrf((vrf == null || vrf.isEmpty()) ? null : vrf);
                                            break;
                                        default:
                                            // Not caught by the handler below, so an unsupported
                                            // enabled type ends the whole run.
                                            throw new IllegalArgumentException(testType + " is not a supported IP SLA test type");
                                    }

                                    // Only a test that was built reaches the device list, the edit
                                    // sequence and the responder set; the catch below skips all
                                    // three.
                                    testList.add(test);

                                    testEditSequence.add(systemTestTestId);

                                    // The destination has to answer realtime probes, so it is
                                    // recorded as a responder and later gets a status of its own.
                                    responderSet.add(destinationDevice);
                                } catch (AsyncCacheLoadException acle) {
                                    // The test for this connection, type, instance and direction
                                    // is left out and the loops carry on.
                                    LOGGER.warn("Unable to get available ports", acle);
                                }
                            }
                        }
                    }
                }
            }
        } else if (systemTest.getType() == IpSlaSystemTestType.APPLICATIONS) {
            // Applications
            IpSlaSystemTestConnection connection;
            IpSla ipSlaTest;
            // A fresh list, so the spokes describe the application destinations instead of the
            // endpoints supplied with the settings.
            spokeEndPoints = new ArrayList<>();
            // Spoke endpoints are collected only while the first hub is processed, since every hub
            // tests the same generic destinations; with two types of one instance each, the first
            // hub adds two spokes and later hubs add none.
            boolean isFirstTestIteration = true;

            for (IpSlaSystemTestEndPoint hub : systemTest.getHubEndPoints()) {
                for (IpSla.Type testType : systemTest.getEnabledTestTypesSet()) {
                    IpSlaSystemTestGenericTest genericTest = systemTest.getGenericTestSettings().get(testType);

                    for (int instance = 1; instance <= genericTest.getInstances(); instance++) {
                        // Each instance uses the same generic settings, so instances differ only
                        // in instance number and test ID.
                        ipSlaTest = genericTest.getGenericSettings();

                        IpSlaSystemTestEndPoint destEndPoint = IpSlaSystemTestEndPoint.newInstance(ipSlaTest.getDestAddress());

                        // Application tests always run one way from the hub, whose device becomes
                        // the source that owns the test.
                        connection = new IpSlaSystemTestConnection(hub, destEndPoint, false);

                        String testId = getAvailableTestId(connection, testType, instance);

                        List<IpSla> testList = deviceTestsMap.get(hub.getDeviceSerial());

                        if (testList == null) {
                            testList = new ArrayList<>();
                            deviceTestsMap.put(hub.getDeviceSerial(), testList);
                        }

                        IpSla test = null;

                        String sourceAddressString = hub.getIpAddress().format();
                        String destinationString = null;

                        switch (testType) {
                            case DHCP:
                                // The destination string is the endpoint's toString, which also
                                // feeds the spoke endpoint added below.
                                destinationString = connection.getDestination().toString();
                                test = new DhcpIpSla(testId, destinationString, sourceAddressString, null, null, null);

                                break;
                            case DNS:
                                destinationString = connection.getDestination().toString();

                                // The name server comes from the generic DNS settings, which are
                                // therefore cast to DnsIpSla.
                                String nameServer = ((DnsIpSla) ipSlaTest).getNameServerAddress();

                                test = new DnsIpSla(testId, destinationString, nameServer, sourceAddressString, null);

                                break;
                            case FTP:
                                destinationString = connection.getDestination().toString();
                                test = new FtpIpSla(testId, destinationString, sourceAddressString, false);

                                break;
                            case HTTP:
                                destinationString = connection.getDestination().toString();

                                test = new HttpIpSla(testId, true, destinationString, sourceAddressString, null, null,
                                        null, false, null);

                                break;
                            case ECHO:
                                destinationString = connection.getDestination().toString();

                                HierarchyMonitorModel hierarchyModel = services.getHierarchyMonitorModel();

                                // Unlike realtime echo, the source interface is looked up from the
                                // hierarchy model for the hub's device and address.
                                String interfaceName = IpSlaDeviceUtils.getDeviceInterfaceName(hierarchyModel,
                                        hub.getDeviceSerial(), hub.getIpAddress());

                                test = new IcmpEchoIpSla(testId, destinationString, sourceAddressString, interfaceName,
                                        IpSlaConstants.SIZE_DEFAULT, false);

                                break;
                            default:
                                throw new IllegalArgumentException(testType + " is not a supported IP SLA test type");
                        }

                        if (isFirstTestIteration && destinationString != null) {
                            spokeEndPoints.add(IpSlaSystemTestEndPoint.newInstance(destinationString));
                        }

                        // Application tests carry the system test name as their tag but, unlike
                        // realtime tests, get no VRF.
                        test = test.setTag(systemTest.getName());

                        testList.add(test);

                        // The edit sequence entry is created after the test is stored, with the
                        // hub's group ID and the same ID given to the test.
                        IpSlaSystemTestTestId systemTestTestId = new IpSlaSystemTestTestId(connection, getAvailableGroupId(hub.getDeviceSerial()), testType, instance, testId);

                        testEditSequence.add(systemTestTestId);
                    }
                }

                // Cleared after the first hub so its destinations are the only ones turned into
                // spokes.
                isFirstTestIteration = false;
            }
        }

        // Get the configuration status for the devices in the system test
        Map<DeviceSerial, IpSlaDeviceConfigurationStatus> configuredTestsMap = new HashMap<>();

        // Source devices come first: getGroupConfigurationStatus removes each one from
        // responderSet, marking devices that both send and respond as responders while keeping
        // them out of the next loop.
        for (Map.Entry<DeviceSerial, List<IpSla>> entry : deviceTestsMap.entrySet()) {
            IpSlaDeviceConfigurationStatus groupConfigurationStatus = getGroupConfigurationStatus(entry.getKey(), entry.getValue(), responderSet);
            configuredTestsMap.put(entry.getKey(), groupConfigurationStatus);
        }

        if (!responderSet.isEmpty()) {
            List<IpSla> emptyList = new ArrayList<>();
            // Iterates a copy because each getGroupConfigurationStatus call removes its device
            // from responderSet.
            Set<DeviceSerial> responderSetCopy = new LinkedHashSet<>(responderSet);
            for (DeviceSerial deviceSerial : responderSetCopy) {
                // Responder-only devices get an empty test list, so their status carries no group
                // schedule, only the responder flag.
                IpSlaDeviceConfigurationStatus groupConfigurationStatus = getGroupConfigurationStatus(deviceSerial, emptyList, responderSet);
                configuredTestsMap.put(deviceSerial, groupConfigurationStatus);
            }
        }

        // Everything except the generated statuses, responders, spokes and edit sequence is taken
        // unchanged from the input test.
        IpSlaSystemTest newSystemTest = IpSlaSystemTestImpl.newInstance(systemTest.getUuid(), systemTest.getName(),
                systemTest.getType(), systemTest.getTopologyType(), systemTest.getDirection(),
                systemTest.getHubEndPoints(), spokeEndPoints, systemTest.getEnabledTestTypesSet(),
                systemTest.getGenericTestSettings(), systemTest.getGenericVrf(), systemTest.getGenericSchedule(),
                configuredTestsMap, responderSet, testEditSequence);

        // Reported only once building is done, since loading alone stops short of 1.
        setProgress(1.d);

        return newSystemTest;
    }


    public double getProgress() {
        return progress;
    }


    /**
     * Stores the value and notifies each current listener synchronously on the calling thread,
     * which during loading is a worker thread.
     */
    public void setProgress(double progress) {
        this.progress  = progress;

        for (ProgressListener listener : progressListeners) {
            ProgressEvent progressEvent = new ProgressEvent(this, progress);
            listener.progressChanged(progressEvent);
        }
    }

    /**
     * Null listeners are ignored here, as they are by removeProgressListener.
     */
    public void addProgressListener(ProgressListener progressListener) {
        if (progressListener != null) {
            progressListeners.add(progressListener);
        }
    }

    public void removeProgressListener(ProgressListener progressListener) {
        if (progressListener != null) {
            progressListeners.remove(progressListener);
        }
    }


    /**
     * Counts the directed tests one type instance needs: a bidirectional connection counts twice,
     * so two bidirectional connections and one one-way connection give 5.
     */
    private int getTotalConnectionCount(List<IpSlaSystemTestConnection> connections) {
        int result = 0;

        for (IpSlaSystemTestConnection connection : connections) {
            if (connection.isBidirectional()) {
                result += 2;
            } else {
                result += 1;
            }
        }

        return result;
    }


    /**
     * Sums the instance counts over every entry of the given map; instances of 2 and 3 give 5.
     */
    private int getTotalGenericTestInstances(Map<IpSla.Type, IpSlaSystemTestGenericTest> genericTests) {
        int result = 0;

        for (IpSlaSystemTestGenericTest genericTest : genericTests.values()) {
            result += genericTest.getInstances();
        }

        return result;
    }


    /**
     * Adds to usedPortMap the ports of the device's configured JITTER, VIDEO and UDP_ECHO tests,
     * skipping IDs listed for the device in ignoreTestsMap. The source port goes under this
     * device, the destination port under the device configManager resolves from the destination
     * address. Nothing is added when the config model is unavailable.
     */
    private void getDeviceUsedPorts(DeviceSerial deviceSerial, Map<DeviceSerial, Set<Integer>> usedPortMap, Map<DeviceSerial, Set<String>> ignoreTestsMap) {
        ConfigModel configModel = getConfigModel(deviceSerial);
        SdfConfigManager configManager = services.getSdfConfigManager();

        if (configModel != null) {
            List<IpSla> ipSlaTests = configModel.getIpSlas();

            // Check each IP SLA test on the device for configured ports
            for (IpSla test : ipSlaTests) {
                // The ignored IDs are those of the edited test, whose ports may be handed out
                // again.
                Set<String> ignoreTestIdsSet = ignoreTestsMap.get(deviceSerial);

                if (ignoreTestIdsSet != null && ignoreTestIdsSet.contains(test.getId())) {
                    continue;
                }

                // Only check tests with port configurations
                if (test.getType() == IpSla.Type.JITTER || test.getType() == IpSla.Type.VIDEO || test.getType() == IpSla.Type.UDP_ECHO) {
                    DeviceSerial destinationDeviceSerial = null;

                    try {
                        // An empty or unparsable destination leaves the device unresolved, so only
                        // the source port is recorded.
                        destinationDeviceSerial = (test.getDestAddress() != null && !"".equals(test.getDestAddress()))
                                ? configManager.getDeviceSerialForAddress(IpAddress.parse(test.getDestAddress())) : null;
                    } catch (ParseException e) {
                        /* Ignore */
                    }

                    // The source set is created even when the test has no source port.
                    Set<Integer> usedSourcePorts = usedPortMap.get(deviceSerial);
                    if (usedSourcePorts == null) {
                        usedSourcePorts = new HashSet<>();
                        usedPortMap.put(deviceSerial, usedSourcePorts);
                    }

                    Set<Integer> usedDestPorts = null;

                    if (destinationDeviceSerial != null) {
                        usedDestPorts = usedPortMap.get(destinationDeviceSerial);
                        if (usedDestPorts == null) {
                            usedDestPorts = new HashSet<>();
                            usedPortMap.put(destinationDeviceSerial, usedDestPorts);
                        }
                    }

                    Integer sourcePort = null;
                    Integer destinationPort = null;

                    // Add the port value from the config model test
                    switch (test.getType()) {
                        case VIDEO:
                            VideoIpSla videoTest = (VideoIpSla)test;
                            sourcePort = videoTest.getSourcePort();
                            destinationPort = videoTest.getDestPort();
                            break;
                        case JITTER:
                            JitterIpSla jitterTest = (JitterIpSla)test;
                            sourcePort = jitterTest.getSourcePort();
                            destinationPort = jitterTest.getDestPort();
                            break;
                        case UDP_ECHO:
                            UdpEchoIpSla udpEchoTest = (UdpEchoIpSla)test;
                            sourcePort = udpEchoTest.getSourcePort();
                            destinationPort = udpEchoTest.getDestPort();
                            break;
                        default:
                            break;
                    }

                    if (sourcePort != null) {
                        usedSourcePorts.add(sourcePort);
                    }

                    // A destination port is recorded only when the destination maps to a known
                    // device.
                    if (destinationDeviceSerial != null && destinationPort != null) {
                        usedDestPorts.add(destinationPort);
                    }
                }
            }
        }
    }


    /**
     * Collects the test IDs and ports of one system test into the given maps, either of which may
     * be null to skip it. Before recording ports it aligns the test's stored ports with those in
     * the source device's cached config model and, where they differ, replaces the device status
     * in systemTest's configured-tests map with one whose group schedule holds the corrected test.
     */
    private void getUsedIdsAndPortsInSystemTest(IpSlaSystemTest systemTest, Map<DeviceSerial, Set<String>> usedIdMap, Map<DeviceSerial, Set<Integer>> usedPortMap) {
        SdfConfigManager configManager = services.getSdfConfigManager();
        ConfigModelCache configModelCache = services.getConfigModelCache();

        // Check each configured test for IDs and ports and add them to the maps
        for (IpSlaSystemTestTestId systemTestTestId : systemTest.getTestEditSequence()) {
            IpSlaSystemTestConnection connection = systemTestTestId.getConnection();
            DeviceSerial sourceDeviceSerial = connection.getSource().getDeviceSerial();

            // Entries whose source device has no status, or whose ID is missing from that status,
            // are skipped.
            IpSlaDeviceConfigurationStatus deviceConfigStatus = systemTest.getConfiguredTests().get(sourceDeviceSerial);
            if (deviceConfigStatus == null) {
                continue;
            }

            IpSla ipSla = deviceConfigStatus.getIpSlaTest(systemTestTestId.getTestId());
            if (ipSla == null) {
                continue;
            }

            // IDs are recorded under the source device, since that device owns the test.
            if (usedIdMap != null) {
                Set<String> idSet =  usedIdMap.get(sourceDeviceSerial);
                if (idSet == null) {
                    idSet = new HashSet<>();
                    usedIdMap.put(sourceDeviceSerial, idSet);
                }
                idSet.add(ipSla.getId());
            }

            // Only check tests with port configurations
            if (systemTestTestId.getTestType() == IpSla.Type.VIDEO || systemTestTestId.getTestType() == IpSla.Type.JITTER || systemTestTestId.getTestType() == IpSla.Type.UDP_ECHO) {
                // Get ports for source and destination
                Integer sourcePort = null;
                Integer destPort = null;

                switch (systemTestTestId.getTestType()) {
                    case VIDEO:
                        VideoIpSla videoTest = (VideoIpSla)ipSla;
                        sourcePort = videoTest.getSourcePort();
                        destPort = videoTest.getDestPort();
                        break;
                    case JITTER:
                        JitterIpSla jitterTest = (JitterIpSla)ipSla;
                        sourcePort = jitterTest.getSourcePort();
                        destPort = jitterTest.getDestPort();
                        break;
                    case UDP_ECHO:
                        UdpEchoIpSla udpEchoTest = (UdpEchoIpSla)ipSla;
                        sourcePort = udpEchoTest.getSourcePort();
                        destPort = udpEchoTest.getDestPort();
                        break;
                    default:
                        break;
                }

                // The cached config model is consulted only when the device status has no device
                // error.
                ConfigModel configModel = deviceConfigStatus.getDeviceError() != null ? null : configModelCache.getCachedValue(sourceDeviceSerial);

                // The device's own copy of the test is looked up by the same test ID.
                IpSla deviceIpSla = configModel != null && configModel.hasIpSla(systemTestTestId.getTestId()) ? configModel.getIpSla(systemTestTestId.getTestId()) : null;

                Integer deviceSourcePort = null;
                Integer deviceDestPort = null;

                // Check if device configuration has a port mismatch and if so update the port and save it
                if (deviceIpSla != null) {
                    switch (deviceIpSla.getType()) {
                        case VIDEO:
                            VideoIpSla videoTest = (VideoIpSla)deviceIpSla;
                            deviceSourcePort = videoTest.getSourcePort();
                            deviceDestPort = videoTest.getDestPort();
                            break;
                        case JITTER:
                            JitterIpSla jitterTest = (JitterIpSla)deviceIpSla;
                            deviceSourcePort = jitterTest.getSourcePort();
                            deviceDestPort = jitterTest.getDestPort();
                            break;
                        case UDP_ECHO:
                            UdpEchoIpSla udpEchoTest = (UdpEchoIpSla)deviceIpSla;
                            deviceSourcePort = udpEchoTest.getSourcePort();
                            deviceDestPort = udpEchoTest.getDestPort();
                            break;
                        default:
                            break;
                    }
                }

                boolean updatePort = false;

                // The device value wins: a stored source port of 5000 with 5004 on the device
                // becomes 5004, and the status is rebuilt.
                if (deviceSourcePort != null && !deviceSourcePort.equals(sourcePort)) {
                    sourcePort = deviceSourcePort;
                    updatePort = true;
                }

                if (deviceDestPort != null && !deviceDestPort.equals(destPort)) {
                    destPort = deviceDestPort;
                    updatePort = true;
                }

                // Addresses, traffic profile, duration, VRF and control flag come from the stored
                // test; only the ports take the device values.
                if (updatePort) {
                    IpSla newIpSla = null;
                    switch (systemTestTestId.getTestType()) {
                        case VIDEO:
                            VideoIpSla videoTest = (VideoIpSla)ipSla;
                            newIpSla = new VideoIpSla(videoTest.getId(), videoTest.getSourceAddress(), sourcePort, videoTest.getDestAddress(), destPort, videoTest.getTrafficProfile(), videoTest.getDuration(), videoTest.getVrf());
                            // The rebuilt video test is given the default frequency.
                            newIpSla = newIpSla.setFrequency(IpSlaConstants.FREQUENCY_DEFAULT);
                            break;
                        case JITTER:
                            JitterIpSla jitterTest = (JitterIpSla)ipSla;
                            newIpSla = new JitterIpSla(jitterTest.getId(), jitterTest.getDestAddress(), destPort, jitterTest.getSourceAddress(), sourcePort);
                            break;
                        case UDP_ECHO:
                            UdpEchoIpSla udpEchoTest = (UdpEchoIpSla)ipSla;
                            newIpSla = new UdpEchoIpSla(udpEchoTest.getId(), udpEchoTest.getDestAddress(), destPort, udpEchoTest.getSourceAddress(), sourcePort, udpEchoTest.isControl());
                            break;
                        default:
                            break;
                    }

                    if (newIpSla != null) {
                        // Update system test
                        List<IpSla> tests = new ArrayList<>();
                        IpSlaGroupSchedule groupSchedule = deviceConfigStatus.getGroupSchedule();

                        // Every other test in the group is kept, then the list is sorted the same
                        // way new group schedules are.
                        for (IpSla test : groupSchedule.getIpslas()) {
                            if (test.getId().equals(newIpSla.getId())) {
                                tests.add(newIpSla);
                            } else {
                                tests.add(test);
                            }
                        }

                        // The group schedule keeps its ID and timing fields; only its test list
                        // changes.
                        IpSlaGroupSchedule newGroupSchedule = new IpSlaGroupSchedule(groupSchedule.getId(), groupSchedule
                                .getSchedulePeriod(), IpSlaSystemTestUiUtils.sortIpSlaTests(tests), groupSchedule
                                        .getFrequency(), groupSchedule.getStartTime(), groupSchedule.getLife(),
                                groupSchedule.getAgeOut());
                        IpSlaDeviceConfigurationStatus newDeviceConfigStatus = new IpSlaDeviceConfigurationStatus(deviceConfigStatus.getDeviceSerial(), newGroupSchedule,
                                deviceConfigStatus.isResponder(), deviceConfigStatus.isConfigured(), deviceConfigStatus.getDeviceError(),
                                deviceConfigStatus.getValidationErrors(), deviceConfigStatus.getConfigurationErrors());
                        // Writes into the map returned by the system test, so the passed-in test
                        // itself is updated.
                        systemTest.getConfiguredTests().put(sourceDeviceSerial, newDeviceConfigStatus);
                    }
                }

                // Ports are recorded after the alignment above, so the device values are the ones
                // marked as used.
                if (usedPortMap != null) {
                    Set<Integer> sourcePortSet = usedPortMap.get(connection.getSource().getDeviceSerial());

                    if (sourcePortSet == null) {
                        sourcePortSet = new HashSet<>();
                        usedPortMap.put(connection.getSource().getDeviceSerial(), sourcePortSet);
                    }

                    // The source port goes under the connection's source device.
                    sourcePortSet.add(sourcePort);

                    DeviceSerial destDeviceSerial = null;

                    // A device endpoint names its device directly; other endpoints are mapped from
                    // their IP address, and an address that matches no device leaves the
                    // destination port unrecorded.
                    if (connection.getDestination().getType() == IpSlaSystemTestEndPoint.Type.DEVICE) {
                        destDeviceSerial = connection.getDestination().getDeviceSerial();
                    } else {
                        destDeviceSerial = configManager.getDeviceSerialForAddress(
                                connection.getDestination().getIpAddress());
                    }

                    if (destDeviceSerial != null) {
                        Set<Integer> destPortSet = usedPortMap.get(destDeviceSerial);

                        if (destPortSet == null) {
                            destPortSet = new HashSet<>();
                            usedPortMap.put(destDeviceSerial, destPortSet);
                        }

                        destPortSet.add(destPort);
                    }
                }
            }
        }
    }


    /**
     * Runs getUsedIdsAndPortsInSystemTest over every system test the manager holds except the one
     * whose UUID equals skipTest; a null skipTest includes them all.
     */
    private void getUsedIdsAndPortsInAllSystemTests(UUID skipTest, Map<DeviceSerial, Set<String>> usedIdMap, Map<DeviceSerial, Set<Integer>> usedPortMap) {
        IpSlaSystemTestClientManager manager = services.getIpSlaSystemTestManager();

        // Check all other system tests for used IDs and ports
        for (IpSlaSystemTest systemTestLocal : manager.getTests()) {
            if (skipTest == null || (skipTest != null && !skipTest.equals(systemTestLocal.getUuid()))) {
                getUsedIdsAndPortsInSystemTest(systemTestLocal, usedIdMap, usedPortMap);
            }
        }
    }


    /**
     * Rebuilds all lookup maps for one run. It first loads, on a pool of five threads, the config
     * model of every device used by the existing or new test and blocks until each load returns,
     * so later lookups take the getValue path of getConfigModel. Any exception or interruption
     * while waiting is rethrown as IllegalStateException.
     */
    private void initUsedTestIdsAndPorts() {
        Set<DeviceSerial> deviceSet = new HashSet<>();

        if (existingSystemTest != null) {
            Set<DeviceSerial> oldDeviceSet = IpSlaSystemTestUiUtils.getUsedDeviceSet(services, existingSystemTest);
            deviceSet.addAll(oldDeviceSet);
        }

        if (systemTest != null) {
            Set<DeviceSerial> newDeviceSet = IpSlaSystemTestUiUtils.getUsedDeviceSet(services, systemTest);
            deviceSet.addAll(newDeviceSet);
        }

        // One extra step keeps loading progress below 1: with 4 devices the loaders report 0.2,
        // 0.4, 0.6 and 0.8, and call reports 1 at the end.
        double totalOperations = deviceSet.size() + 1;

        ThreadManager threadManager = services.getThreadManager();
        ExecutorService executor = threadManager.createFixedExecutorService(5, "IP SLA System Test Configuration Generator");

        AtomicInteger completedOperations = new AtomicInteger();

        try {
            // One count per device; each runnable counts down after its load has returned.
            CountDownLatch latch = new CountDownLatch(deviceSet.size());

            for (final DeviceSerial deviceSerial : deviceSet) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Called for its side effect of recording the device in reloadedDevices or
                        // failedReloadsMap; the model is fetched again where it is needed below.
                        getConfigModel(deviceSerial);

                        completedOperations.addAndGet(1);

                        // Reports completed over total after each load, so listeners may be
                        // notified from several threads at once.
                        setProgress(completedOperations.doubleValue() / totalOperations);

                        LOGGER.debug(() -> "Completed Operations: " + completedOperations.get() + "  Total Operations: " + totalOperations);

                        latch.countDown();
                    }
                };

                executor.submit(runnable);
            }

            // Blocks the calling thread until each device's load has returned.
            latch.await();
        } catch (Exception e) {
            LOGGER.error("", e);
            // Restores the interrupt flag before wrapping, so callers can still see the
            // interruption.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new IllegalStateException(e);
        } finally {
            // Shut down in every case; tasks already submitted still finish.
            executor.shutdown();
        }

        // Clear all of the used values
        devicesUsedPortMap.clear();
        testDevicesUsedPortMap.clear();

        devicesUsedTestIdsMap.clear();
        testDevicesUsedTestIdsMap.clear();

        // Group IDs from the existing test are reloaded after the clear, so each device keeps its
        // previous group schedule ID.
        testGroupIdsMap.clear();

        if (existingSystemTest != null) {
            for (IpSlaDeviceConfigurationStatus deviceConfigStatus : existingSystemTest.getConfiguredTests().values()) {
                if (deviceConfigStatus.getGroupSchedule() != null) {
                    testGroupIdsMap.put(deviceConfigStatus.getDeviceSerial(), deviceConfigStatus.getGroupSchedule().getId());
                }
            }
        }

        // Skipping the new test's UUID keeps the stored copy of this same test from blocking its
        // own IDs and ports.
        getUsedIdsAndPortsInAllSystemTests(systemTest.getUuid(), devicesUsedTestIdsMap, devicesUsedPortMap);

        // Check the existing test for used IDs
        Map<DeviceSerial, Set<String>> testUsedIdsMap = new HashMap<>();

        if (existingSystemTest != null) {
            // Only IDs are gathered from the existing test, and this call also aligns that test's
            // ports with the devices' cached configuration; its ports are kept out of
            // devicesUsedPortMap through the ignore map passed to getDeviceUsedPorts.
            getUsedIdsAndPortsInSystemTest(existingSystemTest, testUsedIdsMap, null);
        }

        // Now check each device
        for (DeviceSerial deviceSerial : deviceSet) {
            ConfigModel configModel = getConfigModel(deviceSerial);
            // A device without a config model contributes no configured IDs.
            List<String> deviceConfiguredIds = configModel != null ? configModel.getIpSlaIds() : null;
            Set<String> existingIdsSet = deviceConfiguredIds != null ? new HashSet<>(deviceConfiguredIds) : new HashSet<>();

            Set<String> testIdsSet = testUsedIdsMap.get(deviceSerial);
            if (testIdsSet != null) {
                existingIdsSet.removeAll(testIdsSet);
            }

            // The device's own configured ids, minus those owned by the test being edited, are
            // merged with the ids collected from other system tests for this device, so only the
            // edited test's ids become free for reuse.
            Set<String> otherTestsIdsSet = devicesUsedTestIdsMap.get(deviceSerial);
            if (otherTestsIdsSet != null) {
                existingIdsSet.addAll(otherTestsIdsSet);
            }
            devicesUsedTestIdsMap.put(deviceSerial, existingIdsSet);

            // testUsedIdsMap serves as the ignore list, so the ports of the edited test's own
            // tests stay available for reuse.
            getDeviceUsedPorts(deviceSerial, devicesUsedPortMap, testUsedIdsMap);
        }
    }


    /**
     * Returns a port from the test type's range for one end of a test. When editing, the port the
     * existing test used at this end is returned if it is in range and taken neither elsewhere nor
     * in this run; otherwise the lowest port in neither set. If the whole range is taken, the
     * range end is returned without being recorded. Example: range 5000 to 5002, used elsewhere
     * {5000}, assigned this run {5001}, gives 5002.
     */
    private Integer getAvailablePort(IpSlaSystemTestTestId systemTestTestId, DeviceSerial deviceSerial) throws AsyncCacheLoadException {
        Set<Integer> usedPorts = devicesUsedPortMap.get(deviceSerial);
        Set<Integer> testPorts = testDevicesUsedPortMap.get(deviceSerial);

        // Missing sets are created and stored, so ports recorded below persist for the rest of the
        // run.
        if (usedPorts == null) {
            usedPorts = new HashSet<>();
            devicesUsedPortMap.put(deviceSerial, usedPorts);
        }

        if (testPorts == null) {
            testPorts = new HashSet<>();
            testDevicesUsedPortMap.put(deviceSerial, testPorts);
        }

        // Look for a port within the range of the test type port using an exhaustive step through method
        IpSlaSystemTestGenericTest genericTest = systemTest.getGenericTestSettings().get(systemTestTestId.getTestType());
        // The range belongs to the generic settings of the test's type and is shared by the source
        // and destination ends.
        UnsignedShortRange portRange = genericTest.getAvailablePortRange();

        // Check the existing test to see if there is a port number that is available to assign back to the test
        if (existingSystemTest != null && existingSystemTest.getTestEditSequence().contains(systemTestTestId)) {
            // Reached only when the existing test's edit sequence contains an equal
            // IpSlaSystemTestTestId.
            IpSlaSystemTestConnection connection = systemTestTestId.getConnection();

            // Determine whether the device serial is the source of the existing test
            boolean getSource;
            // The device has to be one end of the connection; whether it is the source decides
            // which of the stored ports is reused.
            if (deviceSerial.equals(connection.getSource().getDeviceSerial())) {
                getSource = true;
            } else if (deviceSerial.equals(connection.getDestination().getDeviceSerial())) {
                getSource = false;
            } else {
                throw new IllegalArgumentException("systemTestTestId does not correspond to the deviceSerial parameter");
            }

            // Tests are stored under their source device's status, even when the wanted port
            // belongs to the destination.
            IpSlaDeviceConfigurationStatus deviceConfigStatus = existingSystemTest.getConfiguredTests().get(connection.getSource().getDeviceSerial());

            if (deviceConfigStatus != null) {
                Integer existingPort = null;

                switch (systemTestTestId.getTestType()) {
                    case VIDEO:
                        VideoIpSla videoTest = (VideoIpSla) deviceConfigStatus.getIpSlaTest(systemTestTestId.getTestId());
                        existingPort = videoTest == null ? null : (getSource ? videoTest.getSourcePort() : videoTest.getDestPort());
                        break;
                    case JITTER:
                        JitterIpSla jitterTest = (JitterIpSla) deviceConfigStatus.getIpSlaTest(systemTestTestId.getTestId());
                        existingPort = jitterTest == null ? null : (getSource ? jitterTest.getSourcePort() : jitterTest.getDestPort());
                        break;
                    case UDP_ECHO:
                        UdpEchoIpSla udpEchoTest = (UdpEchoIpSla) deviceConfigStatus.getIpSlaTest(systemTestTestId.getTestId());
                        existingPort = udpEchoTest == null ? null : (getSource ? udpEchoTest.getSourcePort() : udpEchoTest.getDestPort());
                        break;
                    default:
                        break;
                }


                // If the existing port is available (not used in another place) and within the range of ports for the test, then reuse it
                if (existingPort != null && !usedPorts.contains(existingPort) && !testPorts.contains(existingPort) && portRange.isValueInRange(existingPort)) {
                    // Recorded in this run's set so no later test on this device gets the same
                    // port.
                    testPorts.add(existingPort);
                    return existingPort;
                }
            }
        }

        // Check each port
        for (int i = portRange.getStart(); i <= portRange.getEnd(); i++) {
            // Linear scan from the start of the range; the first port in neither set is recorded
            // and returned.
            if (!testPorts.contains(i) && !usedPorts.contains(i)) {
                // Port is used neither by this test nor elsewhere
                testPorts.add(i);
                return i;
            }
        }

        // No free port in the range, fall back to the end of the range
        return portRange.getEnd();
    }


    /**
     * Returns the device's config model, or null when the task is cancelled or the device is
     * listed in failedReloadsMap. The first request for a device goes through loadValue, later
     * ones through getValue, and a failure of either is stored in failedReloadsMap. It must not
     * run on the event dispatch thread.
     */
    private ConfigModel getConfigModel(DeviceSerial deviceSerial) {
        if (canceled.get()) {
            return null;
        }

        // Throws rather than blocking the Swing event thread on a cache load.
        if (SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("getConfigModel() should not be called on the event dispatch thread");
        }

        ConfigModel configModel = null;
        ConfigModelCache configModelCache = services.getConfigModelCache();

        boolean reloaded;
        boolean failed;
        // Both collections are read under the same lock that guards every write to them from the
        // loader threads.
        synchronized (reloadedDevices) {
            reloaded = reloadedDevices.contains(deviceSerial);
            failed = failedReloadsMap.containsKey(deviceSerial);
        }
        // A device neither loaded nor failed is fetched with loadValue, an already loaded one with
        // getValue, and a failed one is not fetched at all, giving null.
        if (!reloaded && !failed) {
            try {
                // If not reloaded, load it
                configModel = configModelCache.loadValue(deviceSerial);
                synchronized (reloadedDevices) {
                    reloadedDevices.add(deviceSerial);
                }
            } catch (AsyncCacheLoadException e) {
                synchronized (reloadedDevices) {
                    failedReloadsMap.put(deviceSerial, e);
                }
            }
        } else if (!failed) {
            try {
                configModel = configModelCache.getValue(deviceSerial);
                synchronized (reloadedDevices) {
                    reloadedDevices.add(deviceSerial);
                }
            } catch (AsyncCacheLoadException e) {
                synchronized (reloadedDevices) {
                    failedReloadsMap.put(deviceSerial, e);
                }
            }
        }

        return configModel;
    }


    /**
     * Returns the device's group schedule ID for this run: the stored one if any, otherwise the
     * lowest positive integer, as a string, that is not already a group schedule ID on the device,
     * which is then stored. For example, configured IDs "1", "2" and "4" give "3".
     */
    private String getAvailableGroupId(DeviceSerial deviceSerial) {
        String groupId = testGroupIdsMap.get(deviceSerial);

        if (groupId == null) {
            ConfigModel configModel = getConfigModel(deviceSerial);
            // A device without a config model searches from an empty set, so it gets "1".
            List<String> existingConfiguredIds = configModel != null ? configModel.getIpSlaGroupScheduleIds() : null;
            Set<String> existingSet = existingConfiguredIds != null ? new HashSet<>(existingConfiguredIds) : new HashSet<>();

            for (int i = 1; i <= Integer.MAX_VALUE; i++) {
                if (!existingSet.contains(Integer.toString(i))) {
                    groupId = Integer.toString(i);
                    testGroupIdsMap.put(deviceSerial, groupId);
                    return groupId;
                }
            }

            throw new IllegalStateException("No available ID values.");
        } else {
            return groupId;
        }
    }


    /**
     * Marks testId as assigned on the device in this run, creating the device's set on first use.
     */
    private void addPendingTestId(DeviceSerial deviceSerial, String testId) {
        Set<String> pendingIdSet = testDevicesUsedTestIdsMap.get(deviceSerial);

        if (pendingIdSet == null) {
            pendingIdSet = new HashSet<>();
        }

        pendingIdSet.add(testId);

        testDevicesUsedTestIdsMap.put(deviceSerial, pendingIdSet);
    }


    /**
     * Returns the test ID for one test on the connection's source device. When editing, an entry
     * of the existing test with an equal connection, the same type and the same instance number
     * gives back its ID unless the device or another system test already uses it. Otherwise the
     * lowest positive integer used neither on the device nor in this run is taken, for example
     * used "1" and "3" with "2" pending gives "4". The chosen ID is recorded as pending.
     */
    private String getAvailableTestId(IpSlaSystemTestConnection connection, IpSla.Type testType, int instanceNum) {
        // Only a device can own a test, so the source endpoint has to be a device.
        if (connection.getSource().getType() != IpSlaSystemTestEndPoint.Type.DEVICE) {
            throw new IllegalArgumentException("connection must have a device as the source end point");
        }

        DeviceSerial sourceDeviceSerial = connection.getSource().getDeviceSerial();

        if (existingSystemTest != null) {
            // Search for test in existing test
            for (IpSlaSystemTestTestId systemTestTestId : existingSystemTest.getTestEditSequence()) {
                if (systemTestTestId.getConnection().equals(connection) && systemTestTestId.getTestType() == testType && systemTestTestId.getInstanceNum() == instanceNum) {
                    String existingId = systemTestTestId.getTestId();

                    // Relies on initUsedTestIdsAndPorts having stored a set for every device used
                    // by either test.
                    Set<String> usedTestIds = devicesUsedTestIdsMap.get(sourceDeviceSerial);

                    if (!usedTestIds.contains(existingId)) {
                        addPendingTestId(systemTestTestId.getConnection().getSource().getDeviceSerial(), existingId);
                        return existingId;
                    }
                }
            }
        }

        // Without a stored set the device starts empty and the search begins at "1".
        Set<String> existingSet = devicesUsedTestIdsMap.get(sourceDeviceSerial);

        if (existingSet == null) {
            existingSet = new HashSet<>();
        }

        Set<String> pendingTestIds = testDevicesUsedTestIdsMap.get(sourceDeviceSerial);

        // Pending IDs are folded into the search set so IDs already handed out in this run are
        // skipped.
        if (pendingTestIds != null && !pendingTestIds.isEmpty()) {
            existingSet.addAll(pendingTestIds);
        }


        for (int i = 1; i <= Integer.MAX_VALUE; i++) {
            if (!existingSet.contains(Integer.toString(i))) {
                String testId = Integer.toString(i);
                addPendingTestId(sourceDeviceSerial, testId);
                return testId;
            }
        }

        throw new IllegalStateException("No available ID values.");
    }


    /**
     * Builds the status for one device: a group schedule under the device's group ID holding the
     * sorted tests and the generic schedule's period, frequency, start time, life and age-out, or
     * none when there is no generic schedule or no test. The status is marked not configured,
     * carries any stored load failure as its device error, and has no validation or configuration
     * errors.
     */
    private IpSlaDeviceConfigurationStatus getGroupConfigurationStatus(DeviceSerial deviceSerial, List<IpSla> tests, Set<DeviceSerial> responderSet) {
        IpSlaGroupSchedule genericGroupSchedule = systemTest.getGenericSchedule();
        String groupId = getAvailableGroupId(deviceSerial);

        IpSlaGroupSchedule groupSchedule = null;


        if (genericGroupSchedule != null) {
            if (!tests.isEmpty()) {
                groupSchedule = new IpSlaGroupSchedule(groupId, genericGroupSchedule.getSchedulePeriod(),
                        IpSlaSystemTestUiUtils.sortIpSlaTests(tests), genericGroupSchedule.getFrequency(),
                        genericGroupSchedule.getStartTime(), genericGroupSchedule.getLife(),
                        genericGroupSchedule.getAgeOut());
            }
        }

        Throwable throwable = failedReloadsMap.get(deviceSerial);

        // remove both reports whether the device was a responder and takes it out of responderSet,
        // which call relies on to keep source devices out of its responder-only loop.
        return new IpSlaDeviceConfigurationStatus(deviceSerial, groupSchedule, responderSet.remove(deviceSerial), false, throwable, null, null);
    }


    /**
     * REVERSE swaps the two endpoints of a bidirectional connection; unidirectional connections
     * use NORMAL only.
     */
    private enum ConnectionDirection {
        NORMAL, REVERSE
    }
}
