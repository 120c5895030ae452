/*
 * Builds and holds in-memory data for a mock vManage server: devices and their WAN interfaces from
 * the config manager, a random SLA class per device, and app-route statistics records for pairs of
 * those devices. The constructor must run in its order: SLA classes first, because device setup
 * looks them up; devices next, because record generation pairs them up and reads their classes.
 * The records list is shared state behind a lock, so a full rebuild (initAppRouteStats), an
 * in-place time shift (refreshAppRouteStats) and snapshot reads never interleave. Each generation
 * or refresh also serializes the list into 1000-record JSON pages, timing the work for the log.
 */
package com.melritix.lanet.server.viptela.mockServer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.server.core.topology.webui.EntityPropertiesLookups;
import com.melritix.lanet.server.viptela.ViptelaSlaClass;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiAppRouteStatisticsModel;
import com.melritix.lanet.server.viptela.mockServer.models.MockAppRouteStatsResponse;
import com.melritix.lanet.server.viptela.mockServer.models.MockPageInfo;
import com.melritix.lanet.server.viptela.mockServer.models.MockVManageControlWanInterfaceModel;
import com.melritix.lanet.server.viptela.mockServer.models.MockVManageDevice;
import com.melritix.lanet.server.viptela.mockServer.models.MockVManageDeviceModel;
import com.melritix.lanet.server.viptela.mockServer.models.MockVManageInterface;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.PrimitiveIterator;
import java.util.Random;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.javers.common.collections.Sets;

public class ViptelaMockDataManager {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Pulls entry times one hour earlier, but only in
     * populateViptelaApiAppRouteStatisticsModelList and only for records whose source IP formats
     * as 0.0.0.0.
     */
    public static final long DEVICE_0_DELAY = Duration.ofHours(1).toMillis();
    /**
     * Stat cycle times are drawn from [now - 60000 ms, now), so each device pair gets a cycle time
     * within the last minute.
     */
    public static final long RANDOM_TIME_DELTA = Duration.ofMinutes(1).toMillis();

    /**
     * RNG.nextInt(MAX_PORT) is exclusive of the bound, so mock ports fall in 0..65534.
     */
    private static final int MAX_PORT = 65535;
    /**
     * Loss percentage likewise falls in 0..99.
     */
    private static final int MAX_PERCENTAGE = 100;

    /**
     * Seeded with 0 and static, so the address sequence repeats from run to run in the same call
     * order, and a second manager in the same JVM continues the sequence rather than restarting
     * it. No uniqueness check is made on the addresses.
     */
    private static final IpGenerator IP_GENERATOR = new IpGenerator(0);
    /**
     * Unseeded and shared by every random choice here: SLA class picks, cycle times and all
     * statistic values differ per run.
     */
    private static final Random RNG = new Random();

    /**
     * Filled once by initDevices in config-manager order; createTunnelModels pairs devices by
     * their index in this list.
     */
    private List<MockVManageDevice> vManageDevices = new ArrayList<>();

    /**
     * Keys 0, 1 and 2, the only values addDeviceToClassMap can draw.
     */
    private final ImmutableMap<Integer, ViptelaSlaClass> slaClassMap;

    /**
     * Keyed by device id; the generators read each pair's class from here, so every device in
     * vManageDevices must have an entry.
     */
    private Map<String, ViptelaSlaClass> deviceToClassMap = new HashMap<>();

    /**
     * Guarded by mockAppRouteStatsListLock; refreshAppRouteStats edits the models in this list in
     * place.
     */
    private List<ViptelaApiAppRouteStatisticsModel> mockAppRouteStatsList = new ArrayList<>();
    private final Object mockAppRouteStatsListLock = new Object();

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Builds everything eagerly, so constructor cost grows with device count squared times the
     * per-tunnel record count, capped by maxTunnels.
     */
    public ViptelaMockDataManager(SdfConfigManager sdfConfigManager, UserDefinedEntityProperties userDefinedEntityProperties, int vManagePollIntervalMins, int vEdgePollIntervalMins, int maxTunnels) {
        ValidationUtils.checkAllNull(new Object[]{sdfConfigManager, userDefinedEntityProperties});

        slaClassMap = createSlaClasses();

        initDevices(sdfConfigManager, userDefinedEntityProperties);

        initAppRouteStats(vManagePollIntervalMins, vEdgePollIntervalMins, maxTunnels);
    }

