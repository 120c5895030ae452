/*
 * Persists alerts and options records per device into a flow store as IPFIX packets, and reads
 * them back as raw records, converted alerts or device-tagged samples. Writes build one packet
 * batch per device with RawPacketBuilder. A new template is added to the batch only the first time
 * a device, trigger and field-set combination is seen, and cached templates are dropped again when
 * the insert fails. Many methods take a lease from a ShutdownSynchronizer, so close can wait for
 * them before closing the store. Extra mount directories are persisted in a PropNodeStore under
 * alertstore/mounts and remounted when the object is built. Query ids in a shared set let a
 * running retrieval be stopped from another call.
 */
package com.melritix.lanet.server.core.tech.alert.store;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeOp;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.Sample;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.alert.Alert;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.tech.alert.store.AlertStoreSchemaManager;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.flow.store.QueryPath;
import com.melritix.lanet.commons.core.time.FastSystemTimeStampGenerator;
import com.melritix.lanet.commons.core.time.TimeStampGenerator;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.server.core.epic.AlertListTimeComparator;
import com.melritix.lanet.server.core.epic.AlertOptionsRecordProcessor;
import com.melritix.lanet.server.core.epic.DataRecordListTimeComparator;
import com.melritix.lanet.server.core.nfstore.NFStoreIterable;
import com.melritix.lanet.server.core.tech.alert.store.task.AlertStoreTask;
import com.melritix.lanet.server.core.tech.alert.store.task.AlertStoreTaskResult;
import com.melritix.lanet.server.core.tech.flow.data.packetbuilder.RawPacketBuilder;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;
import com.melritix.lanet.server.core.tech.flow.templatemgt.TemplateIdManager;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Persistent storage for alerts. Also includes transient methods to retrieve alerts for real-time
 * consumption.
 */
public class AlertStoreImpl implements AlertStoreManager {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Supplies the packet timestamp for batch writes in storeAlerts and storeOptionsRecord;
     * storeAlert uses the alert's own time instead.
     */
    private final TimeStampGenerator alertTimeStamper = new FastSystemTimeStampGenerator();

    /**
     * Holds the persisted mount list, read once in the constructor and updated by mount and
     * unmount.
     */
    private final PropNodeStore configStore;
    /**
     * Underlying store that holds all packets and answers all queries; every storage and query
     * call is delegated to it.
     */
    private FlowStore alertStore;
    /**
     * Ids of queries whose iterators may keep returning records; membership is checked on each
     * hasNext of a queryId-based iterator.
     */
    private Set<String> runningQueries;
    /**
     * Gates the store's operations: acquire returning false is treated as closed, and each
     * successful acquire must be matched by exactly one release.
     */
    private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();
    /**
     * Allocates template ids per band path, so a new alert or options template never reuses an id
     * already in use on that device's path.
     */
    private final TemplateIdManager templateManager;
    /**
     * Cache of alert templates already sent to the store, keyed by device, trigger id and field
     * ids; a hit means the template is not sent again.
     */
    private final Map<AlertTemplateIdentifier, Template> templateInsertedMap;
    /**
     * Same caching as for alert templates, but for options templates keyed by device and the
     * record's own template.
     */
    private final Map<OptionsTemplateIdentifier, Template> optionsTemplateInsertedMap;
    private AlertsManager alertsManager;
    private HistoricalDeviceInfoService historicalDeviceInfoService;
    private PortAssignmentsManager portAssignmentsManager;
    private CustomApplicationResolver customApplicationResolver;
    private ViptelaDpiApplicationResolver viptelaDpiApplicationResolver;
    private NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationManager;

    /**
     * Checks every collaborator except alertStore for null, then builds the store, which also
     * remounts the persisted directories.
     */
    public static AlertStoreImpl createAlertStore(PropNodeStore configStore, TemplateIdManager templateManager,
            AlertsManager alertsManager, FlowStore alertStore,
            HistoricalDeviceInfoService historicalInfoService,
            PortAssignmentsManager portAssignmentsManager, CustomApplicationResolver customApplicationResolver,
            ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
            NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationManager)
            throws FlowStoreException, IOException, PropNodeStoreException {

        ValidationUtils.checkNull(configStore);
        ValidationUtils.checkNull(templateManager);
        ValidationUtils.checkNull(alertsManager);
        ValidationUtils.checkNull(historicalInfoService);
        ValidationUtils.checkNull(portAssignmentsManager);
        ValidationUtils.checkNull(customApplicationResolver);
        ValidationUtils.checkNull(viptelaDpiApplicationResolver);
        ValidationUtils.checkNull(dynamicCustomApplicationManager);
        return new AlertStoreImpl(configStore, templateManager, alertsManager, alertStore, historicalInfoService,
                portAssignmentsManager, customApplicationResolver,
                viptelaDpiApplicationResolver, dynamicCustomApplicationManager);
    }

