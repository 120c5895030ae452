/*
 * Builds tabular alert-count reports as Recordsets from counts supplied by an
 * AlertRetrievalManager. Each public query wraps its work in a ShutdownSynchronizer
 * acquire/release pair. It fetches per-key severity counts, narrows them to the devices a user may
 * view and to the requested devices, categories or WAN interfaces, and writes rows that carry
 * Severity and Count columns. The site and category reports sum finer-grained counts into coarser
 * keys. The device and interface reports emit a row for every allowed key and every
 * DefaultAlertLabel, writing zero where no count exists.
 */
package com.melritix.lanet.server.core.alerts2;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.recordset.index.IndexDef;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.InterfaceHelperUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceUtils;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertCategory;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.service.RemoteServerServices;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.Immutable;

public class AlertReportQueryManager {

    private final AlertRetrievalManager alertRetrievalManager;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final SdfConfigManager sdfConfigManager;
    private final WanService wanService;
    private final AlertDefinitionManager alertDefinitionManager;
    private final UserAccountManager userAccountManager;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    /**
     * Gates every public query: a failed acquire becomes IllegalStateException, and release runs
     * in a finally block so an exception from the query body never leaves the synchronizer held.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    /**
     * Column names shared by all report Recordsets; writers set values by these names, so renaming
     * one changes the schema that readers of the reports see.
     */
    public static final String DEVICE = "Device";
    public static final String SITE = "Site";
    public static final String SEVERITY = "Severity";
    public static final String COUNT = "Count";
    public static final String ALERT_CATEGORY = "AlertCategory";
    public static final String INTERFACE_NAME = "InterfaceName";
    public static final String SERVICE_PROVIDER = "ServiceProvider";
    /**
     * Every AlertCategory except TEST, used by the category report when the query names no
     * categories; built once at class load and immutable.
     */
    private static final Set<AlertCategory> ALERT_CATEGORIES = CollectionUtils.toImmutableSet(Stream.of(AlertCategory.values())
                                                                                                    .filter(alertCategory -> !alertCategory.equals(AlertCategory.TEST))
                                                                                                    .collect(Collectors.toSet()));

    /**
     * The user account manager and historical device info service are taken from
     * remoteServerServices once here and used later only by getAllowedDeviceSerials.
     */
    public AlertReportQueryManager(AlertRetrievalManager alertRetrievalManager,
                                   UserDefinedEntityProperties userDefinedEntityProperties,
                                   AlertDefinitionManager alertDefinitionManager,
                                   SdfConfigManager sdfConfigManager,
                                   WanService wanService,
                                   RemoteServerServices remoteServerServices) {
        ValidationUtils.checkNull(alertRetrievalManager);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkAllNull(alertDefinitionManager);
        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(wanService);
        ValidationUtils.checkNull(remoteServerServices);

        this.alertRetrievalManager = alertRetrievalManager;
        this.alertDefinitionManager = alertDefinitionManager;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.sdfConfigManager = sdfConfigManager;
        this.wanService = wanService;

        this.userAccountManager = remoteServerServices.getUserAccountManager();
        this.historicalDeviceInfoService = remoteServerServices.getHistoricalDeviceInfoService();
    }