    /**
     * A device is kept even when none of its interfaces has a service provider; it then has an
     * empty interface list and forms no tunnels.
     */
    private void initDevices(SdfConfigManager sdfConfigManager, UserDefinedEntityProperties userDefinedEntityProperties) {
        ValidationUtils.checkAllNull(new Object[]{sdfConfigManager, userDefinedEntityProperties});

        Extractor<InterfaceEntityId, String> interfaceToServiceProviderLookup = EntityPropertiesLookups.interfaceEntityToServiceProviderOrNull(userDefinedEntityProperties);

        List<DeviceSerial> deviceSerials = sdfConfigManager.getDeviceSerials();
        for (DeviceSerial deviceSerial : deviceSerials) {
            DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(deviceSerial);
            DeviceSettings deviceSettings = sdfConfigManager.getDeviceSettings(deviceSerial);

            MockVManageDeviceModel deviceModel = new MockVManageDeviceModel(
                    deviceSerial,
                    deviceInfo.getHostName(),
                    SiteHelperUtils.getSiteForDevice(deviceSerial, userDefinedEntityProperties),
                    deviceInfo.getAddress()
            );

            List<MockVManageInterface> interfaces = new ArrayList<>();

            // Counts only the kept interfaces, so indices stay contiguous: for interfaces A, B, C
            // where B has no provider, A gets 0 and C gets 1.
            int ifIndexForDevice = 0;
            for (String selectedInterfaceName : deviceSettings.getSelectedInterfaceNames()) {
                InterfaceEntityId interfaceEntityId = new InterfaceEntityId(deviceSerial, selectedInterfaceName);
                String serviceProvider = interfaceToServiceProviderLookup.extract(interfaceEntityId);
                // Dropping interfaces with no provider means every MockVManageInterface has a
                // non-null provider, which findMatchingInterface relies on when it lowercases it.
                if (serviceProvider == null) {
                    continue;
                }

                interfaces.add(new MockVManageInterface(
                        selectedInterfaceName,
                        ifIndexForDevice ++,
                        IP_GENERATOR.getNextAddress(),
                        serviceProvider
                ));
            }

            MockVManageDevice mockVManageDevice = new MockVManageDevice(deviceModel, interfaces);
            vManageDevices.add(mockVManageDevice);

            // Must follow the add so every listed device also has a class entry for the record
            // generators.
            addDeviceToClassMap(mockVManageDevice);
        }

        // Totals the kept WAN interfaces across devices for the log line only.
        long interfaces = vManageDevices.stream()
                .map(MockVManageDevice::getInterfaces)
                .mapToLong(Collection::size)
                .sum();

        LOGGER.info("Mocking data for {} devices and {} wan interfaces", vManageDevices.size(), interfaces);
    }

    /**
     * Picks one of the three classes uniformly; a repeated device id overwrites the earlier pick.
     */
    private void addDeviceToClassMap(MockVManageDevice device) {
        ValidationUtils.checkNull(device);

        int classIndex = RNG.nextInt(3);
        deviceToClassMap.put(device.getDeviceModel().getDeviceId(), slaClassMap.get(classIndex));
    }

    public List<ViptelaApiAppRouteStatisticsModel> getMockAppRouteStatsList() {
        // Taking the lock means a reader never sees the list half-cleared or half-rebuilt by
        // initAppRouteStats.
        synchronized (mockAppRouteStatsListLock) {
            return CollectionUtils.toImmutableList(mockAppRouteStatsList);
        }
    }

    /**
     * Returns the live map, not a copy, so callers see and can change the same entries the
     * generators read.
     */
    public Map<String, ViptelaSlaClass> getDeviceToClassMap() {
        return deviceToClassMap;
    }

    /**
     * Three fixed classes whose three numeric thresholds rise together: 30/40/50, 50/60/70 and
     * 70/80/90. The map keys match the values RNG.nextInt(3) can return.
     */
    private static ImmutableMap<Integer, ViptelaSlaClass> createSlaClasses() {
        ImmutableMapBuilder<Integer, ViptelaSlaClass> slaClassMap = new ImmutableMapBuilder<>();
        ViptelaSlaClass slaClass0 = new ViptelaSlaClass(
                "TestClass0",
                "0",
                30L,
                40L,
                50L
        );

        ViptelaSlaClass slaClass1 = new ViptelaSlaClass(
                "TestClass1",
                "1",
                50L,
                60L,
                70L
        );

        ViptelaSlaClass slaClass2 = new ViptelaSlaClass(
                "TestClass2",
                "2",
                70L,
                80L,
                90L
        );

        slaClassMap.put(0, slaClass0);
        slaClassMap.put(1, slaClass1);
        slaClassMap.put(2, slaClass2);

        return slaClassMap.freeze();
    }

