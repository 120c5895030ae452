/*
 * Keeps SD-Access name lookups current. At construction it loads VNI-to-VN-name and SGT-to-name
 * entries from sdaccess.cfg in the data directory into an SdAccessEntityMap. Only when
 * sdaccess.enabled is true does it also schedule two ServerApiPollManager jobs that fetch scalable
 * groups and subnet mappings through an ApicEmApiConnector into the same map. A config listener
 * recreates those jobs when the APIC-EM configuration changes and cancels them when it is cleared.
 * The resolvers read immutable snapshots and throw IllegalStateException once shutdown has begun.
 */
package com.melritix.lanet.server.core.sdaccess;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.server.apicem.ApicEmApiConnector;
import com.melritix.lanet.server.apicem.ApicEmConfigListener;
import com.melritix.lanet.server.apicem.ApicEmConfigManager;
import com.melritix.lanet.server.apicem.ApicEmConfiguration;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;
import com.melritix.lanet.server.viptela.ServerApiPollManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manager for polling scalable group and subnet to virtual network name entity mappings
 * from the APIC-EM controller, as well as reading VN name and SGT entity mappings from a
 * properties file.
 */
public class SdAccessManager implements VnNameResolver {
    private static final Logger LOGGER = LogManager.getLogger();

    public static final String FILE_NAME = "sdaccess.cfg";
    public static final String SD_ACCESS_TAG_STRING = "sda";

    private static final String VN_PROPERTY_PREFIX = "vni.";
    private static final String SGT_PROPERTY_PREFIX = "sgt.";
    private static final String HIDE_SD_ACCESS_PROPERTY_KEY = "sdaccess.enabled";

    /**
     * Interval for the scalable group job. Its initial delay is passed to initPolling separately:
     * one minute at construction and zero after a configuration change.
     */
    private static final long POLL_INTERVAL_MILLIS = Duration.ofMinutes(5).toMillis();
    /**
     * The subnet job always uses this interval and the one-minute delay below, whatever
     * initPolling is given.
     */
    private static final long SUBNET_TO_VN_NAME_POLL_INTERVAL_MILLIS = Duration.ofMinutes(5).toMillis();
    private static final long SUBNET_TO_VN_NAME_POLL_INITIAL_DELAY_MILLIS = Duration.ofMinutes(1).toMillis();

    private final ServerApiPollManager serverApiPollManager;
    /**
     * Job numbers returned by addNewJob. They are read and changed only in code synchronized on
     * this manager, so cancelling and rescheduling do not interleave.
     */
    private List<Integer> pollJobNumbers = new ArrayList<>();

    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    private static final String SHUTDOWN_MSG = "SD Access Manager is closed";

    private final ApicEmConfigManager apicEmConfigManager;
    private final InternetProxyManager internetProxyManager;
    private final SdAccessEntityMap entityMap;
    private final ApicEmConfigListener apicEmConfigListener;

    /**
     * Static and final, so the value is fixed when the class loads. It defaults to false, which
     * leaves both polling and the listener off.
     */
    private static final boolean sdAccessEnabled = ApplicationProperties.getBooleanProperty(HIDE_SD_ACCESS_PROPERTY_KEY, false);

    public SdAccessManager(
            ServerApiPollManager serverApiPollManager,
            ApicEmConfigManager apicEmConfigManager,
            InternetProxyManager internetProxyManager,
            File appDataDir) throws Exception {
        entityMap = new SdAccessEntityMap();

        ValidationUtils.checkNull(serverApiPollManager);
        ValidationUtils.checkNull(apicEmConfigManager);
        ValidationUtils.checkNull(appDataDir);
        ValidationUtils.checkNull(internetProxyManager);

        this.serverApiPollManager = serverApiPollManager;

        this.apicEmConfigManager = apicEmConfigManager;
        apicEmConfigListener = new ApicEmConfigListenerImpl();
        this.internetProxyManager = internetProxyManager;

        // sdaccess.cfg is read whether or not SD Access polling is enabled.
        File sdaConfigFile = new File(appDataDir, FILE_NAME);
        // A missing file leaves all three maps empty. Because the file is read before polling
        // starts, its entries are already in place before any polled data arrives.
        if (sdaConfigFile.exists()) {
            Properties properties = readPropertiesFile(sdaConfigFile);
            if (properties != null) {
                Map<Long, String> vniMap = readVnToValueProperties(properties);
                entityMap.setVniToVnNameMap(vniMap);
                Map<Long, String> sgtToNameMap = readSgtValueProperties(properties);
                // true replaces the SGT map outright. The poll job passes false, which only adds
                // tags not already present, so names from the file win over polled names for the
                // same tag.
                entityMap.setSgtToName(sgtToNameMap, true);
            }
        }

        // Start polling only if SD Access is enabled (disabled by default).
        if (sdAccessEnabled) {
            initPolling(POLL_INTERVAL_MILLIS, Duration.ofMinutes(1).toMillis());
            // The listener is registered only when polling is enabled, so configuration events
            // cannot start polling otherwise.
            this.apicEmConfigManager.addConfigListener(apicEmConfigListener);
        }
    }