    /**
     * Severity report for a query built from the builder's defaults; this method acquires the
     * synchronizer and queryAlertCountBySeverity acquires it again, so both acquires must succeed.
     */
    public Recordset execute() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("manager is closed");
        }

        try {
            return queryAlertCountBySeverity(AlertQuery.AlertQueryBuilder.builder().build());
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * One row per severity present in getActiveCountsPerSeverity; severities missing from that map
     * get no row, unlike the device and interface reports, which fill in zeros.
     */
    public Recordset queryAlertCountBySeverity(AlertQuery alertQuery) {
        ValidationUtils.checkNull(alertQuery);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("manger is closed");
        }

        try {
            // Severity is the sole primary-index column here, so each severity is expected at most
            // once, which holds because the counts come from a map keyed by label.
            Recordset recordset = createRecordset();
            RecordWriter writer = recordset.createAppender();

            for (Map.Entry<DefaultAlertLabel, Integer> entry : alertRetrievalManager.getActiveCountsPerSeverity(alertQuery).entrySet()) {
                String severity = entry.getKey().getDisplayValue();
                int count = entry.getValue();
                writer.setFieldValue(SEVERITY, severity);
                writer.setFieldValue(COUNT, count);
                writer.commit();
            }
            return recordset;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Sums each allowed device's counts into the site that SiteHelperUtils assigns it. Every
     * allowed device contributes a key for each DefaultAlertLabel, so any site holding an allowed
     * device gets every severity, with zero where nothing matched. Example: devices A and B in
     * site X with 2 and 3 alerts of severity S produce one row X, S, 5.
     */
    public Recordset queryForSiteAlertCountBasedReport(String userName,
                                                       AlertQuery alertQuery,
                                                       Set<DeviceSerial> deviceSerials) {

        // userName must be a non-empty string; an empty deviceSerials set means every configured
        // device, as resolved in getAllowedDeviceSerials.
        ValidationUtils.checkEmptyString(userName);
        ValidationUtils.checkAllNull(deviceSerials, alertQuery);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("manager is closed");
        }

        try {
            Recordset recordset = createRecordsetForMultipleFieldReport(SITE);
            // Rows are indexed ascending by site, then by severity; write order does not matter
            // because siteMap is a HashMap with no defined order.
            recordset.setPrimaryIndex(IndexDef.createAscendingIndex("siteSeverityIndex", Arrays.asList(SITE, SEVERITY), true));
            RecordWriter writer = recordset.createAppender();

            // Counts for every device that matches the query; devices the user may not view are
            // dropped by iterating only the allowed set below, never this map directly.
            Map<Pair<DeviceSerial, DefaultAlertLabel>, Integer> countsBySeverityAndDeviceSerial = alertRetrievalManager.getSeverityCountByDeviceSerial(alertQuery);
            Map<Pair<String, DefaultAlertLabel>, Integer> siteMap = new HashMap<>();

            Set<DeviceSerial> allowedDeviceSerials = getAllowedDeviceSerials(deviceSerials, userName);

            for (DeviceSerial deviceSerial : allowedDeviceSerials) {
                String site = SiteHelperUtils.getSiteForDevice(deviceSerial, userDefinedEntityProperties);

                for (DefaultAlertLabel label : EnumSet.allOf(DefaultAlertLabel.class)) {
                    int count = countsBySeverityAndDeviceSerial.getOrDefault(new ImmutablePair<>(deviceSerial, label), 0);
                    Pair<String, DefaultAlertLabel> siteSeverityKey = new ImmutablePair<>(site, label);

                    // merge stores the first device's count for a site and severity, then adds
                    // each later device's count to it.
                    siteMap.merge(siteSeverityKey, count, (oldValue, newValue) -> oldValue + newValue);
                }
            }

            siteMap.forEach((key, value) -> {
                String severity = key.getSecond().getDisplayValue();
                writer.setFieldValue(SITE, key.getFirst());
                writer.setFieldValue(SEVERITY, severity);
                writer.setFieldValue(COUNT, value);
                writer.commit();
            });

            return recordset;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Folds per-alert-type counts into their AlertCategory. Types whose category lookup returns
     * null, or whose category was not requested, are skipped, and TEST is never counted. Only
     * categories reached by at least one alert type get rows, and each such category gets every
     * severity.
     */
    public Recordset queryForAlertCategoryBasedReport(AlertQuery alertQuery) {
        ValidationUtils.checkNull(alertQuery);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("manager is closed");
        }

        try {
            Recordset recordset = createRecordsetForMultipleFieldReport(ALERT_CATEGORY);
            recordset.setPrimaryIndex(IndexDef.createAscendingIndex("categorySeverityIndex", Arrays.asList(ALERT_CATEGORY, SEVERITY), true));
            RecordWriter writer = recordset.createAppender();

            Map<Pair<AlertIdentifierType, DefaultAlertLabel>, Integer> countByAlertTypeAndSeverityMap = alertRetrievalManager.getCountsByAlertType(alertQuery);
            Map<Pair<AlertCategory, DefaultAlertLabel>, Integer> alertCategoryAndSeverityMap = new HashMap<>();

            // A null or empty category set means every category except TEST; a non-empty one is
            // copied without TEST rather than changed in place.
            Set<AlertCategory> requestedAlertCategories = alertQuery.getCategories();
            if (requestedAlertCategories == null || requestedAlertCategories.isEmpty()) {
                requestedAlertCategories =  ALERT_CATEGORIES;
            } else {
                // Don't count "TEST" alert types
                requestedAlertCategories = CollectionUtils.immutableRemove(requestedAlertCategories, AlertCategory.TEST);
            }

            // Walks every AlertIdentifierType rather than the counts map, so a matching category
            // with no alerts still appears with zero counts.
            for (AlertIdentifierType alertIdentifierType : AlertIdentifierType.values()) {
                AlertCategory alertCategory = alertDefinitionManager.getAlertCategory(alertIdentifierType);

                for (DefaultAlertLabel defaultAlertLabel : EnumSet.allOf(DefaultAlertLabel.class)) {
                    // The category check does not depend on the label, so a category is accepted
                    // or skipped as a whole for all severities.
                    if (alertCategory != null && requestedAlertCategories.contains(alertCategory)) {
                        int count = countByAlertTypeAndSeverityMap.getOrDefault(new ImmutablePair<>(alertIdentifierType, defaultAlertLabel), 0);
                        Pair<AlertCategory, DefaultAlertLabel> key = new ImmutablePair<>(alertCategory, defaultAlertLabel);
                        alertCategoryAndSeverityMap.merge(key, count, (oldValue, newValue) -> oldValue + newValue);
                    }
                }
            }

            alertCategoryAndSeverityMap.forEach((key, value) -> {
                writer.setFieldValue(ALERT_CATEGORY, key.getFirst().getDisplayName());
                writer.setFieldValue(SEVERITY, key.getSecond().getDisplayValue());
                writer.setFieldValue(COUNT, value);
                writer.commit();
            });
            return recordset;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * One row per allowed device and severity, including zero counts. Rows are written label by
     * label and device by device, while the index orders them by device and then severity.
     */
    public Recordset queryForDeviceAlertCountBasedReport(String userName,
                                                         AlertQuery alertQuery,
                                                         Set<DeviceSerial> deviceSerials) {
        ValidationUtils.checkEmptyString(userName);
        ValidationUtils.checkAllNull(deviceSerials, alertQuery);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("manager is closed");
        }

        try {
            Recordset recordset = createRecordsetForMultipleFieldReport();
            // The Device column holds the DeviceSerial object itself and is added after Severity
            // and Count, because the no-argument builder creates only those two columns.
            recordset.addField(new FieldDef(DEVICE, "DeviceSerial"));
            recordset.setPrimaryIndex(IndexDef.createAscendingIndex("deviceSeverityIndex", Arrays.asList(DEVICE, SEVERITY), true));
            RecordWriter writer = recordset.createAppender();

            Map<Pair<DeviceSerial, DefaultAlertLabel>, Integer> countByDeviceSerialAndSeverityMap = alertRetrievalManager.getSeverityCountByDeviceSerial(alertQuery);
            // Resolved after the counts are fetched; only these devices produce rows, even when
            // the counts map holds others.
            Set<DeviceSerial> allowedDeviceSerials = getAllowedDeviceSerials(deviceSerials, userName);

            for (DefaultAlertLabel label : EnumSet.allOf(DefaultAlertLabel.class)) {
                for (DeviceSerial deviceSerial : allowedDeviceSerials) {
                    String severity = label.getDisplayValue();
                    int count = countByDeviceSerialAndSeverityMap.getOrDefault(new ImmutablePair<>(deviceSerial, label), 0);
                    writer.setFieldValue(DEVICE, deviceSerial);
                    writer.setFieldValue(SEVERITY, severity);
                    writer.setFieldValue(COUNT, count);
                    writer.commit();
                }
            }
            return recordset;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * One row per allowed WAN interface and severity, with the device's site and the interface's
     * service provider looked up for each row. A non-empty interfaces filter is intersected with
     * the WAN service's interface ids, so entries that are not WAN interfaces drop out; an empty
     * filter selects every WAN interface. Interfaces on devices outside the allowed set produce no
     * rows.
     */
    public Recordset queryForWanInterfaceReport(String userName,
                                                AlertQuery alertQuery,
                                                Set<DeviceSerial> deviceSerials,
                                                Set<FlexFilterEntity> interfaces) {

        ValidationUtils.checkEmptyString(userName);
        ValidationUtils.checkAllNull(deviceSerials, interfaces, alertQuery);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("manager is closed");
        }

        try {
            Recordset recordset = createRecordsetForMultipleFieldReport(INTERFACE_NAME);
            recordset.addField(new FieldDef(DEVICE, "DeviceSerial"));
            recordset.addField(new FieldDef(SITE, "string"));
            recordset.addField(new FieldDef(SERVICE_PROVIDER, "string"));
            // Indexed by device, then interface name, then severity, which matches the key used
            // for the count lookup below.
            recordset.setPrimaryIndex(IndexDef.createAscendingIndex("deviceIndex", Arrays.asList(DEVICE, INTERFACE_NAME, SEVERITY), true));

            RecordWriter writer = recordset.createAppender();
            Map<WanInterfaceEntityIdAlertKey, Integer> countByWanInterfaceEntityIdAndSeverityMap = alertRetrievalManager.getCountByInterfaceAndDevice(alertQuery);

            Set<InterfaceEntityId> allowedInterfaceList;
            Set<InterfaceEntityId> wanInterfaceEntityIds = wanService.getWanInterfaceEntityIds();

            if (!interfaces.isEmpty()) {
                Set<InterfaceEntityId> interfaceList = interfaces.stream().map(this::convertToFlexFilterEntity).collect(Collectors.toSet());
                allowedInterfaceList =CollectionUtils.setIntersection(interfaceList, wanInterfaceEntityIds);
            } else {
                // A new HashSet holding the WAN service's ids, so the loop below iterates a set
                // this method built.
                allowedInterfaceList = new HashSet<>(wanInterfaceEntityIds);
            }

            Set<DeviceSerial> allowedDeviceSerials = getAllowedDeviceSerials(deviceSerials, userName);

            for (DefaultAlertLabel label : EnumSet.allOf(DefaultAlertLabel.class)) {
                for (InterfaceEntityId interfaceEntityId : allowedInterfaceList) {
                    DeviceSerial deviceSerial = interfaceEntityId.getDeviceSerial();
                    // The device check applies to each interface, so an interface whose device is
                    // not viewable or not requested is skipped for every label.
                    if (allowedDeviceSerials.contains(deviceSerial)) {
                        String interfaceName = interfaceEntityId.getInterfaceName();
                        String severity = label.getDisplayValue();
                        // All three key fields must match exactly, because
                        // WanInterfaceEntityIdAlertKey equality compares device, interface name
                        // and label; any mismatch falls back to zero.
                        int count = countByWanInterfaceEntityIdAndSeverityMap.getOrDefault(new WanInterfaceEntityIdAlertKey(deviceSerial, interfaceName, label), 0);

                        writer.setFieldValue(DEVICE, deviceSerial);
                        writer.setFieldValue(INTERFACE_NAME, interfaceName);
                        // Site and service provider are looked up again for every severity row of
                        // the same interface, so each interface triggers as many lookups as there
                        // are labels.
                        writer.setFieldValue(SITE, SiteHelperUtils.getSiteForDevice(deviceSerial, userDefinedEntityProperties));
                        writer.setFieldValue(SERVICE_PROVIDER, InterfaceHelperUtils.getServiceProviderForInterface(deviceSerial, interfaceName, userDefinedEntityProperties));
                        writer.setFieldValue(SEVERITY, severity);
                        writer.setFieldValue(COUNT, count);
                        writer.commit();
                    }
                }
            }

            return recordset;
        } finally {
            shutdownSynchronizer.release();
        }

    }

    /**
     * Intersects the devices the user may view with the requested devices. An empty request is
     * first filled in place with every device serial from the config manager, so the caller's set
     * is changed and must accept additions. Example: viewable {A, B}, requested {} and configured
     * {A, C} give {A}.
     */
    private Set<DeviceSerial> getAllowedDeviceSerials(Set<DeviceSerial> requestedDeviceSerials, String userName) {
        ValidationUtils.checkEmptyString(userName);
        ValidationUtils.checkNull(requestedDeviceSerials);

        // The final false argument is passed unchanged to UserDeviceUtils and decides which
        // devices count as viewable.
        Set<DeviceSerial> allViewableDeviceSerials = UserDeviceUtils.getViewableDeviceSerials(userAccountManager, historicalDeviceInfoService, sdfConfigManager,
                                                                                              userName, false);

        if (requestedDeviceSerials.isEmpty()) {
            requestedDeviceSerials.addAll(sdfConfigManager.getDeviceSerials());
        }

        return CollectionUtils.setIntersection(allViewableDeviceSerials, requestedDeviceSerials);
    }

    /**
     * Builds the device-and-interface id that the WAN service returns, so the filter entities can
     * be intersected with the WAN interface set by equality.
     */
    private InterfaceEntityId convertToFlexFilterEntity(FlexFilterEntity flexFilterEntity) {
        ValidationUtils.checkNull(flexFilterEntity);
        return new InterfaceEntityId(flexFilterEntity.getDeviceSerial(), flexFilterEntity.getInterfaceName());
    }

    /**
     * Schema for the plain severity report: a Severity string and a Count int, with a primary
     * index on Severity alone.
     */
    private Recordset createRecordset() {
        Recordset recordset = RecordsetProvider.getDefaultProvider().createRecordset();
        recordset.addField(new FieldDef(SEVERITY, "string"));
        recordset.addField(new FieldDef(COUNT, "int"));
        recordset.setPrimaryIndex(IndexDef.createAscendingIndex(SEVERITY, Collections.singletonList(SEVERITY), true));
        return recordset;
    }

    /**
     * Adds the key column first, then Severity and Count; the caller sets the primary index
     * afterwards.
     */
    private static Recordset createRecordsetForMultipleFieldReport(String field) {
        ValidationUtils.checkNull(field);
        Recordset recordset = RecordsetProvider.getDefaultProvider().createRecordset();
        recordset.addField(new FieldDef(field, "string"));
        updateRecordsetWithSeverityCountFields(recordset);
        return recordset;
    }

    private static Recordset createRecordsetForMultipleFieldReport() {
        Recordset recordset = RecordsetProvider.getDefaultProvider().createRecordset();
        updateRecordsetWithSeverityCountFields(recordset);
        return recordset;
    }

    /**
     * Adds the Severity and Count columns shared by every multi-field report.
     */
    private static void updateRecordsetWithSeverityCountFields(Recordset recordset) {
        recordset.addField(new FieldDef(SEVERITY, "string"));
        recordset.addField(new FieldDef(COUNT, "int"));
    }

    /**
     * Value key for per-interface counts. Equality and hash cover device serial, interface name
     * and label together, so a key built from separate fields in a report finds the entry that the
     * retrieval manager stored.
     */
    @Immutable
    public static final class WanInterfaceEntityIdAlertKey implements Serializable {

        private final DeviceSerial deviceSerial;
        private final String interfaceName;
        private final DefaultAlertLabel defaultAlertLabel;

        public WanInterfaceEntityIdAlertKey(DeviceSerial deviceSerial, String interfaceName, DefaultAlertLabel defaultAlertLabel) {
            ValidationUtils.checkAllNull(deviceSerial, interfaceName, defaultAlertLabel);
            this.deviceSerial = deviceSerial;
            this.interfaceName = interfaceName;
            this.defaultAlertLabel = defaultAlertLabel;
        }

        public DeviceSerial getDeviceSerial() {
            return deviceSerial;
        }

        public String getInterfaceName() {
            return interfaceName;
        }

        public DefaultAlertLabel getDefaultAlertLabel() {
            return defaultAlertLabel;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            WanInterfaceEntityIdAlertKey that = (WanInterfaceEntityIdAlertKey) o;
            // The label is compared by identity, which holds because DefaultAlertLabel is an enum,
            // as its use with EnumSet requires.
            return Objects.equals(deviceSerial, that.deviceSerial) &&
                    Objects.equals(interfaceName, that.interfaceName) &&
                    defaultAlertLabel == that.defaultAlertLabel;
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares, so equal keys always land in the
            // same HashMap bucket.
            return Objects.hash(deviceSerial, interfaceName, defaultAlertLabel);
        }

        @Override
        public String toString() {
            return "WanInterfaceEntityIdAlertKey{" +
                    "deviceSerial=" + deviceSerial +
                    ", interfaceName='" + interfaceName + '\'' +
                    ", defaultAlertLabel=" + defaultAlertLabel +
                    '}';
        }
    }
}