    /**
     * One model per device in vManageDevices order.
     */
    public List<MockVManageDeviceModel> getMockDevices() {
        return CollectionUtils.toImmutableList(vManageDevices.stream()
                .map(MockVManageDevice::getDeviceModel)
                .collect(Collectors.toList()));
    }

    /**
     * Flattens devices into one entry per kept interface, pairing each interface's provider and
     * name with its device's system IP and hostname; a fresh list is built per call.
     */
    public List<MockVManageControlWanInterfaceModel> getMockControlWanInterfaces() {
        List<MockVManageControlWanInterfaceModel> interfaceModels = new ArrayList<>();

        for (MockVManageDevice device : vManageDevices) {
            for (MockVManageInterface interfaceModel : device.getInterfaces()) {
                interfaceModels
                        .add(new MockVManageControlWanInterfaceModel(
                                device.getDeviceModel().getSystemIp(),
                                interfaceModel.getServiceProvider(),
                                interfaceModel.getInterfaceName(),
                                device.getDeviceModel().getHostname()));
            }
        }

        return interfaceModels;
    }


    @Deprecated
    private List<ViptelaApiAppRouteStatisticsModel> populateViptelaApiAppRouteStatisticsModelList(int vManagePollIntervalMins, int vEdgePollIntervalMins) {
        LOGGER.info("Populating list");
        List<ViptelaApiAppRouteStatisticsModel> mockAppRouteStats = new ArrayList<>();

        long statCycleTime = 0;
        long entryTime = 0;
        // Equal to System.currentTimeMillis(); the Duration round trip leaves the value unchanged.
        long currentTime = Duration.ofMillis(System.currentTimeMillis()).toMillis();

        // An endless stream; one value is taken per device pair.
        PrimitiveIterator.OfLong randomTimeIterator = RNG.longs(currentTime - RANDOM_TIME_DELTA, currentTime).iterator();

        for (MockVManageDevice vManageDevice1 : vManageDevices) {
            for (MockVManageDevice vManageDevice2 : vManageDevices) {
                MockVManageDeviceModel mockVManageDeviceModel1 = vManageDevice1.getDeviceModel();
                MockVManageDeviceModel mockVManageDeviceModel2 = vManageDevice2.getDeviceModel();

                // Skips pairing a device with itself.
                if (mockVManageDeviceModel1.getDeviceId().equals(mockVManageDeviceModel2.getDeviceId())) {
                    continue;
                }

                // A set, so two devices in the same class give a single index and the joined list
                // holds one value.
                Set<String> classSet = Sets.asSet(
                        deviceToClassMap.get(mockVManageDeviceModel1.getDeviceId()).getClassIndex(),
                        deviceToClassMap.get(mockVManageDeviceModel2.getDeviceId()).getClassIndex()
                );

                StringJoiner classListJoiner = new StringJoiner(",");
                classSet.forEach(classListJoiner::add);

                // One cycle time per device pair, shared by all of that pair's interface records.
                statCycleTime = randomTimeIterator.next();

                for (MockVManageInterface interfaceFromDevice1 : vManageDevice1.getInterfaces()) {
                    MockVManageInterface interfaceFromDevice2 = vManageDevice2.getInterfaces()
                            .stream()
                            .filter(mockVManageInterface -> mockVManageInterface.getInterfaceName().equals(interfaceFromDevice1.getInterfaceName()))
                            .findFirst().orElse(null);

                    if (interfaceFromDevice2 == null) {
                        continue;
                    }


                    String srcIp = interfaceFromDevice1.getInterfaceIp().format();
                    String srcSp = interfaceFromDevice1.getServiceProvider();
                    String dstIp = interfaceFromDevice2.getInterfaceIp().format();
                    String dstSp = interfaceFromDevice2.getServiceProvider();

                    // Steps back from the cycle time in vEdge intervals: with vEdge 5, entries are
                    // at T, T - 300000 and T - 600000 ms.
                    for (int i = 0; i < (vManagePollIntervalMins / vEdgePollIntervalMins); i++) {
                        entryTime = statCycleTime - (i * Duration.ofMinutes(vEdgePollIntervalMins).toMillis());

                        if (srcIp.equals("0.0.0.0")) {
                            entryTime -= DEVICE_0_DELAY;
                        }

                        LOGGER.debug("== " + srcIp + "->" + dstIp + ", entryTime: " + new Date(entryTime) + ", cycleTime: " + new Date(statCycleTime));

                        mockAppRouteStats.add(mockViptelaApiAppRouteStatisticsModel(
                                srcIp,
                                dstIp,
                                classListJoiner.toString(),
                                srcSp,
                                dstSp,
                                mockVManageDeviceModel1.getSystemIp(),
                                mockVManageDeviceModel2.getSystemIp(),
                                statCycleTime,
                                entryTime
                        ));

                        // Progress log every 100000 records.
                        if (mockAppRouteStats.size() % 100000 == 0) {
                            LOGGER.info("Created {} BFD results so far...", mockAppRouteStats.size());
                        }
                    }
                }
            }
        }

        LOGGER.info("Populating BFD Data with {} records", mockAppRouteStats.size());
        return mockAppRouteStats;
    }