    /**
     * Stores the collaborators, creates the empty caches and query set, then mounts each directory
     * listed in the config store.
     */
    private AlertStoreImpl(PropNodeStore configStore, TemplateIdManager templateManager,
            AlertsManager alertsManager, FlowStore alertStore,
            HistoricalDeviceInfoService historicalInfoService,
            PortAssignmentsManager portAssignmentsManager, CustomApplicationResolver customApplicationResolver,
            ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
            NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationManager)
            throws FlowStoreException, PropNodeStoreException {

        this.configStore = configStore;
        this.alertStore = alertStore;

        // A synchronized wrapper, since ids are added, removed and looked up from separate control
        // calls and from iterators built at different times.
        runningQueries = Collections.synchronizedSet(new HashSet<String>());

        this.templateManager = templateManager;

        this.alertsManager = alertsManager;
        this.historicalDeviceInfoService = historicalInfoService;
        this.portAssignmentsManager = portAssignmentsManager;
        this.customApplicationResolver = customApplicationResolver;
        this.viptelaDpiApplicationResolver = viptelaDpiApplicationResolver;
        this.dynamicCustomApplicationManager = dynamicCustomApplicationManager;
        templateInsertedMap = new ConcurrentHashMap<AlertTemplateIdentifier, Template>();
        optionsTemplateInsertedMap = new ConcurrentHashMap<OptionsTemplateIdentifier, Template>();

        // A failure reading the config is thrown out of the constructor, while a failure mounting
        // a single directory is only logged below.
        List<File> mounts = readConfig();
        for (File mount : mounts) {
            // Each mount is tried on its own, so one bad or missing directory does not stop the
            // others or the construction.
            try {
                alertStore.mount(mount);
            } catch (Exception e) {
                LOGGER.warn("mount failed: " + mount, e);
            }
        }
    }

    /**
     * Copies the store into backupDir while holding a lease, so close waits until the backup
     * returns.
     */
    @Override
    public void backup(File backupDir) throws FlowStoreException {
        ValidationUtils.checkNull(backupDir);
        // Same guard as in the other methods: once shutdown has begun, acquire fails and the call
        // throws instead of touching a closing store.
        if (!shutdown.acquire()) {
            throw new IllegalStateException("alert store is closed");
        }
        try {
            alertStore.backup(backupDir);
        } finally {
            shutdown.release();
        }
    }