    private synchronized void initPolling(long pollInterval, long initialPollDelay) throws Exception {
        ApicEmConfiguration configuration = apicEmConfigManager.getConfiguration();

        // With no APIC-EM configuration no jobs are scheduled. A later CONFIG_CHANGED event
        // retries through the listener, which is registered after this call.
        if (configuration != null) {
            ApicEmApiConnector apicEmApiConnector = new ApicEmApiConnector(configuration, internetProxyManager.getConfiguration());
            // Each job fetches through the connector, converts the result and passes it to the
            // entity map. The returned job number is kept so cancelPollJobs can cancel it.
            pollJobNumbers.add(
                    serverApiPollManager.addNewJob(
                            apicEmApiConnector::getScalableGroups,
                            scalableGroups -> createSgtToNameMap(scalableGroups),
                            sgtToNameMap -> entityMap.setSgtToName(sgtToNameMap, false),
                            pollInterval,
                            initialPollDelay));
            // Subnet ranges are stored as fetched through the identity conversion, and each poll
            // replaces the whole subnet map.
            pollJobNumbers.add(serverApiPollManager.addNewJob(
                    apicEmApiConnector::getSubnetToVnNameMap,
                    Function.identity(),
                    entityMap::setSubnetToVnNameMap,
                    SUBNET_TO_VN_NAME_POLL_INTERVAL_MILLIS,
                    SUBNET_TO_VN_NAME_POLL_INITIAL_DELAY_MILLIS));
        } else {
            LOGGER.warn("Unable to create API connector for polling SD-Access entity mappings");
        }
    }

    public void shutdown() {
        // Jobs are cancelled and the listener removed only when shutdownAndWait returns true.
        if (shutdownSynchronizer.shutdownAndWait()) {
            cancelPollJobs();
            apicEmConfigManager.removeConfigListener(apicEmConfigListener);
        }
    }

    private synchronized void cancelPollJobs() {
        pollJobNumbers.stream().forEach(jobNumber ->
            serverApiPollManager.cancelJob(jobNumber)
        );
        // Clearing the list stops a later cancel, such as shutdown after CONFIG_CLEARED, from
        // cancelling the same job numbers again.
        pollJobNumbers.clear();
    }

    private static Properties readPropertiesFile(File file) throws IOException {
        ValidationUtils.checkNull(file);
        Properties readProperties = new Properties();
        try (FileInputStream input = new FileInputStream(file)) {
            readProperties.load(input);
        }
        return readProperties;
    }

    private static <K, V> Map<K, V> readValueProperties(
            Properties properties,
            String prefix,
            Function<String, K> keyTransformer,
            Function<String, V> valueTransformer) {
        ValidationUtils.checkNull(properties);
        ValidationUtils.checkNull(prefix);
        ValidationUtils.checkNull(keyTransformer);
        ValidationUtils.checkNull(valueTransformer);

        ImmutableMapBuilder<K, V> builder = new ImmutableMapBuilder<>();
        List<String> prefixedProperties = properties.stringPropertyNames().stream()
                .filter(propertyName -> propertyName.startsWith(prefix))
                .collect(Collectors.toList());

        for (String propertyName : prefixedProperties) {
            // Strips the prefix to get the key text. For example, sgt.17=Employees gives key text
            // 17 and value Employees.
            String parsedKey = propertyName.substring(prefix.length(), propertyName.length());
            V parsedValue = valueTransformer.apply(properties.getProperty(propertyName));
            // The value is converted first. An entry whose value or key converts to null is
            // dropped rather than stored.
            if (parsedValue == null) {
                continue;
            }
            // Skip entries whose key could not be parsed
            K transformedKey = keyTransformer.apply(parsedKey);
            if (transformedKey == null) {
                continue;
            }
            builder.put(transformedKey, parsedValue);
        }

        return builder.freeze();
    }