    /**
     * Visits each unordered device pair once (second index starts after the first) and emits both
     * directions per entry, so every tunnel gives 2 x (vManage/vEdge) records. Example: vManage
     * 15, vEdge 5, maxTunnels 2 gives 2 x 3 x 2 = 12 records. The cap is checked after a tunnel's
     * records are added, so a maxTunnels of 0 or less still yields the first tunnel.
     */
    private List<ViptelaApiAppRouteStatisticsModel> createTunnelModels(int vManagePollIntervalMins, int vEdgePollIntervalMins, int maxTunnels) {
        LOGGER.info("Populating list");
        List<ViptelaApiAppRouteStatisticsModel> mockAppRouteStats = new ArrayList<>();

        long statCycleTime = 0;
        long entryTime = 0;
        int tunnelsMocked = 0;
        long currentTime = Duration.ofMillis(System.currentTimeMillis()).toMillis();

        PrimitiveIterator.OfLong randomTimeIterator = RNG.longs(currentTime - RANDOM_TIME_DELTA, currentTime).iterator();

        for (int deviceIndex = 0; deviceIndex < vManageDevices.size(); deviceIndex++) {
            for (int deviceIndex2 = deviceIndex + 1; deviceIndex2 < vManageDevices.size(); deviceIndex2++) {
                MockVManageDevice vManageDevice1 = vManageDevices.get(deviceIndex);
                MockVManageDevice vManageDevice2 = vManageDevices.get(deviceIndex2);

                MockVManageDeviceModel mockVManageDeviceModel1 = vManageDevice1.getDeviceModel();
                MockVManageDeviceModel mockVManageDeviceModel2 = vManageDevice2.getDeviceModel();

                Set<String> classSet = Sets.asSet(
                        deviceToClassMap.get(mockVManageDeviceModel1.getDeviceId()).getClassIndex(),
                        deviceToClassMap.get(mockVManageDeviceModel2.getDeviceId()).getClassIndex()
                );

                // Element order in the joined string follows the set's iteration order.
                String slaClasses = String.join(",", classSet);

                // Both directions and all interfaces of this pair share one cycle time.
                statCycleTime = randomTimeIterator.next();

                for (MockVManageInterface interfaceFromDevice1 : vManageDevice1.getInterfaces()) {
                    // A null result means this interface has no partner on the other device and
                    // forms no tunnel.
                    MockVManageInterface interfaceFromDevice2 = findMatchingInterface(interfaceFromDevice1, vManageDevice2);
                    if (interfaceFromDevice2 == null) {
                        continue;
                    }

                    String srcIp = interfaceFromDevice1.getInterfaceIp().format();
                    String srcSp = interfaceFromDevice1.getServiceProvider();
                    String dstIp = interfaceFromDevice2.getInterfaceIp().format();
                    String dstSp = interfaceFromDevice2.getServiceProvider();

                    for (int i = 0; i < (vManagePollIntervalMins / vEdgePollIntervalMins); i++) {
                        // The int i is widened to long before multiplying by the millisecond
                        // value, so the product cannot overflow int.
                        entryTime = statCycleTime - (i * Duration.ofMinutes(vEdgePollIntervalMins).toMillis());

                        mockAppRouteStats.add(mockViptelaApiAppRouteStatisticsModel(
                                srcIp,
                                dstIp,
                                slaClasses,
                                srcSp,
                                dstSp,
                                mockVManageDeviceModel1.getSystemIp(),
                                mockVManageDeviceModel2.getSystemIp(),
                                statCycleTime,
                                entryTime
                        ));

                        // The reverse direction swaps IPs, colors and system IPs but keeps the
                        // same times; its random statistics are drawn separately.
                        mockAppRouteStats.add(mockViptelaApiAppRouteStatisticsModel(
                                dstIp,
                                srcIp,
                                slaClasses,
                                dstSp,
                                srcSp,
                                mockVManageDeviceModel2.getSystemIp(),
                                mockVManageDeviceModel1.getSystemIp(),
                                statCycleTime,
                                entryTime
                        ));

                        // Records grow by two per step, so the size is always even and still lands
                        // exactly on each multiple of 100000.
                        if (mockAppRouteStats.size() % 100000 == 0) {
                            LOGGER.info("Created {} BFD results so far...", mockAppRouteStats.size());
                        }
                    }

                    // Counts matched interface pairs, not device pairs.
                    tunnelsMocked ++;
                    if (tunnelsMocked >= maxTunnels) {
                        LOGGER.info("Created {} tunnels, stopping due to max of {}. Created {} records.", tunnelsMocked, maxTunnels, mockAppRouteStats.size());
                        return mockAppRouteStats;
                    }
                }
            }
        }

        LOGGER.info("Populating BFD Data with {} records", mockAppRouteStats.size());
        return mockAppRouteStats;
    }