    /**
     * Delegates removal of data older than purgeAge to the store under a lease; the unit of
     * purgeAge follows the store.
     */
    @Override
    public void purgeBefore(long purgeAge) throws FlowStoreException {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("alert store is closed");
        }
        try {
            alertStore.purgeBefore(purgeAge);
        } finally {
            shutdown.release();
        }
    }

    /**
     * Asks the store whether dir can be mounted, without mounting it or changing the persisted
     * config.
     */
    @Override
    public boolean isMountable(File dir) {
        if (dir == null) {
            throw new IllegalArgumentException("dir is null");
        }
        if (!shutdown.acquire()) {
            throw new IllegalStateException("alert store is closed");
        }
        try {
            return alertStore.isMountable(dir);
        } finally {
            shutdown.release();
        }
    }

    /**
     * Mounts dir in the store and then records it in the config so the constructor mounts it again
     * next time.
     */
    @Override
    public void mount(File dir) throws FlowStoreException {
        if (dir == null) {
            throw new IllegalArgumentException("dir is null");
        }
        if (!shutdown.acquire()) {
            throw new IllegalStateException("alert store is closed");
        }
        try {
            // The store mount comes first: if it throws, writeAddMount is skipped and a failed
            // mount is never persisted.
            alertStore.mount(dir);
            writeAddMount(dir);
        } finally {
            shutdown.release();
        }
    }

    /**
     * Unmounts dir and removes it from the persisted mount list.
     */
    @Override
    public void unmount(File dir) throws FlowStoreException {
        if (dir == null) {
            throw new IllegalArgumentException("dir is null");
        }
        if (!shutdown.acquire()) {
            throw new IllegalStateException("alert store is closed");
        }
        try {
            // The config entry is removed in the inner finally even when the store unmount throws,
            // so a failing directory is not remounted on the next start.
            try {
                alertStore.unmount(dir);
            } finally {
                writeRemoveMount(dir);
            }
        } finally {
            shutdown.release();
        }
    }

    /**
     * Only the live store gets the priority; nothing is written to the config, so it is not
     * restored by the constructor.
     */
    @Override
    public void setMountPriority(File dir, int priority) throws FlowStoreException {
        if (dir == null) {
            throw new IllegalArgumentException("dir is null");
        }
        if (!shutdown.acquire()) {
            throw new IllegalStateException("alert store is closed");
        }
        try {
            alertStore.setMountPriority(dir, priority);
        } finally {
            shutdown.release();
        }
    }

    /**
     * Returns whatever list the store reports, including directories mounted by the constructor.
     */
    @Override
    public List<File> getMounts() {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("alert store is closed");
        }
        try {
            return alertStore.getMounts();
        } finally {
            shutdown.release();
        }
    }

    /**
     * Writes one alert to the device's band path, prefixed with a new template when this
     * combination has not been sent before. Returns false when the record cannot be built or the
     * insert fails; throws only on null input or a closed store.
     */
    @Override
    public boolean storeAlert(DeviceSerial deviceSerial, Alert alert) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(alert);
        if (!shutdown.acquire()) {
            throw new IllegalStateException("alert store is closed");
        }

        BandPath<String, ExporterId> bandPath = AlertStoreSchemaManager.resolveInsertionPath(deviceSerial);

        // The packet carries the alert's own time rather than the current time.
        RawPacketBuilder packetBuilder = RawPacketBuilder.create(FlowVersion.IPFIX, bandPath, 0, 0, 0,
                alert.getTime());

        // Stays null unless this call created a template, so the failure paths remove only a
        // template this call added to the cache.
        AlertTemplateIdentifier newIdentifier = null;
        try {
            Set<InfoElementId> infoElementIds = alert.getDataRecord().getTemplate().getInfoElementIds();
            // Two alerts from the same device and trigger but with different field sets get
            // different identifiers and thus separate templates.
            AlertTemplateIdentifier identifier = new AlertTemplateIdentifier(deviceSerial,
                    alert.getTriggerDescriptor().getId(), infoElementIds);
            Template template = templateInsertedMap.get(identifier);
            // On a cache miss a fresh id is taken from the template manager and the template goes
            // into the packet ahead of the record that refers to it.
            if (template == null) {
                int templateId = templateManager.getNextTemplateId(bandPath);
                template = AlertStoreUtils.createTemplate(templateId, alert);
                templateInsertedMap.put(identifier, template);
                newIdentifier = identifier;
                packetBuilder.add(template);
            }
            packetBuilder.add(AlertStoreUtils.createAlertRecord(alert, template));
        } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
            LOGGER.error("Unable to create record for alert: " + alert, e);
            if (newIdentifier != null) {
                templateInsertedMap.remove(newIdentifier);
            }
            // This path returns before the try block whose finally releases the lease, so the
            // lease is released here.
            shutdown.release();
            return false;
        }
        // The lease is released in finally on both success and failure; on failure a template
        // cached by this call is removed, since it was never stored.
        try {
            alertStore.insertPackets(packetBuilder.getPackets());
        } catch (FlowStoreException ex) {
            LOGGER.error("Unable to store alerts for device: " + deviceSerial, ex);
            if (newIdentifier != null) {
                templateInsertedMap.remove(newIdentifier);
            }
            return false;
        } finally {
            shutdown.release();
        }
        return true;
    }

    /**
     * Batched form of storeAlert for one device. An alert whose record cannot be built is logged
     * and skipped while the rest are still written. Returns false only when the insert fails, and
     * then removes every template cached during this call.
     */
    @Override
    public boolean storeAlerts(DeviceSerial deviceSerial, List<Alert> alerts) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(alerts);

        if (!shutdown.acquire()) {
            throw new IllegalStateException("alert store is closed");
        }

        BandPath<String, ExporterId> bandPath = AlertStoreSchemaManager.resolveInsertionPath(deviceSerial);

        // One packet builder for the whole batch, timestamped with the current time instead of any
        // single alert's time.
        RawPacketBuilder packetBuilder = RawPacketBuilder.create(FlowVersion.IPFIX, bandPath, 0, 0, 0,
                alertTimeStamper.getCurrentTime(), true);

        List<AlertTemplateIdentifier> newIdentifiers = new ArrayList<AlertTemplateIdentifier>();
        // Templates cached earlier in this loop are hit by later alerts of the same combination,
        // so a batch sends each new template once.
        for (Alert alert : alerts) {
            try {
                AlertTemplateIdentifier identifier = new AlertTemplateIdentifier(deviceSerial,
                        alert.getTriggerDescriptor().getId(), alert.getDataRecord().getTemplate()
                                .getInfoElementIds());
                Template template = templateInsertedMap.get(identifier);
                if (template == null) {
                    int templateId = templateManager.getNextTemplateId(bandPath);
                    template = AlertStoreUtils.createTemplate(templateId, alert);
                    templateInsertedMap.put(identifier, template);
                    newIdentifiers.add(identifier);
                    packetBuilder.add(template);
                }
                packetBuilder.add(AlertStoreUtils.createAlertRecord(alert, template));
            } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                LOGGER.error("Unable to create record for alert: " + alert.getTriggerDescriptor().getId(), e);
            }
        }
        // An empty alerts list still reaches insertPackets with whatever the builder yields for no
        // content.
        try {
            alertStore.insertPackets(packetBuilder.getPackets());
        } catch (FlowStoreException ex) {
            LOGGER.error("Unable to store alerts for device: " + deviceSerial, ex);
            for (AlertTemplateIdentifier newIdentifier : newIdentifiers) {
                templateInsertedMap.remove(newIdentifier);
            }
            return false;
        } finally {
            shutdown.release();
        }
        return true;
    }

    /**
     * Reports the store's stored size under a lease.
     */
    @Override
    public long getStoredSize() {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("alert store is closed");
        }
        try {
            return alertStore.getStoredSize();
        } finally {
            shutdown.release();
        }
    }

    /**
     * Reports how much of the stored data the store considers purgeable, under a lease.
     */
    @Override
    public long getPurgeableStoreSize() {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("alert store is closed");
        }
        try {
            return alertStore.getPurgeableStoredSize();
        } finally {
            shutdown.release();
        }
    }

    /**
     * Runs a query and feeds the records to alertProcessingTask through AlertStoreUtils, then
     * returns the task's result. When no historical device info service is present no query runs,
     * but completeProcessing is still called.
     */
    @Override
    public AlertStoreTaskResult<?> processAlerts(String queryId, int numResults, FlowStoreQueryParams queryParams,
            AlertStoreTask alertProcessingTask) {
        // The options record processor is set on the copy, not on the caller's parameters.
        FlowStoreQueryParams localQueryParams = queryParams.copy();
        List<DataRecord> dataRecords = new ArrayList<DataRecord>();
        if (historicalDeviceInfoService != null) {
            Map<List<InfoElement<?>>, Map<List<Object>, String>> optionsMapping =
                    new HashMap<List<InfoElement<?>>, Map<List<Object>, String>>();

            // One map is shared by the processor attached to the query and by the processing step
            // that consumes records.
            AlertOptionsRecordProcessor optionsRecordProcessor = new AlertOptionsRecordProcessor(optionsMapping);
            localQueryParams.setOptionsRecordProcessor(optionsRecordProcessor);

            NFStoreIterable<DataRecord> alertIterator = retrieveAlerts(queryId, localQueryParams);
            // The iterable is closed in finally so the query's resources are disposed of even when
            // processing throws.
            try {
                AlertStoreUtils.processAlerts(alertIterator.iterator(), numResults, alertsManager,
                        historicalDeviceInfoService, customApplicationResolver, viptelaDpiApplicationResolver,
                        dynamicCustomApplicationManager, portAssignmentsManager, optionsMapping, alertProcessingTask);
            } finally {
                alertIterator.close();
            }
        }

        return alertProcessingTask.completeProcessing();
    }


    /**
     * Same flow as processAlerts, but converts up to numResults records into Alert objects;
     * returns an empty list when no historical device info service is present.
     */
    @Override
    public List<Alert> retrieveAlerts(String queryId, int numResults, FlowStoreQueryParams queryParams) {
        FlowStoreQueryParams localQueryParams = queryParams.copy();
        List<Alert> alerts = new ArrayList<Alert>();
        if (historicalDeviceInfoService != null) {
            Map<List<InfoElement<?>>, Map<List<Object>, String>> optionsMapping =
                    new HashMap<List<InfoElement<?>>, Map<List<Object>, String>>();

            AlertOptionsRecordProcessor optionsRecordProcessor = new AlertOptionsRecordProcessor(optionsMapping);
            localQueryParams.setOptionsRecordProcessor(optionsRecordProcessor);

            NFStoreIterable<DataRecord> alertIterator = retrieveAlerts(queryId, localQueryParams);
            try {
                // Whether the list is cut short depends both on numResults and on the query id
                // staying in the running set.
                alerts = AlertStoreUtils.convertToAlerts(
                        alertIterator.iterator(),
                        numResults,
                        alertsManager,
                        historicalDeviceInfoService,
                        customApplicationResolver,
                        viptelaDpiApplicationResolver,
                        dynamicCustomApplicationManager,
                        portAssignmentsManager,
                        optionsMapping);
            } finally {
                alertIterator.close();
            }
        }
        return alerts;
    }

    /**
     * Wraps a store query in an iterable that only yields records while queryId is in the running
     * set. The caller must call startQuery first, or the iterator reports no elements, and
     * stopQuery or cancelQuery ends it early. The caller must close the iterable to dispose of the
     * query.
     */
    @Override
    public NFStoreIterable<DataRecord> retrieveAlerts(final String queryId, FlowStoreQueryParams queryParams) {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("alert store is closed");
        }
        // The lease covers only starting the query and building the iterable; iteration and close
        // happen after it is released.
        try {
            FlowStoreQueryParams localQueryParams = queryParams.copy();

            ResourceIterator<DataRecord> querySamples;
            // A failed query is logged and replaced with an empty iterator, so callers see no
            // records instead of an exception.
            try {
                querySamples = alertStore.queryFlowRecords(localQueryParams);
            } catch (Exception e) {
                LOGGER.warn("query samples failed", e);
                querySamples = CollectionUtils.emptyResourceIterator();
            }

            final ResourceIterator<DataRecord> querySamplesFinal = querySamples;

            NFStoreIterable<DataRecord> alertIterable = new NFStoreIterable<DataRecord>() {
                @Override
                public Iterator<DataRecord> iterator() {
                    Iterator<DataRecord> alertIterator = new Iterator<DataRecord>() {
                        // Checked on every call, so removing the id ends iteration at the next
                        // step even though the store iterator still has records.
                        @Override
                        public boolean hasNext() {
                            // The query should be running to continue the query
                            return runningQueries.contains(queryId) && querySamplesFinal.hasNext();
                        }

                        @Override
                        public DataRecord next() {
                            // Returns null instead of throwing NoSuchElementException once
                            // iteration has ended or the query was stopped.
                            if (hasNext()) {
                                return querySamplesFinal.next();
                            }
                            return null;
                        }

                        @Override
                        public void remove() {
                            throw new UnsupportedOperationException("Delete is unsupported.");
                        }
                    };
                    return alertIterator;
                }

                // Disposes of the store iterator; calling iterator() again afterwards reuses the
                // same underlying iterator.
                @Override
                public void close() {
                    querySamplesFinal.dispose();
                }
            };
            return alertIterable;
        } finally {
            shutdown.release();
        }
    }

    /**
     * Direct query with neither a lease nor query-id gating; the caller owns the returned iterator
     * and must dispose of it.
     */
    @Override
    public ResourceIterator<DataRecord> retrieveAlerts(FlowStoreQueryParams queryParams) {
        FlowStoreQueryParams localQueryParams = queryParams.copy();
        return alertStore.queryFlowRecords(localQueryParams);
    }

    /**
     * Queries all records of the given devices in the time range; a failure to resolve the path or
     * to query is logged and yields an empty iterator.
     */
    @Override
    public ResourceIterator<DataRecord> querySamples(List<DeviceSerial> deviceSerials, long startTime, long endTime) {
        ResourceIterator<DataRecord> querySamples;
        try {
            QueryPath queryPath = AlertStoreSchemaManager.resolveQueryPathForDevices(deviceSerials);
            querySamples = alertStore.queryFlowRecords(new FlowStoreQueryParams().setQueryPath(queryPath)
                    .setTimeRange(startTime, endTime));
        } catch (Exception e) {
            LOGGER.warn("query samples failed", e);
            querySamples = CollectionUtils.emptyResourceIterator();
        }
        return querySamples;
    }

    /**
     * Like the queryId-based retrieval, but not gated by a query id, and each record is wrapped in
     * a Sample keyed by node path and device serial.
     */
    @Override
    public NFStoreIterable<Sample<String, DeviceSerial, DataRecord>> retrieveAlertsIterable(
            FlowStoreQueryParams queryParams) {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("alert store is closed");
        }
        try {
            FlowStoreQueryParams localQueryParams = queryParams.copy();

            ResourceIterator<DataRecord> querySamples;
            try {
                querySamples = alertStore.queryFlowRecords(localQueryParams);
            } catch (Exception e) {
                LOGGER.warn("query samples failed", e);
                querySamples = CollectionUtils.emptyResourceIterator();
            }
            final ResourceIterator<DataRecord> querySamplesFinal = querySamples;

            NFStoreIterable<Sample<String, DeviceSerial, DataRecord>> alertIterable = new NFStoreIterable<Sample<String, DeviceSerial, DataRecord>>() {
                @Override
                public Iterator<Sample<String, DeviceSerial, DataRecord>> iterator() {
                    Iterator<Sample<String, DeviceSerial, DataRecord>> alertIterator = new Iterator<Sample<String, DeviceSerial, DataRecord>>() {
                        @Override
                        public boolean hasNext() {
                            return querySamplesFinal.hasNext();
                        }

                        @Override
                        public Sample<String, DeviceSerial, DataRecord> next() {
                            // The exporter id band is turned into a DeviceSerial so the sample's
                            // band path matches the alert's device.
                            if (hasNext()) {
                                DataRecord record = querySamplesFinal.next();
                                BandPath<String, ExporterId> bandPath = record.getBandPath();
                                try {
                                    BandPath<String, DeviceSerial> serialBandPath = new BandPath<String, DeviceSerial>(
                                            bandPath.getNodePath(),
                                            ExporterId.toDeviceSerial(bandPath.getBand()));
                                    Sample<String, DeviceSerial, DataRecord> sample = new Sample<String, DeviceSerial, DataRecord>(
                                            serialBandPath,
                                            record.getTimeMillis(),
                                            record);
                                    return sample;
                                } catch (InvalidDataException e) {
                                    LOGGER.warn("Unable to convert alert exporter id to serial", e);
                                    return null;
                                }
                            }
                            return null;
                        }

                        @Override
                        public void remove() {
                            throw new UnsupportedOperationException("Delete is unsupported.");
                        }
                    };
                    return alertIterator;
                }

                @Override
                public void close() {
                    querySamplesFinal.dispose();
                }
            };
            return alertIterable;
        } finally {
            shutdown.release();
        }
    }

    /**
     * Only the call for which shutdown() returns true waits for in-flight leases and closes the
     * store; any other call returns at once.
     */
    @Override
    public void close() {
        // The synchronizer is shut down before the underlying store is closed. From then on the
        // guarded methods throw IllegalStateException when acquire reports the store closed.
        // Calls already holding a lease are waited for, as in FlowStoreManagerImpl.
        if (this.shutdown.shutdown()) {
            this.shutdown.waitForShutdown();
            alertStore.close();
        }
    }

    /**
     * Lists a device serial for each band path in the store by converting each band's exporter id;
     * a query failure gives an empty list.
     */
    @Override
    public List<DeviceSerial> getDeviceSerials() {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("alert store is closed");
        }
        try {
            return ExporterId.toDeviceSerials(alertStore.queryBandPaths().stream()
                    .map(BandPath::getBand)
                    .collect(Collectors.toList()));
        } catch (FlowStoreException e) {
            LOGGER.error("failed to query for exporter ids", e);
            return new ArrayList<DeviceSerial>();
        } finally {
            shutdown.release();
        }
    }

    /**
     * Removing the id makes every iterator tied to it report no more elements; unknown ids are
     * ignored.
     */
    @Override
    public void cancelQuery(String queryId) {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("alert store is closed");
        }
        try {
            runningQueries.remove(queryId);
        } finally {
            shutdown.release();
        }
    }

    /**
     * Returns a random UUID not currently in the running set; it does not register the id, which
     * is left to startQuery.
     */
    @Override
    public String createQueryId() {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("alert store is closed");
        }
        // Keep generating UUIDs until we find one that is not in the running queries
        while (true) {
            try {
                String uuid = UUID.randomUUID().toString();
                if (runningQueries.contains(uuid)) {
                    continue;
                }
                return uuid;
            } finally {
                shutdown.release();
            }
        }
    }

    /**
     * Runs without a lease and does not check for duplicates; the set simply keeps one copy of the
     * id.
     */
    @Override
    public void startQuery(String queryId) {
        runningQueries.add(queryId);
    }

    /**
     * Has the same effect on iterators as cancelQuery but runs without a lease, so it also works
     * after close.
     */
    @Override
    public void stopQuery(String queryId) {
        runningQueries.remove(queryId);
    }

    /**
     * Reads the persisted mount list inside a config store operation; errors come out as
     * PropNodeStoreException.
     */
    private List<File> readConfig() throws PropNodeStoreException {
        return configStore.perform(new PropNodeOp<List<File>>() {
            @Override
            public List<File> perform(PropNode root) throws Exception {
                return doReadConfig(root);
            }
        });
    }

    /**
     * Adds the mount to the config; a failure is logged without the cause and not thrown, so the
     * live mount stays in place unpersisted.
     */
    private void writeAddMount(final File mount) {
        if (mount == null) {
            throw new IllegalArgumentException("mount is null");
        }
        try {
            configStore.perform(new PropNodeOp<Void>() {
                @Override
                public Void perform(PropNode root) throws Exception {
                    doWriteAddMount(root, mount);
                    return null;
                }
            });
        } catch (Exception e) {
            LOGGER.warn("failed to persist mount: " + mount);
        }
    }

    /**
     * Removes the mount from the config; as with adding, a failure is only logged.
     */
    private void writeRemoveMount(final File mount) {
        if (mount == null) {
            throw new IllegalArgumentException("mount is null");
        }
        try {
            configStore.perform(new PropNodeOp<Void>() {
                @Override
                public Void perform(PropNode root) throws Exception {
                    doWriteRemoveMount(root, mount);
                    return null;
                }
            });
        } catch (Exception e) {
            LOGGER.warn("failed to persist mount: " + mount);
        }
    }

    /**
     * Each child name under alertstore/mounts is one path; a child named /data/alerts1 becomes new
     * File("/data/alerts1"). A missing alertstore or mounts node yields an empty list.
     */
    private static List<File> doReadConfig(PropNode root) {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        List<File> mounts = new ArrayList<File>();
        if (root.hasChild("alertstore")) {
            PropNode flowstoreNode = root.getChild("alertstore");

            if (flowstoreNode.hasChild("mounts")) {
                PropNode mountsNode = flowstoreNode.getChild("mounts");
                for (PropNode mountNode : mountsNode.getChildren()) {
                    mounts.add(new File(mountNode.getName()));
                }
            }
        }
        return mounts;
    }

    /**
     * Creates alertstore and mounts as needed and adds a child named by the mount's path; adding a
     * path already present changes nothing.
     */
    private static void doWriteAddMount(PropNode root, File mount) {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        if (mount == null) {
            throw new IllegalArgumentException("mount is null");
        }

        root.getOrAddChild("alertstore").getOrAddChild("mounts").getOrAddChild(mount.getPath());
    }

    /**
     * Removes the child named by the mount's path; a missing node at any level is a no-op.
     */
    private static void doWriteRemoveMount(PropNode root, File mount) {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        if (mount == null) {
            throw new IllegalArgumentException("mount is null");
        }
        if (root.hasChild("alertstore")) {
            PropNode flowstoreNode = root.getChild("alertstore");

            if (flowstoreNode.hasChild("mounts")) {
                PropNode mountsNode = flowstoreNode.getChild("mounts");
                String path = mount.getPath();
                if (mountsNode.hasChild(path)) {
                    mountsNode.removeChild(path);
                }
            }
        }
    }

    /**
     * Writes options records for one device, sending each new options template once per device and
     * record template. Insert failures are logged, not thrown, and the templates cached by this
     * call are removed.
     */
    @Override
    public void storeOptionsRecord(DeviceSerial deviceSerial, List<DataRecord> optionsRecords) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(optionsRecords);

        if (!shutdown.acquire()) {
            throw new IllegalStateException("alert store is closed");
        }

        BandPath<String, ExporterId> bandPath = AlertStoreSchemaManager.resolveInsertionPath(deviceSerial);

        RawPacketBuilder packetBuilder = RawPacketBuilder.create(FlowVersion.IPFIX, bandPath, 0, 0, 0,
                alertTimeStamper.getCurrentTime(), true);

        List<OptionsTemplateIdentifier> newIdentifiers = new ArrayList<OptionsTemplateIdentifier>();
        for (DataRecord optionsRecord : optionsRecords) {
            // The key is the record's own template, so records sharing a template share the stored
            // options template.
            OptionsTemplateIdentifier identifier = new OptionsTemplateIdentifier(
                    deviceSerial,
                    optionsRecord.getTemplate());
            Template template = optionsTemplateInsertedMap.get(identifier);
            if (template == null) {
                int templateId = templateManager.getNextTemplateId(bandPath);
                template = AlertStoreUtils.createOptionsTemplate(templateId, optionsRecord);
                optionsTemplateInsertedMap.put(identifier, template);
                newIdentifiers.add(identifier);
                packetBuilder.add(template);
            }
            // The record is added with the stored template's id, which can differ from the id it
            // arrived with.
            packetBuilder.add(optionsRecord.setTemplateId(template.getTemplateId()));
        }
        try {
            alertStore.insertPackets(packetBuilder.getPackets());
        } catch (FlowStoreException ex) {
            LOGGER.error("Unable to store alerts for device: " + deviceSerial, ex);
            for (OptionsTemplateIdentifier newIdentifier : newIdentifiers) {
                optionsTemplateInsertedMap.remove(newIdentifier);
            }
        } finally {
            shutdown.release();
        }
    }

    @Override
    public FlowStore getFlowStore() {
        return alertStore;
    }

    /**
     * Groups dispatched alerts by device serial and stores each group with storeAlerts. Internal
     * test alerts, alerts without a data record and alerts whose serial cannot be derived are
     * skipped.
     */
    @Override
    public void alertsDispatched(List<Alert> alerts) {
        ValidationUtils.checkNull(alerts);

        Map<DeviceSerial, List<Alert>> alertsMap = new ConcurrentHashMap<DeviceSerial, List<Alert>>();

        for (Alert alert : alerts) {
            // Do not store any internal alerts
            if (alert.getTriggerConfig().getId().equals(Triggers.INTERNAL_TEST.getId())) {
                continue;
            }
            try {
                // The data record holds the exporter id the device serial comes from, so an alert
                // without one cannot be routed.
                if (alert.getDataRecord() == null) {
                    LOGGER.error("Invalid alert. Null data record: " + alert);
                    continue;
                }
                // For example, alerts from two exporters A and B give two buckets, each later
                // written with its own band path.
                DeviceSerial deviceSerial = ExporterId.toDeviceSerial(alert.getDataRecord().getExporterId());
                if (deviceSerial != null) {
                    List<Alert> list = alertsMap.get(deviceSerial);
                    if (list == null) {
                        List<Alert> objList = Collections.synchronizedList(new ArrayList<Alert>());
                        objList.add(alert);
                        alertsMap.put(deviceSerial, objList);
                    } else {
                        list.add(alert);
                    }
                } else {
                    LOGGER.warn("No serial found to store alerts: " + deviceSerial);
                }
            } catch (InvalidDataException e) {
                LOGGER.warn("Unable to store alert due to invalid serial");
            }
        }

        // Buckets are ordered by AlertListTimeComparator before writing, so the order of
        // storeAlerts calls follows that comparator.
        List<List<Alert>> allAlertBuckets = new ArrayList<List<Alert>>();
        for (DeviceSerial key : alertsMap.keySet()) {
            allAlertBuckets.add(alertsMap.get(key));
        }
        Collections.sort(allAlertBuckets, new AlertListTimeComparator());

        for (List<Alert> alertBucket : allAlertBuckets) {
            if (!alertBucket.isEmpty()) {
                try {
                    // The serial is derived again from the first alert; every alert in a bucket
                    // was grouped under the same serial, so any member gives the same key.
                    DeviceSerial deviceSerial = ExporterId.toDeviceSerial(alertBucket.get(0)
                            .getDataRecord()
                            .getExporterId());
                    storeAlerts(deviceSerial, alertBucket);
                } catch (InvalidDataException e) {
                    LOGGER.warn("Unable to store alert due to invalid serial");
                }
            }
        }
    }

    /**
     * Options-record counterpart of alertsDispatched: groups records by device serial, orders the
     * buckets with DataRecordListTimeComparator and stores each bucket with storeOptionsRecord.
     */
    public void dispatchOptionsRecords(List<DataRecord> optionsRecords) {
        ValidationUtils.checkNull(optionsRecords);

        Map<DeviceSerial, List<DataRecord>> alertsMap = new ConcurrentHashMap<DeviceSerial, List<DataRecord>>();

        for (DataRecord dataRecord : optionsRecords) {
            try {
                DeviceSerial deviceSerial = ExporterId.toDeviceSerial(dataRecord.getExporterId());
                if (deviceSerial != null) {
                    List<DataRecord> list = alertsMap.get(deviceSerial);
                    if (list == null) {
                        List<DataRecord> objList = Collections.synchronizedList(new ArrayList<DataRecord>());
                        objList.add(dataRecord);
                        alertsMap.put(deviceSerial, objList);
                    } else {
                        list.add(dataRecord);
                    }
                } else {
                    LOGGER.warn("No serial found to store alerts: " + deviceSerial);
                }
            } catch (InvalidDataException e) {
                LOGGER.warn("Unable to store options record due to invalid serial");
            }
        }

        List<List<DataRecord>> allAlertBuckets = new ArrayList<List<DataRecord>>();
        for (DeviceSerial key : alertsMap.keySet()) {
            allAlertBuckets.add(alertsMap.get(key));
        }
        Collections.sort(allAlertBuckets, new DataRecordListTimeComparator());

        for (List<DataRecord> optionsBucket : allAlertBuckets) {
            if (!optionsBucket.isEmpty()) {
                try {
                    DeviceSerial deviceSerial = ExporterId.toDeviceSerial(optionsBucket.get(0)
                            .getExporterId());
                    storeOptionsRecord(deviceSerial, optionsBucket);
                } catch (InvalidDataException e) {
                    LOGGER.warn("Unable to store options record due to invalid serial");
                }
            }
        }
    }

    /**
     * Passes the limit straight to the store without a lease.
     */
    public void setMaxQueryAgeMillis(long maxQueryAgeMillis) {
        alertStore.setMaxQueryAgeMillis(maxQueryAgeMillis);
    }
}
