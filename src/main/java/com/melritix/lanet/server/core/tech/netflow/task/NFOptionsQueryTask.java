/*
 * Runs a cancellable query that collects flow options records for a fixed set of devices and
 * returns them grouped by options type. A static initializer builds a default NBAR Mapping
 * container from the built-in application ID and name mapping. Each call() starts from a fresh
 * copy of that default and streams options records from the flow store for a short window ending
 * at endTime. It matches each record to one of the requested types and adds it to that type's
 * container, then converts every container into a FlowOptionsResult. cancel() sets a flag that
 * call() checks before the query and between records, so a cancelled task still returns the
 * defaults plus whatever it had already gathered.
 */
package com.melritix.lanet.server.core.tech.netflow.task;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.io.buffer.ArrayExpandableByteBuffer;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.FlexFlowEntryFlowRecordImpl;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsType;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsTypeManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowOptionsTypeEntryMatcher;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateFieldProcessing;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.flow.store.QueryPath;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsQueryResults;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsResult;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsUniqueContainer;
import com.melritix.lanet.node.distribution.flow.RawFlowStoreSchemaManager;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFOptionsQueryTask
        implements Cancellable<FlowOptionsQueryResults> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The manager, the configuration it returns and the field-processing object below are shared
     * by every container this class creates, both the static default one and the per-call ones, so
     * all containers are built with the same settings.
     */
    private static final FlexFlowTemplateConfigurationManager flexFlowTemplateConfigurationManager = new FlexFlowTemplateConfigurationManager();
    private static final FlexFlowTemplateConfiguration configuration = flexFlowTemplateConfigurationManager
            .getFlexFlowTemplateConfiguration("ALL");
    private static final FlexFlowTemplateFieldProcessing process = new FlexFlowTemplateFieldProcessing();
    /**
     * The shared type manager serves two purposes: it resolves the NBAR Mapping type for the
     * defaults, and it supplies the full set of technology types when a caller requests no
     * specific types.
     */
    private static final FlowOptionsTypeManager FLOW_OPTIONS_TYPE_MANAGER = FlowOptionsTypeManager.DEFAULT_INSTANCE;
    private final FlowStore flowStore;
    /**
     * Only the end of the requested range is kept; call() derives its query window from this value
     * alone.
     */
    private final long endTime;
    /**
     * Resolved once in the constructor, so the device set cannot change after the task is built.
     */
    private final QueryPath queryPath;
    /**
     * The requested types are copied into this task's own set, so later changes to the caller's
     * set do not affect the query.
     */
    private final Set<FlowOptionsType> flowOptionsTypes = new HashSet<>();
    /**
     * An AtomicBoolean is used so that a cancel() made from another thread is seen by the loop
     * running in call().
     */
    private final AtomicBoolean isCancelled = new AtomicBoolean(false);
    /**
     * The defaults are built once in the static initializer and never modified afterwards; each
     * call() copies them instead of writing into them.
     */
    private static final Map<FlowOptionsType, FlowOptionsUniqueContainer> DEFAULT_NBAR_FLOW_OPTIONS_ENTRIES;
    private static final FlowOptionsResult DEFAULT_NBAR_FLOW_OPTIONS_RESULT;

    static {
        // The container is registered in the map before it is filled, so the map and the later
        // result both refer to the same populated container.
        Map<FlowOptionsType, FlowOptionsUniqueContainer> flowOptionsEntries = new HashMap<>();
        FlowOptionsType nbarFlowOptionsType = FLOW_OPTIONS_TYPE_MANAGER.getFlowOptionsType("NBAR Mapping");

        FlowOptionsUniqueContainer flowOptionsUniqueContainer = new FlowOptionsUniqueContainer(nbarFlowOptionsType,
                process, configuration);
        flowOptionsEntries.put(nbarFlowOptionsType, flowOptionsUniqueContainer);

        // prepare Template and DataRecordBuilder for the default NBAR export ID mapping.
        Template template = new Template.Builder(FlowVersion.IPFIX, 0)
                .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_ID)
                .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME).build();
        // One builder is created for the two-field template and reused for every entry in the
        // mapping.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap(),
                false);
        // Get the default NBAR Export ID mapping
        for (NbarEasyQosMappingRecord nbarEasyQosMappingRecord : DefaultNbarEasyQosExporterIdMapping
                .getDefaultMapping().getMapping().values()) {
            // The ID is cast to int so that it fits the four-byte buffer written by putInt below.
            int applicatoinId = (int) nbarEasyQosMappingRecord.getApplicationId();
            String applicationName = nbarEasyQosMappingRecord.getApplicationName();
            // The buffer holds exactly the four bytes written by putInt. The NBAR branch of print
            // reads the ID back with getInt(0), so for a default record the ID written here is the
            // value printed there.
            ArrayExpandableByteBuffer applicationIdByteBuffer = new ArrayExpandableByteBuffer(4);
            applicationIdByteBuffer.putInt(applicatoinId);
            try {
                dataRecordBuilder.addFieldValue(SnmpInfoElements.APPLICATION_ID.getId(), applicationIdByteBuffer);
                dataRecordBuilder.addFieldValue(SnmpInfoElements.APPLICATION_NAME.getId(), applicationName);
                ImmutableByteBuffer dataRecordByteBuffer = dataRecordBuilder.build();

                // The record is interpreted under the all-devices band path, so the default
                // mappings are not tied to any single device.
                DataRecord dataRecord = DataRecord.interpret(template, dataRecordByteBuffer,
                        ReportingConstants.ALL_DEVICES_BAND_PATH, 1L);
                FlexFlowEntryFlowRecordImpl flexFlowEntryFlowRecordImpl = new FlexFlowEntryFlowRecordImpl(dataRecord);
                flowOptionsUniqueContainer.put(flexFlowEntryFlowRecordImpl);
            } catch (InvalidDataException e) {
                LOGGER.error("", e);
            }
        }

        // Only the map is unmodifiable; the container inside it can still be changed, which is why
        // call() copies it before adding anything.
        DEFAULT_NBAR_FLOW_OPTIONS_ENTRIES = Collections.unmodifiableMap(flowOptionsEntries);
        // The default result exposes a read-only view of the default container's entry map.
        DEFAULT_NBAR_FLOW_OPTIONS_RESULT = new FlowOptionsResult(nbarFlowOptionsType,
                Collections.unmodifiableMap(DEFAULT_NBAR_FLOW_OPTIONS_ENTRIES.get(nbarFlowOptionsType).getEntryMap()));
    }

    /**
     * Callers must not put records into the containers in this map, because they are the shared
     * defaults that every later call() copies from.
     */
    public static Map<FlowOptionsType, FlowOptionsUniqueContainer> getDefaultNbarMap() {
        return DEFAULT_NBAR_FLOW_OPTIONS_ENTRIES;
    }

    public static FlowOptionsResult getDefaultNbarFlowOptionResult() {
        return DEFAULT_NBAR_FLOW_OPTIONS_RESULT;
    }

    /**
     * Convenience constructor for a single device. It wraps the serial in a one-element set and
     * passes null types, which selects every technology type from the manager.
     */
    public NFOptionsQueryTask(FlowStore flowStore, long startTime, long endTime, DeviceSerial deviceSerial,
                              String deviceInfoSystemName) {
        this(flowStore, startTime, endTime, new LinkedHashSet<>(Arrays.asList(deviceSerial)), null);
    }

    public NFOptionsQueryTask(FlowStore flowStore, long startTime, long endTime, Set<DeviceSerial> deviceSerials,
                              Set<FlowOptionsType> flowOptionsTypes) {
        // A missing store is rejected here, before any other state is set.
        ValidationUtils.checkNull(flowStore);

        this.flowStore = flowStore;
        this.endTime = endTime;

        // A non-null set, even an empty one, is used exactly as given; only null falls back to the
        // manager's full list of technology types.
        if (flowOptionsTypes != null) {
            this.flowOptionsTypes.addAll(flowOptionsTypes);
        } else {
            this.flowOptionsTypes.addAll(FLOW_OPTIONS_TYPE_MANAGER.getFlowTechnologyTypes());
        }

        this.queryPath = RawFlowStoreSchemaManager.resolveQueryPathForDevices(deviceSerials);
    }

    @Override
    public FlowOptionsQueryResults call() {
        // The map is copied so that newly matched types can be added per call, because the static
        // defaults map is unmodifiable. Each default container is copied too, so records added by
        // this call never reach the static default one.
        Map<FlowOptionsType, FlowOptionsUniqueContainer> flowOptionsEntries = new HashMap<>();
        // The container is new, but the records copied into it are the same NetFlowEntry objects
        // held by the default container.
        for (Map.Entry<FlowOptionsType, FlowOptionsUniqueContainer> defaultEntry : DEFAULT_NBAR_FLOW_OPTIONS_ENTRIES
                .entrySet()) {
            FlowOptionsUniqueContainer containerCopy = new FlowOptionsUniqueContainer(defaultEntry.getKey(), process,
                    configuration);
            for (NetFlowEntry defaultRecord : defaultEntry.getValue().getEntryMap().values()) {
                containerCopy.put(defaultRecord);
            }
            flowOptionsEntries.put(defaultEntry.getKey(), containerCopy);
        }

        // if the query is not cancelled execute the query to aggregate and process incoming options records from the
        // shard store and macthes them into a set of containers.
        if (!isCancelled.get()) {
            // check if option entry matches one of the options that are to be collected/retrieved by the query.
            FlowOptionsTypeEntryMatcher entryMatcher = new FlowOptionsTypeEntryMatcher(flowOptionsTypes, null);

            try {
                // The start time is read only when debug logging is enabled; otherwise it stays 0
                // and is never used.
                long debugQueryStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
                long optionEntryCount = 0;
                // The window runs from endTime - 1 to endTime; for example, endTime 5000 queries
                // 4999 to 5000. A null template filter means no filtering by template, and cached
                // options records are included as well.
                ResourceIterator<DataRecord> flowRecords = flowStore.queryOptionsRecords(
                        new FlowStoreQueryParams().setQueryPath(queryPath).setTimeRange(endTime - 1, endTime)
                                .setTemplateFilter(null).setIncludeCachedOptionsRecords(true));
                try {
                    // Each entry is formed as source ID, a hyphen, then template ID; for example,
                    // source 3 with template 256 becomes "3-256". This means each distinct pair is
                    // recorded once.
                    Set<String> templateIdSet = new java.util.HashSet<String>();
                    // Cancellation is checked before each record. A cancel that arrives mid-stream
                    // ends the loop early, and the finally block still closes the iterator.
                    while (flowRecords.hasNext() && !isCancelled.get()) {
                        DataRecord dataRecord = flowRecords.next();

                        // validate incoming options records and check if the record is falls into one of the
                        // requested flow option categories
                        NetFlowEntry optionsRecordEntry = new FlexFlowEntryFlowRecordImpl(dataRecord);
                        FlexDataRecord flexDataRecord = optionsRecordEntry.getFlexDataRecord();

                        templateIdSet.add(flexDataRecord.getSourceId() + "-" + flexDataRecord.getTemplateId());

                        // The matcher was built from the requested types, so a record whose type
                        // was not requested comes back as null and is skipped.
                        FlowOptionsType flowOptionsType = entryMatcher
                                .getType(flexDataRecord);
                        // If the incoming flow options record did not match one of the queried types, skip handling
                        // this record.
                        if (flowOptionsType == null) {
                            continue;
                        }
                        FlowOptionsUniqueContainer flowOptionsUniqueContainer = flowOptionsEntries.get(flowOptionsType);
                        // Types that are not among the defaults get a container lazily, on the
                        // first record that matches them.
                        if (flowOptionsUniqueContainer == null) {
                            flowOptionsUniqueContainer = new FlowOptionsUniqueContainer(flowOptionsType, process,
                                    configuration);
                        }
                        flowOptionsUniqueContainer.put(optionsRecordEntry);
                        // Putting the container back registers a newly created one; for a
                        // container already in the map, this simply replaces it with itself.
                        flowOptionsEntries.put(flowOptionsType, flowOptionsUniqueContainer);
                        optionEntryCount++;
                    }
                    // The lambda needs an effectively final copy of the counter. Because the
                    // message is supplied lazily, it is only built when debug logging is enabled.
                    final long optionEntryCountFinal = optionEntryCount;
                    LOGGER.debug(() -> "executionTime: " + (System.currentTimeMillis() - debugQueryStartTime)
                            + ", optionEntryCount: " + optionEntryCountFinal);
                } finally {
                    // Closing in finally releases the store iterator whether the loop ends
                    // normally, is cancelled or throws.
                    flowRecords.close();
                }
            } catch (Exception e) {
                // Any failure in the query is logged and swallowed. The method still returns
                // results containing the NBAR defaults and any records gathered before the
                // failure.
                LOGGER.error(e);
            }
        }

        // transform containers with query options result rows to query results represented as the server-plugin API DTO
        // (mixed with implementation details)
        List<FlowOptionsResult> results = new ArrayList<FlowOptionsResult>();
        // One result is produced per container. The NBAR default therefore always appears, even if
        // it was not among the requested types and no device record matched it.
        for (Map.Entry<FlowOptionsType, FlowOptionsUniqueContainer> entry : flowOptionsEntries.entrySet()) {
            // The container's entry map is passed as it is, unlike the static default result,
            // which wraps its map in a read-only view.
            FlowOptionsResult result = new FlowOptionsResult(entry.getKey(), entry.getValue().getEntryMap());
            results.add(result);
        }

        FlowOptionsQueryResults queryResult = new FlowOptionsQueryResults(results);
        return queryResult;
    }

    // Just to visually inspect the content
    private void print(Map.Entry<FlowOptionsType, FlowOptionsUniqueContainer> entry) {
        // Every branch runs inside one catch, so a failed cast or a missing field is logged, and
        // the remaining output for this entry is abandoned.
        try {
            // The type-name checks are independent ifs; an entry whose type name matches none of
            // them produces no output.
            if ("Flow Sampler Mapping".equals(entry.getKey().getTypeName())) {
                LOGGER.info("FLOW_SAMPLER_MAPPING");

                // print each record for the Flow Sampler Mapping flow options type
                for (Map.Entry<Object, NetFlowEntry> optionEntry : entry.getValue().getEntryMap().entrySet()) {
                    StringBuilder printedString = new StringBuilder();
                    // The flow version comes from the record's own template, so each information
                    // element is resolved for the protocol version the record actually uses.
                    FlowVersion flowVersion = optionEntry.getValue().getFlexDataRecord().getTemplate()
                            .getFlowVersion();
                    printedString.append("DEVICE: ").append(optionEntry.getValue().getDeviceSerial());
                    printedString.append("FLOW_SAMPLER_ID: ").append(optionEntry.getValue()
                            .getFlexDataRecord().readFieldValue(SnmpInfoElements
                                    .getInfoElement(flowVersion, SnmpInfoElements.FLOW_SAMPLER_ID)));
                    printedString.append(", SAMPLER_NAME: ").append((String) optionEntry.getValue().getFlexDataRecord()
                            .readFieldValue(SnmpInfoElements.getInfoElement(flowVersion, SnmpInfoElements.SAMPLER_NAME)));
                    printedString.append(", FLOW_SAMPLER_MODE: ").append(optionEntry.getValue()
                            .getFlexDataRecord().readFieldValue(SnmpInfoElements
                                    .getInfoElement(flowVersion, SnmpInfoElements.FLOW_SAMPLER_MODE)));
                    printedString.append(", FLOW_SAMPLER_RANDOM_INTERVAL: ").append(optionEntry.getValue()
                            .getFlexDataRecord().readFieldValue(SnmpInfoElements
                                    .getInfoElement(flowVersion, SnmpInfoElements.FLOW_SAMPLER_RANDOM_INTERVAL)));
                    LOGGER.info("\t" + printedString.toString());
                }
            }

            if ("AVC Policymap".equals(entry.getKey().getTypeName())) {
                LOGGER.info("AVC_POLICY");

                // print each record for the AVC Policy Mapping flow options type
                for (Map.Entry<Object, NetFlowEntry> optionEntry : entry.getValue().getEntryMap().entrySet()) {
                    ByteBuffer readFieldOrNull = optionEntry.getValue().getFlexDataRecord()
                            .readFieldValueOrNull(SnmpInfoElements.C3PL_POLICY_NAME);
                    // Records that lack a policy name are skipped, rather than failing on a null
                    // buffer.
                    if (readFieldOrNull != null) {
                        // The bytes are decoded with the platform default charset and trimmed,
                        // which removes padding around the stored name.
                        String stringValue = new String(readFieldOrNull.toByteArray()).trim();
                        // The map key is cast to FlexFlowFieldValue and its object value is
                        // printed as the label for the entry.
                        LOGGER.info("\t" + ((FlexFlowFieldValue) optionEntry.getKey()).getObjectValue() + ": "
                                + stringValue);
                    }
                }
            }

            if ("Firewall HSL Extended Event".equals(entry.getKey().getTypeName())) {
                LOGGER.info("FW_HSL_EXT_EVENT");

                // print each record for the Firewall HSL Extended Event flow options type
                for (Map.Entry<Object, NetFlowEntry> optionEntry : entry.getValue().getEntryMap().entrySet()) {
                    String stringValue = new String(
                            optionEntry.getValue().getFlexDataRecord()
                                    .readFieldValueOrNull(SnmpInfoElements.FW_HSL_EXT_EVENT_DESC))
                                    .trim();
                    LOGGER.info("\t" + ((FlexFlowFieldValue) optionEntry.getKey()).getObjectValue() + ": "
                            + stringValue);
                }
            }

            if ("Firewall Class".equals(entry.getKey().getTypeName())) {
                LOGGER.info("FW_CLASS");

                // print each record for the Firewall Class Option Mapping flow options type
                for (Map.Entry<Object, NetFlowEntry> optionEntry : entry.getValue().getEntryMap().entrySet()) {
                    String stringValue = new String(
                            optionEntry.getValue().getFlexDataRecord()
                                    .readFieldValueOrNull(SnmpInfoElements.FW_CLASS_NAME))
                                    .trim();
                    LOGGER.info("\t" + ((FlexFlowFieldValue) optionEntry.getKey()).getObjectValue() + ": "
                            + stringValue);
                }
            }

            if ("Firewall Zonepair".equals(entry.getKey().getTypeName())) {
                LOGGER.info("FW_ZONEPAIR");

                // print each record for the Firewall Zonepair flow options type
                for (Map.Entry<Object, NetFlowEntry> optionEntry : entry.getValue().getEntryMap().entrySet()) {
                    String stringValue = new String(
                            optionEntry.getValue().getFlexDataRecord()
                                    .readFieldValueOrNull(SnmpInfoElements.FW_ZONEPAIR_NAME))
                                    .trim();
                    LOGGER.info("\t" + ((FlexFlowFieldValue) optionEntry.getKey()).getObjectValue() + ": "
                            + stringValue);
                }
            }

            if ("NBAR Mapping".equals(entry.getKey().getTypeName())) {
                LOGGER.info("NBAR_MAPPING");

                // print each record for the NBAR Mapping flow options type
                for (Map.Entry<Object, NetFlowEntry> optionEntry : entry.getValue().getEntryMap().entrySet()) {
                    FlowVersion flowVersion = optionEntry.getValue().getFlexDataRecord().getTemplate()
                            .getFlowVersion();
                    ByteBuffer applicationIdByteBuffer = (ByteBuffer) optionEntry.getValue().getFlexDataRecord()
                            .readFieldValueOrNull(
                                    SnmpInfoElements.getInfoElement(flowVersion, SnmpInfoElements.APPLICATION_ID));
                    String applicationName = (String) optionEntry.getValue().getFlexDataRecord()
                            .readFieldValueOrNull(
                                    SnmpInfoElements.getInfoElement(flowVersion, SnmpInfoElements.APPLICATION_NAME));
                    // Only entries that carry an application name are printed. The ID is read from
                    // the first four bytes of its buffer, the same layout the static initializer
                    // writes for the defaults.
                    if (applicationName != null) {
                        String description = (String) optionEntry.getValue().getFlexDataRecord()
                                .readFieldValueOrNull(SnmpInfoElements.getInfoElement(flowVersion,
                                        SnmpInfoElements.APPLICATION_DESCRIPTION));

                        LOGGER.info("\t" + ((FlexFlowFieldValue) optionEntry.getKey()).getObjectValue() + ": "
                                + applicationName.trim() + ", "
                                + ((FlexFlowFieldValue) optionEntry.getKey()).getRawValue() + ", "
                                + applicationIdByteBuffer.getInt(0));
                    }
                }
            }

            if ("NBAR Sub Application Mapping".equals(entry.getKey().getTypeName())) {
                LOGGER.info("NBAR_SUB_MAPPING");

                // print each record for the NBAR Sub Application Mapping flow options type
                for (Map.Entry<Object, NetFlowEntry> optionEntry : entry.getValue().getEntryMap().entrySet()) {
                    FlowVersion flowVersion = optionEntry.getValue().getFlexDataRecord().getTemplate()
                            .getFlowVersion();
                    UnsignedInteger readFieldOrNull = (UnsignedInteger) optionEntry.getValue().getFlexDataRecord()
                            .readFieldValueOrNull(SnmpInfoElements.getInfoElement(flowVersion,
                                    SnmpInfoElements.SUB_APPLICATION_TAG));
                    // Entries without a sub-application tag are skipped. For entries with a tag,
                    // the name and description are assumed present, because they are trimmed
                    // without a null check.
                    if (readFieldOrNull != null) {
                        String name = (String) optionEntry.getValue().getFlexDataRecord()
                                .readFieldValueOrNull(
                                        SnmpInfoElements.getInfoElement(flowVersion,
                                                SnmpInfoElements.SUB_APPLICATION_NAME));
                        String description = (String) optionEntry.getValue().getFlexDataRecord()
                                .readFieldValueOrNull(SnmpInfoElements.getInfoElement(flowVersion,
                                        SnmpInfoElements.SUB_APPLICATION_DESCRIPTION));
                        LOGGER.info("\t" + ((FlexFlowFieldValue) optionEntry.getKey()).getObjectValue() + ": "
                                + readFieldOrNull.intValue() + ", " + name.trim() + ", " + description.trim() + ", "
                                + ((FlexFlowFieldValue) optionEntry.getKey()).getRawValue());
                    }
                }
            }

        } catch (Exception e) {
            LOGGER.error("", e);
        }
    }

    @Override
    public void cancel() {
        // The flag is only ever set, never cleared, so a cancelled task stays cancelled. It takes
        // effect at call()'s next check, either before the query starts or before the next record.
        isCancelled.set(true);
    }
}