    /**
     * For providers whose name contains "mpls" in any case, the partner is the other device's
     * first interface with the exact same provider, whatever its name. Any other provider is
     * matched by identical interface name. Returns null when nothing matches.
     */
    private static MockVManageInterface findMatchingInterface(MockVManageInterface existingInterface, MockVManageDevice device) {
        ValidationUtils.checkNull(existingInterface);
        ValidationUtils.checkNull(device);

        String serviceProvider = existingInterface.getServiceProvider();
        if (serviceProvider.toLowerCase().contains("mpls")) {
            return device.getInterfaces()
                    .stream()
                    .filter(mockVManageInterface -> serviceProvider.equals(mockVManageInterface.getServiceProvider()))
                    .findFirst()
                    .orElse(null);
        }

        return device.getInterfaces()
                .stream()
                .filter(mockVManageInterface -> mockVManageInterface.getInterfaceName().equals(existingInterface.getInterfaceName()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Fills one record with random values: latency 0..9999, six counters each 0..99999 drawn in
     * turn from one bounded stream, loss percentage 0..99, jitter 0..99 and two ports. Colors come
     * from the two service providers and state is always "Up".
     */
    private static ViptelaApiAppRouteStatisticsModel mockViptelaApiAppRouteStatisticsModel(String srcIp, String dstIp, String slaClassList, String srcSp, String dstSp, String localSystemIp, String remoteSystemIp, long statCycleTime, long entryTime) {
        ValidationUtils.checkAllNull(new Object[]{srcIp, dstIp, slaClassList});

        ViptelaApiAppRouteStatisticsModel viptelaApiAppRouteStatisticsModel = new ViptelaApiAppRouteStatisticsModel();
        viptelaApiAppRouteStatisticsModel.setSrcIp(srcIp);
        viptelaApiAppRouteStatisticsModel.setDstIp(dstIp);
        viptelaApiAppRouteStatisticsModel.setRemoteSystemIp(remoteSystemIp);
        viptelaApiAppRouteStatisticsModel.setLocalSystemIp(localSystemIp);

        // A new bounded stream per record; each next() call below draws an independent value.
        PrimitiveIterator.OfLong longIterator = RNG.longs(0, 100000).iterator();

        viptelaApiAppRouteStatisticsModel.setLatency((long) RNG.nextInt(10000));
        viptelaApiAppRouteStatisticsModel.setTxOctets(longIterator.next());
        viptelaApiAppRouteStatisticsModel.setLoss(longIterator.next());
        viptelaApiAppRouteStatisticsModel.setTotal(longIterator.next());
        viptelaApiAppRouteStatisticsModel.setTxPkts(longIterator.next());
        viptelaApiAppRouteStatisticsModel.setRxOctets(longIterator.next());
        viptelaApiAppRouteStatisticsModel.setRxPkts(longIterator.next());
        viptelaApiAppRouteStatisticsModel.setStatCycleTime(statCycleTime);
        viptelaApiAppRouteStatisticsModel.setEntryTime(entryTime);

        viptelaApiAppRouteStatisticsModel.setLossPercentage((long) RNG.nextInt(MAX_PERCENTAGE));
        viptelaApiAppRouteStatisticsModel.setSrcPort(RNG.nextInt(MAX_PORT));
        viptelaApiAppRouteStatisticsModel.setJitter(RNG.longs(0, 100).iterator().next());
        viptelaApiAppRouteStatisticsModel.setDstPort(RNG.nextInt(MAX_PORT));

        viptelaApiAppRouteStatisticsModel.setSlaClassList(slaClassList);

        viptelaApiAppRouteStatisticsModel.setLocalColor(srcSp);
        viptelaApiAppRouteStatisticsModel.setRemoteColor(dstSp);
        viptelaApiAppRouteStatisticsModel.setState("Up");
        return viptelaApiAppRouteStatisticsModel;
    }

    private static class IpGenerator {
        private final Random rng;

        public IpGenerator(long seed) {
            this.rng = new Random(seed);
        }

        public Ipv4Address getNextAddress() {
            return new Ipv4Address(rng.nextInt());
        }
    }

    /**
     * Rebuilds the list inside the lock, so getMockAppRouteStatsList returns either the previous
     * list or the new complete one. Entry-time and cycle-time ranges are logged separately; on an
     * empty list the OptionalLongs are empty and the log shows null.
     */
    public void initAppRouteStats(int vManagePollIntervalMins, int vEdgePollIntervalMins, int maxTunnels) {
        synchronized (mockAppRouteStatsListLock) {
            long startNanos = System.nanoTime();

            mockAppRouteStatsList.clear();
            mockAppRouteStatsList.addAll(createTunnelModels(vManagePollIntervalMins, vEdgePollIntervalMins, maxTunnels));

            OptionalLong min = mockAppRouteStatsList.stream().mapToLong(ViptelaApiAppRouteStatisticsModel::getEntryTime).min();
            OptionalLong max = mockAppRouteStatsList.stream().mapToLong(ViptelaApiAppRouteStatisticsModel::getEntryTime).max();
            OptionalLong cycleMin = mockAppRouteStatsList.stream().mapToLong(ViptelaApiAppRouteStatisticsModel::getStatCycleTime).min();
            OptionalLong cycleMax = mockAppRouteStatsList.stream().mapToLong(ViptelaApiAppRouteStatisticsModel::getStatCycleTime).max();

            LOGGER.info("Generation of {} records took {}s with range from {} to {}, filter range from {} to {}",
                    mockAppRouteStatsList.size(),
                    ViptelaMockServerHelperUtils.formattedTime(System.nanoTime() - startNanos),
                    min.isPresent() ? new Date(min.getAsLong()) : null,
                    max.isPresent() ? new Date(max.getAsLong()) : null,
                    cycleMin.isPresent() ? new Date(cycleMin.getAsLong()) : null,
                    cycleMax.isPresent() ? new Date(cycleMax.getAsLong()) : null
            );

            long startJsonNanos = System.nanoTime();
            // The logged count is the number of 1000-record pages, not the number of records.
            List<String> jsonResults = createJsonResults(mockAppRouteStatsList);
            long endJsonNanos = System.nanoTime();
            LOGGER.info("JSON Serialization took {}s for {} entries.", ViptelaMockServerHelperUtils.formattedTime(endJsonNanos - startJsonNanos), jsonResults.size());
        }
    }

    /**
     * Mocks vManage JSON results and formats them into pages.
     */
    private static List<String> createJsonResults(List<ViptelaApiAppRouteStatisticsModel> records) {
        // The loop index marks each page's exclusive end. For 2500 records: index 1000 gives [0,
        // 1000), 2000 gives [1000, 2000), 3000 gives [2000, 2500), and at 4000 the test 3000 <
        // 2500 fails. An empty list yields no pages. The scroll id carries the 1-based page number
        // index / pageSize.
        ValidationUtils.checkNull(records);

        int pageSize = 1000;
        List<String> serializedValues = new ArrayList<>();
        for (int index = pageSize; index - pageSize < records.size(); index += pageSize) {
            int end = Math.min(index, records.size());
            // subList is a view over records, so it is only read here, before any later change to
            // the list.
            List<ViptelaApiAppRouteStatisticsModel> pagedInfo = records.subList(index - pageSize, end);

            // The start and end time strings and the scroll id dates are fixed constants,
            // identical on every page; only the count and page number vary.
            MockPageInfo mockPageInfo = new MockPageInfo(
                    Long.toString(1567044606000L),
                    Long.toString(1567044906000L),
                    "scrollId=startDate_1567044606000%3BendDate_1567044906000%3Bcount_" + pageSize + "%3BscrollId_" + (index / pageSize),
                    true,
                    end,
                    records.size()
            );

            MockAppRouteStatsResponse mockAppRouteStatsResponse = new MockAppRouteStatsResponse(pagedInfo, mockPageInfo);

            // A page that fails to serialize is left out, so the page count can fall below the
            // expected count.
            try {
                serializedValues.add(OBJECT_MAPPER.writeValueAsString(mockAppRouteStatsResponse));
            } catch (JsonProcessingException ignored) {}
        }

        return serializedValues;
    }

    /**
     * Shifts existing records forward rather than generating new ones, so the record count and
     * random values stay the same. Entry times move by vEdge ms x (vManage/vEdge) and cycle times
     * by vManage ms. These match only when vManage divides evenly: 15 and 5 move both by 15
     * minutes, while 7 and 5 move entries by 5 minutes and cycles by 7. A vEdge interval of 0
     * throws ArithmeticException.
     */
    public void refreshAppRouteStats(int vManagePollIntervalMins, int vEdgePollIntervalMins) {
        synchronized (mockAppRouteStatsListLock) {
            long startNanos = System.nanoTime();

            long vEdgeMillisecondDuration = Duration.ofMinutes(vEdgePollIntervalMins).toMillis();
            long vManageMillisecondDuration = Duration.ofMinutes(vManagePollIntervalMins).toMillis();

            // Edits the models in place under the lock; no record is added or removed.
            for (ViptelaApiAppRouteStatisticsModel model : mockAppRouteStatsList) {
                model.setEntryTime(model.getEntryTime() + (vEdgeMillisecondDuration * (vManagePollIntervalMins / vEdgePollIntervalMins)));
                model.setStatCycleTime(model.getStatCycleTime() + vManageMillisecondDuration);
            }

            OptionalLong min = mockAppRouteStatsList.stream().mapToLong(ViptelaApiAppRouteStatisticsModel::getEntryTime).min();
            OptionalLong max = mockAppRouteStatsList.stream().mapToLong(ViptelaApiAppRouteStatisticsModel::getEntryTime).max();
            LOGGER.info("Refreshed with vEdge data with range from {} to {}",
                    min.isPresent() ? new Date(min.getAsLong()) : null,
                    max.isPresent() ? new Date(max.getAsLong()) : null
            );

            OptionalLong cycleMin = mockAppRouteStatsList.stream().mapToLong(ViptelaApiAppRouteStatisticsModel::getStatCycleTime).min();
            OptionalLong cycleMax = mockAppRouteStatsList.stream().mapToLong(ViptelaApiAppRouteStatisticsModel::getStatCycleTime).max();
            LOGGER.info("Refreshed with vManage cycle time (filter time) data with range from {} to {}",
                    cycleMin.isPresent() ? new Date(cycleMin.getAsLong()) : null,
                    cycleMax.isPresent() ? new Date(cycleMax.getAsLong()) : null
            );

            long startJsonNanos = System.nanoTime();
            List<String> jsonResults = createJsonResults(mockAppRouteStatsList);
            long endJsonNanos = System.nanoTime();
            LOGGER.info("JSON Serialization took {}s for {} entries.", ViptelaMockServerHelperUtils.formattedTime(endJsonNanos - startJsonNanos), jsonResults.size());

            // Logs the record count, unlike the page count logged above.
            LOGGER.info("BFD record count: " + mockAppRouteStatsList.size());

            long endNanos = System.nanoTime();
            LOGGER.info("REFRESH_APP_ROUTE_STATS(): {}s", ViptelaMockServerHelperUtils.formattedTime(endNanos - startNanos));
        }
    }
}