    private static Map<Long, String> readVnToValueProperties(Properties properties) {
        ValidationUtils.checkNull(properties);

        Map<Long, String> vniToVnNameMap = readValueProperties(
                properties,
                VN_PROPERTY_PREFIX,
                extractedKey -> {
                    try {
                        // A non-numeric suffix such as vni.abc yields null, so that entry is
                        // skipped. vni.5001=Campus becomes 5001 mapped to Campus.
                        return Long.parseLong(extractedKey);
                    } catch (NumberFormatException nfe) {
                        return null;
                    }
                },
                Function.identity());
        return vniToVnNameMap;
    }

    private static Map<Long, String> readSgtValueProperties(Properties properties) {
        ValidationUtils.checkNull(properties);

        Map<Long, String> sgtValueMap = readValueProperties(
                properties,
                SGT_PROPERTY_PREFIX,
                extractedKey -> {
                    // Parsed the same way as VNIs: a key that Long.parseLong rejects is skipped.
                    try {
                        return Long.parseLong(extractedKey);
                    } catch (NumberFormatException nfe) {
                        return null;
                    }
                },
                Function.identity());
        return sgtValueMap;
    }

    private static Map<Long, String> createSgtToNameMap(List<ScalableGroup> scalableGroups) {
        ValidationUtils.checkNull(scalableGroups);
        // When two groups share a tag, the merge function keeps the later name, so (10, A)
        // followed by (10, B) gives {10=B}.
        return scalableGroups.stream().collect(
                Collectors.toMap(
                        ScalableGroup::getSecurityGroupTag,
                        ScalableGroup::getName,
                        (name1, name2) -> name2));
    }

    public Map<String, String> getSgtToName() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(SHUTDOWN_MSG);
        }

        ImmutableMap<Long, String> sgtToName = entityMap.getSgtToName();
        // Builds a new map from the current snapshot with keys as decimal strings, so tag 17
        // becomes the key "17".
        return sgtToName
                .entrySet()
                .stream()
                .collect(Collectors.toMap(
                        entry -> entry.getKey().toString(),
                        Map.Entry::getValue));
    }

    @Override
    public String resolveVnNameViaIp(Ipv4Address ipv4Address) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(SHUTDOWN_MSG);
        }

        ValidationUtils.checkNull(ipv4Address);
        ImmutableMap<IpAddressRange, String> subnetToVnNameMap = entityMap.getSubnetToVnNameMap();

        // Returns the name of the first range, in the map's iteration order, that contains the
        // address. Returns an empty string, never null, when no range matches.
        return subnetToVnNameMap.entrySet().stream().filter(entry -> entry.getKey().contains(ipv4Address))
                                                     .findFirst()
                                                     .map(Map.Entry::getValue)
                                                     .orElse("");
    }

    @Override
    public String resolveVnNameViaVni(Long vni) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(SHUTDOWN_MSG);
        }

        ValidationUtils.checkNull(vni);
        // An unknown VNI gives an empty string, as in resolveVnNameViaIp.
        return entityMap.getVniToVnNameMap().getOrDefault(vni, "");
    }

    public static boolean isSdaEnabled() {
        return sdAccessEnabled;
    }

    private class ApicEmConfigListenerImpl implements ApicEmConfigListener {
        @Override
        public void configEvent(ApicEmConfigEvent event) {
            if (event.getType() == ApicEmConfigEvent.ApicEmConfigEventType.CONFIG_CHANGED) {
                try {
                    // Locks the same monitor as initPolling and cancelPollJobs, so the cancel and
                    // the reschedule act as one step for other callers.
                    synchronized (SdAccessManager.this) {
                        // first cancel the previous jobs
                        cancelPollJobs();
                        // The zero delay restarts scalable group polling at once, while the subnet
                        // job still waits its fixed minute.
                        initPolling(POLL_INTERVAL_MILLIS, 0);
                    }
                } catch (Exception e) {
                    // If rescheduling throws, the old jobs stay cancelled and nothing polls until
                    // the next change event.
                    LOGGER.warn("ApicEm config changed, unable to create client for connector to use", e);
                }
            } else if (event.getType() == ApicEmConfigEvent.ApicEmConfigEventType.CONFIG_CLEARED) {
                // Clearing only cancels the jobs. Previously fetched mappings stay in the entity
                // map.
                cancelPollJobs();
            }
        }
    }
}
