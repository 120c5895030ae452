/*
 * Builds the flow path analysis table: one row per statistic descriptor from a path analysis
 * result, and one column per device that reported flow statistics, after a first label column with
 * a blank header. A public createTableValueMatrix call first gathers the alert triggers named by
 * the descriptors and fetches their configurations on a ThreadManager thread while the caller
 * blocks, then builds one AlertStateResolverHelper that every cell shares.
 * createDefaultTableValues seeds each row with its label cell. addColumnData then appends, for
 * each device, a device-name header and one cell per row built by getTableCellValue, whose color
 * resolvers read alert state. Unmodifiable static tables built in the class initializer supply
 * trigger annotations, trigger groupings, flow descriptor element sets and the two color mappings.
 */
package com.melritix.lanet.client.ui.netflow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.ThreadManager;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.functor.ComparisonFunction;
import com.melritix.commons.lang.DoubleRange;
import com.melritix.commons.lang.LongRange;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedIntegerRange;
import com.melritix.commons.text.DefaultToStringParser;
import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.command.system.FlowStatistics;
import com.melritix.lanet.client.core.netflow.command.system.NFSystemPathAnalysisDataResult;
import com.melritix.lanet.client.core.netflow.command.system.QosStatistics;
import com.melritix.lanet.client.ui.table.AlertTriggerAnnotationTableCellValue;
import com.melritix.lanet.client.ui.table.DataTypeFormatterDescriptor;
import com.melritix.lanet.client.ui.table.DefaultTableCellColorResolver;
import com.melritix.lanet.client.ui.table.DeviceNameTableCellValue;
import com.melritix.lanet.client.ui.table.DeviceNameTableColumnHeaderValueWrapper;
import com.melritix.lanet.client.ui.table.FlowPathAnalysisDataTypeDescriptor;
import com.melritix.lanet.client.ui.table.FlowPathAnalysisTableContext;
import com.melritix.lanet.client.ui.table.InfoElementTableCellValue;
import com.melritix.lanet.client.ui.table.InfoElementTableCellValueImpl;
import com.melritix.lanet.client.ui.table.InfoElementTableValuesMatrix;
import com.melritix.lanet.client.ui.table.InfoElementTableValuesMatrixImpl;
import com.melritix.lanet.client.ui.table.TableCellColor;
import com.melritix.lanet.client.ui.table.TableCellColorImpl;
import com.melritix.lanet.client.ui.table.TableCellColorResolver;
import com.melritix.lanet.client.ui.table.TableCellIconResolver;
import com.melritix.lanet.client.ui.table.TableCellValue;
import com.melritix.lanet.client.ui.table.TableCellValueImpl;
import com.melritix.lanet.client.ui.table.TableColumnHeaderValue;
import com.melritix.lanet.client.ui.table.TableColumnHeaderValueImpl;
import com.melritix.lanet.client.ui.table.TableValuesMatrix;
import com.melritix.lanet.client.ui.table.TableValuesMatrixImpl;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.alerts.AlertsManagerService;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerId;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFForwardingStatus;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMediaEvent;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.topology.netflow.FlowDescriptor;

import javax.swing.SwingConstants;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import static com.melritix.lanet.client.core.topology.netflow.model.MediatraceFlowSegmentImpl.FAILED;
import static com.melritix.lanet.client.core.topology.netflow.model.MediatraceFlowSegmentImpl.GOOD;
import static com.melritix.lanet.client.core.topology.netflow.model.MediatraceFlowSegmentImpl.NO_DATA;
import static com.melritix.lanet.client.core.topology.netflow.model.MediatraceFlowSegmentImpl.WARNING;
import static com.melritix.lanet.commons.core.alerts.trigger.Triggers.NETFLOW_AVC_NETWORK_DELAY;
import static com.melritix.lanet.commons.core.alerts.trigger.Triggers.NETFLOW_AVC_RETRANS_COUNT;
import static com.melritix.lanet.commons.core.alerts.trigger.Triggers.NETFLOW_PERFMON_EVENT_LOSS_COUNT;
import static com.melritix.lanet.commons.core.alerts.trigger.Triggers.NETFLOW_PERFMON_JITTER_MEAN;
import static com.melritix.lanet.commons.core.alerts.trigger.Triggers.NETFLOW_PERFMON_MEDIA_BIT_RATE;
import static com.melritix.lanet.commons.core.alerts.trigger.Triggers.NETFLOW_PERFMON_PACKET_LOSS_PERCENTAGE;
import static com.melritix.lanet.commons.core.alerts.trigger.Triggers.QOS_CLASS_DEFAULT_DROPS_RATE;
import static com.melritix.lanet.commons.core.alerts.trigger.Triggers.QOS_CLASS_DROPS_RATE;
import static com.melritix.lanet.commons.core.alerts.trigger.Triggers.QOS_HIGH_CPU;
import static com.melritix.lanet.commons.core.alerts.trigger.Triggers.QOS_INTERFACE_DROPS_RATE;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.APPLICATION_NAME;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.ART_COUNT_RETRANSMISSIONS;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.CPM_CPU_TOTAL_1MIN_REV;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.FORWARDING_STATUS;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.FRACTION_LOST;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.INTERARRIVAL_JITTER_MEAN;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.IP_TTL;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.LIVEACTION_BIT_RATE;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.LOSS_EVENT_COUNT;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.MEAN_MEDIA_BIT_RATE;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.MEASURED_RATE;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.MEDIA_EVENT;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.PACKET_EXPECTED_COUNT;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.PACKET_LOSS_COUNT;
import static com.melritix.lanet.commons.domain.device.InterfaceDirection.INPUT;
import static com.melritix.lanet.commons.domain.device.InterfaceDirection.OUTPUT;

/**
 * Static-only factory; the private constructor stops instances, so every entry point is one of the
 * two createTableValueMatrix overloads.
 */
public class FlowPathAnalysisTableValueMatrixFactory {

    /**
     * Lets getTableCellValue turn a descriptor's InfoElementId into the InfoElement key that
     * FlowStatistics values are read by; an id missing from this map yields a null element for
     * that lookup.
     */
    private static final Map<InfoElementId, InfoElement<?>> INFO_ELEMENTS_MAP = SnmpInfoElements.getInfoElementMap();

    private static final Triggers NO_TRIGGER = null;

    /**
     * Raw cast lets a DefaultToStringParser built with "--" act as a String parser; it is shared
     * by the row label cells and by the fallback cells that getTableCellValue creates when no
     * branch produced a value.
     */
    @SuppressWarnings("unchecked")
    private static final ToStringParser<String> STRING_TO_STRING_PARSER = (ToStringParser) new DefaultToStringParser("--");

    /**
     * Used for device header cells: ALERT_STATISTIC maps to FAILED, OK to GOOD and UNKNOWN to
     * NO_DATA; addColumnData also reads its OK entry as the fixed color for flows that are neither
     * Medianet nor AVC.
     */
    private static final AlertStateTableCellColorMapping AGGREGATE_ALERT_STATE_COLOR_MAPPING = createAggregateAlertStateColorMapping();
    /**
     * Used for individual statistic cells; it holds only two entries, ALERT_STATISTIC to FAILED
     * and DROP_STATISTIC to WARNING, and unlike the aggregate mapping it has no OK or UNKNOWN
     * entry.
     */
    private static final AlertStateTableCellColorMapping ALERT_STATE_COLOR_MAPPING = createAlertStateColorMapping();

    /**
     * Trigger id to the symbol shown beside a row label; createDefaultTableValues uses "" for any
     * trigger absent here, such as QOS_CLASS_DEFAULT_DROPS_RATE.
     */
    private static final Map<TriggerId, String> TRIGGER_ANNOTATION_MAPPING;

    /**
     * Candidate element sets for building a FlowDescriptor, tried in list order by
     * createFlowDescriptor, which stops at the first set whose elements are all present.
     */
    private static final List<List<InfoElement<?>>> FLOW_DESCRIPTOR_ELEMENTS;

    /**
     * Maps each grouped trigger id to the full group it belongs to; ids outside any group are
     * absent and callers fall back to a one-element list.
     */
    private static final Map<TriggerId, List<TriggerId>> GROUPED_TRIGGERS_MAP;

    //Initialize static, immutable objects.
    static {
        //Find trigger annotation values
        final Map<TriggerId, String> triggerAnnotationMapping = new HashMap<TriggerId, String>();
        // QoS triggers get "+", the NetFlow performance and AVC triggers get "*".
        triggerAnnotationMapping.put(QOS_HIGH_CPU.getId(), "+");
        triggerAnnotationMapping.put(QOS_INTERFACE_DROPS_RATE.getId(), "+");
        triggerAnnotationMapping.put(QOS_CLASS_DROPS_RATE.getId(), "+");
        triggerAnnotationMapping.put(NETFLOW_PERFMON_JITTER_MEAN.getId(), "*");
        triggerAnnotationMapping.put(NETFLOW_PERFMON_PACKET_LOSS_PERCENTAGE.getId(), "*");
        triggerAnnotationMapping.put(NETFLOW_PERFMON_EVENT_LOSS_COUNT.getId(), "*");
        triggerAnnotationMapping.put(NETFLOW_PERFMON_MEDIA_BIT_RATE.getId(), "*");
        triggerAnnotationMapping.put(NETFLOW_AVC_NETWORK_DELAY.getId(), "*");
        triggerAnnotationMapping.put(NETFLOW_AVC_RETRANS_COUNT.getId(), "*");

        TRIGGER_ANNOTATION_MAPPING = CollectionUtils.toImmutableMap(triggerAnnotationMapping);

        //Find flow descriptor element combinations.
        final List<List<InfoElement<?>>> flowDescriptorElementsList = new ArrayList<List<InfoElement<?>>>();

        // First set: device serial, both interface names and the IPv4 source and destination
        // addresses.
        List<InfoElement<?>> flowDescriptorElements = new ArrayList<InfoElement<?>>();
        flowDescriptorElements.add(SnmpInfoElements.DEVICE_SERIAL);
        flowDescriptorElements.add(SnmpInfoElements.APN_INTERFACE_NAME_INGRESS);
        flowDescriptorElements.add(SnmpInfoElements.APN_INTERFACE_NAME_EGRESS);
        flowDescriptorElements.add(SnmpInfoElements.IPV4_SRC_ADDR);
        flowDescriptorElements.add(SnmpInfoElements.IPV4_DST_ADDR);
        flowDescriptorElements = Collections.unmodifiableList(flowDescriptorElements);
        flowDescriptorElementsList.add(flowDescriptorElements);

        // Second set is the same with IPv6 addresses, so a flow with both address families
        // resolves to the IPv4 set because it is tried first.
        flowDescriptorElements = new ArrayList<InfoElement<?>>();
        flowDescriptorElements.add(SnmpInfoElements.DEVICE_SERIAL);
        flowDescriptorElements.add(SnmpInfoElements.APN_INTERFACE_NAME_INGRESS);
        flowDescriptorElements.add(SnmpInfoElements.APN_INTERFACE_NAME_EGRESS);
        flowDescriptorElements.add(SnmpInfoElements.IPV6_SRC_ADDR);
        flowDescriptorElements.add(SnmpInfoElements.IPV6_DST_ADDR);
        flowDescriptorElements = Collections.unmodifiableList(flowDescriptorElements);
        flowDescriptorElementsList.add(flowDescriptorElements);

        // Last set has no addresses and is a subset of both earlier sets; it must stay last, since
        // placed earlier it would always match and the descriptor would lose its addresses.
        flowDescriptorElements = new ArrayList<InfoElement<?>>();
        flowDescriptorElements.add(SnmpInfoElements.DEVICE_SERIAL);
        flowDescriptorElements.add(SnmpInfoElements.APN_INTERFACE_NAME_INGRESS);
        flowDescriptorElements.add(SnmpInfoElements.APN_INTERFACE_NAME_EGRESS);
        flowDescriptorElements = Collections.unmodifiableList(flowDescriptorElements);
        flowDescriptorElementsList.add(flowDescriptorElements);

        // Both the outer list and every inner list are unmodifiable, so the shared static cannot
        // be changed by callers.
        FLOW_DESCRIPTOR_ELEMENTS = Collections.unmodifiableList(flowDescriptorElementsList);

        //Find grouped triggers
        final Map<TriggerId, List<TriggerId>> groupedTriggersMap = new LinkedHashMap<TriggerId, List<TriggerId>>();

        //Used to map all instances of the QOS_CLASS_DROPS_RATE trigger id to a List of triggers. This allows
        //state from two different interface stats to be grouped together and produce a color.
        final List<TriggerId> groupedTriggers = Collections.unmodifiableList(Arrays.asList(
                QOS_CLASS_DROPS_RATE.getId(),
                QOS_CLASS_DEFAULT_DROPS_RATE.getId()));
        // Every member is mapped to the same shared list, so looking up either
        // QOS_CLASS_DROPS_RATE or QOS_CLASS_DEFAULT_DROPS_RATE yields both ids, in that order.
        for (final TriggerId groupTrigger : groupedTriggers) {
            groupedTriggersMap.put(groupTrigger, groupedTriggers);
        }

        GROUPED_TRIGGERS_MAP = Collections.unmodifiableMap(groupedTriggersMap);
    }

    //Disable instance creation.
    private FlowPathAnalysisTableValueMatrixFactory() {
        super();
    }

    /**
     * Returns one mutable row per descriptor, in descriptor order, each holding only its label
     * cell; row index equals descriptor index, which addColumnData relies on when it appends
     * device cells. An empty descriptor list gives an empty result.
     */
    private static List<List<TableCellValue<?>>> createDefaultTableValues(final List<FlowPathAnalysisDataTypeDescriptor> tableValueDescriptors,
                                                                          final AlertStateResolverHelper alertStateHelper,
                                                                          final AlertsManagerService alertManager) {
        final List<List<TableCellValue<?>>> tableDataValues = new ArrayList<List<TableCellValue<?>>>();
        // Label cells are built with no icon or color resolver.
        final TableCellIconResolver<String> iconResolver = null;
        final TableCellColorResolver<String> colorResolver = null;
        for (final FlowPathAnalysisDataTypeDescriptor tableValueDescriptor : tableValueDescriptors) {
            final List<TableCellValue<?>> tableDataRow = new ArrayList<TableCellValue<?>>();
            final TableCellValue<String> tableCellValue;
            // Rows with an alert trigger get a label cell that is told the whole trigger group,
            // the annotation symbol and the shared alert helpers; other rows get a plain String
            // label.
            if (tableValueDescriptor.hasAlertTrigger()) {
                final Triggers trigger = tableValueDescriptor.getAlertTrigger();
                final TriggerId triggerId = trigger.getId();
                // Looks up the trigger's group the same way getAlertTriggerMaps does, so the label
                // cell sees the same ids whose configurations were fetched.
                List<TriggerId> groupedTriggers = GROUPED_TRIGGERS_MAP.get(triggerId);
                if (null == groupedTriggers) {
                    groupedTriggers = Collections.singletonList(triggerId);
                }
                // Triggers without an annotation get an empty string rather than null.
                String triggerAnnotation = TRIGGER_ANNOTATION_MAPPING.get(triggerId);
                if (null == triggerAnnotation) {
                    triggerAnnotation = "";
                }

                tableCellValue = new AlertTriggerAnnotationTableCellValue(tableValueDescriptor.getDisplayName(), groupedTriggers, triggerAnnotation, iconResolver, colorResolver, SwingConstants.LEFT, alertStateHelper, alertManager);
            } else {
                // Plain label: display name parsed by the shared "--" parser and left aligned.
                tableCellValue = new TableCellValueImpl<String>(tableValueDescriptor.getDisplayName(), String.class, STRING_TO_STRING_PARSER, iconResolver, colorResolver, SwingConstants.LEFT);
            }

            tableDataRow.add(tableCellValue);

            tableDataValues.add(tableDataRow);
        }

        return tableDataValues;
    }

    /**
     * Builds the header color mapping; the second color argument is white for ALERT_STATISTIC and
     * UNKNOWN, while OK reuses the default TableCellColorImpl foreground color.
     */
    private static AlertStateTableCellColorMapping createAggregateAlertStateColorMapping() {
        final Map<AlertState, TableCellColor> aggregateAlertStateColorMap = new EnumMap<AlertState, TableCellColor>(AlertState.class);

        TableCellColor tableCellColor = new TableCellColorImpl(FAILED, Color.WHITE);
        aggregateAlertStateColorMap.put(AlertState.ALERT_STATISTIC, tableCellColor);

        tableCellColor = new TableCellColorImpl(GOOD, TableCellColorImpl.getDefaultInstance().getForegroundColor());
        aggregateAlertStateColorMap.put(AlertState.OK, tableCellColor);

        tableCellColor = new TableCellColorImpl(NO_DATA, Color.WHITE);
        aggregateAlertStateColorMap.put(AlertState.UNKNOWN, tableCellColor);

        return new AlertStateTableCellColorMapping(aggregateAlertStateColorMap);
    }

    /**
     * Statistic cells only get colors for alert and drop states; WARNING pairs with the default
     * foreground color and FAILED with white.
     */
    private static AlertStateTableCellColorMapping createAlertStateColorMapping() {
        final Map<AlertState, TableCellColor> alertStateColorMap = new EnumMap<AlertState, TableCellColor>(AlertState.class);

        TableCellColor tableCellColor = new TableCellColorImpl(FAILED, Color.WHITE);
        alertStateColorMap.put(AlertState.ALERT_STATISTIC, tableCellColor);

        tableCellColor = new TableCellColorImpl(WARNING, TableCellColorImpl.getDefaultInstance().getForegroundColor());
        alertStateColorMap.put(AlertState.DROP_STATISTIC, tableCellColor);

        return new AlertStateTableCellColorMapping(alertStateColorMap);
    }

    /**
     * Builds a FlowDescriptor from the first FLOW_DESCRIPTOR_ELEMENTS set whose elements are all
     * keys of the statistics map, copying their values keyed by element id. Example: keys of
     * serial, both interface names and IPv6 source and destination, with no IPv4, fail the first
     * set and match the second, giving five attributes. A key present with a null value still
     * counts as present. When no set matches, the descriptor has an empty attribute map.
     */
    private static FlowDescriptor createFlowDescriptor(final FlowStatistics flowStatistics) {
        final Map<InfoElement<?>, Object> statisticsValuesMap = flowStatistics.getStatisticsValuesMap();

        for (final List<InfoElement<?>> flowDescriptorElements : FLOW_DESCRIPTOR_ELEMENTS) {
            if (statisticsValuesMap.keySet().containsAll(flowDescriptorElements)) {
                final Map<InfoElementId, Object> flowAttributeMap = new HashMap<InfoElementId, Object>();
                for (final InfoElement<?> flowDescriptorElement : flowDescriptorElements) {
                    final InfoElementId infoElementId = flowDescriptorElement.getId();

                    final Object value = statisticsValuesMap.get(flowDescriptorElement);
                    flowAttributeMap.put(infoElementId, value);
                }

                return new FlowDescriptor(flowAttributeMap);
            }

        }

        return new FlowDescriptor(Collections.<InfoElementId, Object>emptyMap());
    }

    /**
     * Appends one device column: a header in columnHeaders and one cell at the end of each row of
     * tableDataValues, in descriptor order. It also records the device's color resolver in the out
     * map under the flow descriptor built from that device's statistics. Rows and descriptors must
     * be the same length and order, which createDefaultTableValues guarantees.
     */
    private static void addColumnData(final FlowDescriptor flowIdDescriptor,
                                      final List<TableColumnHeaderValue> columnHeaders,
                                      final List<List<TableCellValue<?>>> tableDataValues,
                                      final List<FlowPathAnalysisDataTypeDescriptor> dataTypeDescriptors,
                                      final Map<FlowDescriptor, TableCellColorResolver<?>> flowDescriptorToColorResolverMap,
                                      final DeviceSerial deviceSerial,
                                      final FlowStatistics flowStatistics,
                                      final QosStatistics qosStatistics,
                                      final AlertStateResolverHelper alertStateResolver,
                                      final HistoricalDeviceInfoService historicalDeviceInfoService,
                                      final ClientPreferences clientPreferences) {

        final TableCellIconResolver<?> iconResolver = null;

        //Create flow descriptor and determine tableCellColorResolver
        final FlowDescriptor flowDescriptor = createFlowDescriptor(flowStatistics);

        //Determine whether the flow is Medianet or AVC
        final TableCellColorResolver<DeviceSerial> deviceColorResolver;
        // The choice uses the caller's flowIdDescriptor, not the per-device descriptor, so every
        // column in one call gets the same kind of resolver. The aggregate resolver starts empty
        // and is filled as getTableCellValue registers the trackers of jitter, loss fraction, loss
        // event, media bit rate, network time and retransmission cells; other flows get a fixed OK
        // color.
        if (FlowDescriptorUtils.isMedianetFlowDescriptor(flowIdDescriptor) || FlowDescriptorUtils.isAvcFlowDescriptor(flowIdDescriptor)) {
            deviceColorResolver = new AggregateAlertStateTableCellColorResolver<DeviceSerial>(AGGREGATE_ALERT_STATE_COLOR_MAPPING);
        } else {
            final TableCellColor greenCellColor = AGGREGATE_ALERT_STATE_COLOR_MAPPING.getTableCellColor(AlertState.OK);
            deviceColorResolver = new FixedTableCellColorResolver<DeviceSerial>(greenCellColor);
        }

        //Save the color resolver per flow descriptor
        flowDescriptorToColorResolverMap.put(flowDescriptor, deviceColorResolver);

        final int horizontalAlignment = SwingConstants.RIGHT;
        // The same device name cell is the column header, through the wrapper, and the cell
        // returned for a DEVICE_SERIAL row, so both share one color resolver.
        final DeviceNameTableCellValue deviceNameTableCellValue = new DeviceNameTableCellValue(SnmpInfoElements.DEVICE_SERIAL.getId(), deviceSerial, (TableCellIconResolver) iconResolver, deviceColorResolver, horizontalAlignment, historicalDeviceInfoService, clientPreferences);
        final DeviceNameTableColumnHeaderValueWrapper deviceNameTableColumnHeader = new DeviceNameTableColumnHeaderValueWrapper(deviceNameTableCellValue, false);
        columnHeaders.add(deviceNameTableColumnHeader);

        // tableRow is advanced before the null check, so descriptor index and row index stay
        // paired even when a row is skipped.
        int tableRow = 0;
        for (final FlowPathAnalysisDataTypeDescriptor dataTypeDescriptor : dataTypeDescriptors) {
            final List<TableCellValue<?>> tableRowValues = tableDataValues.get(tableRow++);
            if (null == tableRowValues) {
                continue;
            }

            // Always returns a cell, since getTableCellValue ends with a "--" fallback.
            final TableCellValue<?> tableCellValue = getTableCellValue(dataTypeDescriptor, flowStatistics, qosStatistics, alertStateResolver, deviceColorResolver, deviceNameTableCellValue);
            tableRowValues.add(tableCellValue);
        }
    }

    /**
     * Fills three caller-owned out maps for the descriptors' alert triggers, expanding each
     * trigger to its group. The drop statistic flags are written on the calling thread;
     * configurations and comparison functions are written on a worker thread that must finish
     * before this method returns. Example: one descriptor with QOS_CLASS_DROPS_RATE adds both
     * grouped ids, each flagged with that descriptor's isDropStatistic value.
     */
    private static void getAlertTriggerMaps(final List<FlowPathAnalysisDataTypeDescriptor> dataTypeDescriptors,
                                            final Map<TriggerId, TriggerConfig> triggerConfigMap,
                                            final Map<TriggerId, ComparisonFunction> triggerComparisonFunctionMap,
                                            final Map<TriggerId, Boolean> triggerDropStatisticMap,
                                            final AlertsManagerService alertsManager,
                                            final ThreadManager threadManager) {
        //Gather alert triggers
        final Set<TriggerId> triggerIds = new LinkedHashSet<TriggerId>();
        // Descriptors without an alert trigger add nothing to any of the maps.
        for (final FlowPathAnalysisDataTypeDescriptor dataTypeDescriptor : dataTypeDescriptors) {
            if (!dataTypeDescriptor.hasAlertTrigger()) {
                continue;
            }

            final Triggers alertTrigger = dataTypeDescriptor.getAlertTrigger();
            final TriggerId triggerId = alertTrigger.getId();
            List<TriggerId> groupedTriggers = GROUPED_TRIGGERS_MAP.get(triggerId);
            if (null == groupedTriggers) {
                groupedTriggers = Collections.singletonList(triggerId);
            }

            // The LinkedHashSet drops duplicate ids but keeps first-seen order; the drop flag map
            // instead keeps the value from the last descriptor naming an id.
            for (final TriggerId groupedTriggerId : groupedTriggers) {
                triggerIds.add(groupedTriggerId);

                triggerDropStatisticMap.put(groupedTriggerId, dataTypeDescriptor.isDropStatistic());
            }
        }

        // The trigger configurations are fetched on a thread from threadManager while this thread
        // blocks on the latch, ignoring interrupts. The latch is released once the loop ends, even
        // if it stops part way. When the loop handles every gathered id, the three maps are
        // complete when this method returns and the caller reads them.
        final CountDownLatch countDownLatch = new CountDownLatch(1);

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                //Get the static trigger configurations in a separate thread
                try {
                for (final TriggerId triggerId : triggerIds) {

                    // Each id is looked up both as a Triggers value, for its comparison function,
                    // and in the alerts manager, for its static configuration.
                    final Triggers trigger = Triggers.getTrigger(triggerId);
                    final TriggerConfig triggerConfig = alertsManager.getStaticTriggerConfig(triggerId);
                    triggerConfigMap.put(triggerId, triggerConfig);

                    // A comparison function is stored only when the trigger has a sample
                    // descriptor that provides one, so this map can hold fewer ids than the
                    // configuration map.
                    final ComparisonFunction comparisonFunction = null != trigger.getTriggerSampleDescriptor() ?
                            trigger.getTriggerSampleDescriptor().getComparisonFunction() : null;
                    if (null != comparisonFunction) {
                        triggerComparisonFunctionMap.put(triggerId, comparisonFunction);
                    }
                }
                } finally {
                // Counting down in finally releases the caller even when a lookup throws, so the
                // caller cannot block forever; the maps may then be partly filled.
                countDownLatch.countDown();
                }
            }
        };

        // The runnable captures the three out maps and the gathered id set, so all of them are
        // written from the worker thread.
        threadManager.performInThread(runnable, "FlowStatisticsTableValueMatrixFactory Trigger Config Retrieval");

        // The countDown and await pairing on this latch is what makes the worker's writes to the
        // plain HashMaps visible to the caller once this returns.
        ThreadUtils.awaitUninterruptibly(countDownLatch);
    }

    /**
     * Builds the cell for one device and one descriptor row by dispatching on the descriptor's
     * InfoElementId; each branch reads the value from flowStatistics or qosStatistics and picks a
     * color resolver. Branches that take a trigger call getAlertTrigger without a null check, so
     * such descriptors must carry a trigger. Six of the flow statistic branches also register
     * their alert tracker with an aggregate device resolver. If no branch sets a cell, a "--" cell
     * is returned, so the result is never null.
     */
    @SuppressWarnings("unchecked")
    private static InfoElementTableCellValue<?> getTableCellValue(final FlowPathAnalysisDataTypeDescriptor dataTypeDescriptor, final FlowStatistics flowStatistics, final QosStatistics qosStatistics, final AlertStateResolverHelper alertStateResolver, final TableCellColorResolver<DeviceSerial> deviceColorResolver, final DeviceNameTableCellValue deviceNameTableCellValue) {

        final TableCellIconResolver iconResolver = null;

        // The device serial is taken from the header cell so interface ids below are scoped to
        // this column's device.
        final DeviceSerial deviceSerial = deviceNameTableCellValue.getRawValue();
        final InfoElementId infoElementId = dataTypeDescriptor.getInfoElementId();
        // Used only as the key for reading flow statistics; can be null for an id absent from the
        // static map.
        final InfoElement<?> infoElement = INFO_ELEMENTS_MAP.get(infoElementId);

        final DataTypeFormatterDescriptor formatterDescriptor = dataTypeDescriptor.getFormatterDescriptor();

        InfoElementTableCellValue<?> tableCellValue = null;
        // Serial rows reuse the header cell so the row shows the same device name and color as the
        // column header.
        if (SnmpInfoElements.DEVICE_SERIAL.getId().equals(infoElementId)) {
            tableCellValue = deviceNameTableCellValue;
        } else if (CPM_CPU_TOTAL_1MIN_REV.getId().equals(infoElementId)) {
            final TableCellColorResolver colorResolver;

            if (qosStatistics.hasQosDeviceStatistic(infoElementId)) {
                final UnsignedIntegerRange cpuUsageRange = (UnsignedIntegerRange) qosStatistics.getQosDeviceStatistic(infoElementId);

                final Triggers alertTrigger = dataTypeDescriptor.getAlertTrigger();
                final TriggerId triggerId = alertTrigger.getId();
                colorResolver = new AlertStateTableCellColorResolver(cpuUsageRange, triggerId, alertStateResolver, ALERT_STATE_COLOR_MAPPING);
                tableCellValue = new InfoElementTableCellValueImpl(infoElementId, cpuUsageRange, UnsignedIntegerRange.class, formatterDescriptor.getToStringParser(), iconResolver, colorResolver, SwingConstants.RIGHT);
            }
        } else if (SnmpInfoElements.APN_INTERFACE_NAME_INGRESS.getId().equals(infoElementId)) {
            // The ingress interface name from the flow identifies the interface whose input
            // discard statistic drives the color; without that statistic the cell still shows the
            // name, using the default resolver.
            final String inInterfaceName = (String) flowStatistics.getStatisticsValue(infoElement);
            final InterfaceId inInterfaceId = new InterfaceId(deviceSerial, inInterfaceName);

            final TableCellColorResolver colorResolver;
            if (qosStatistics.hasQosInterfaceStatistic(inInterfaceId, INPUT, SnmpInfoElements.IF_IN_DISCARDS.getId())) {
                final float interfaceDrops = (Float) qosStatistics.getQosInterfaceStatistic(inInterfaceId, INPUT, SnmpInfoElements.IF_IN_DISCARDS.getId());

                final Triggers alertTrigger = dataTypeDescriptor.getAlertTrigger();
                final TriggerId triggerId = alertTrigger.getId();
                colorResolver = new AlertStateTableCellColorResolver<Float>(interfaceDrops, triggerId, alertStateResolver, ALERT_STATE_COLOR_MAPPING);
            } else {
                colorResolver = DefaultTableCellColorResolver.getDefaultInstance();
            }

            tableCellValue = new InfoElementTableCellValueImpl<String>(infoElementId, inInterfaceName, String.class, formatterDescriptor.getToStringParser(), iconResolver, colorResolver, SwingConstants.RIGHT);
        } else if (SnmpInfoElements.APN_INTERFACE_NAME_EGRESS.getId().equals(infoElementId)) {
            // Mirror of the ingress branch for the egress interface, using output discards and the
            // OUTPUT direction.
            final String outInterfaceName = (String) flowStatistics.getStatisticsValue(infoElement);
            final InterfaceId outInterfaceId = new InterfaceId(deviceSerial, outInterfaceName);

            final TableCellColorResolver colorResolver;
            if (qosStatistics.hasQosInterfaceStatistic(outInterfaceId, OUTPUT, SnmpInfoElements.IF_OUT_DISCARDS.getId())) {
                final float interfaceDrops = (Float) qosStatistics.getQosInterfaceStatistic(outInterfaceId, OUTPUT, SnmpInfoElements.IF_OUT_DISCARDS.getId());

                final Triggers alertTrigger = dataTypeDescriptor.getAlertTrigger();
                final TriggerId triggerId = alertTrigger.getId();
                colorResolver = new AlertStateTableCellColorResolver<Float>(interfaceDrops, triggerId, alertStateResolver, ALERT_STATE_COLOR_MAPPING);
            } else {
                colorResolver = DefaultTableCellColorResolver.getDefaultInstance();
            }

            tableCellValue = new InfoElementTableCellValueImpl<String>(infoElementId, outInterfaceName, String.class, formatterDescriptor.getToStringParser(), iconResolver, colorResolver, SwingConstants.RIGHT);
        } else if (SnmpInfoElements.QOS_NAME_IN.getId().equals(infoElementId)) {
            final String inInterfaceName = (String) flowStatistics.getStatisticsValue(SnmpInfoElements.APN_INTERFACE_NAME_INGRESS);
            final InterfaceId inInterfaceId = new InterfaceId(deviceSerial, inInterfaceName);

            if (qosStatistics.hasQosInterfaceStatistic(inInterfaceId, INPUT, SnmpInfoElements.QOS_NAME.getId())) {
                final String className = (String) qosStatistics.getQosInterfaceStatistic(inInterfaceId, INPUT, SnmpInfoElements.QOS_NAME.getId());

                final List<AlertStateTableCellColorResolver<?>> alertStateColorResolvers = new ArrayList<AlertStateTableCellColorResolver<?>>();
                if (qosStatistics.hasQosInterfaceStatistic(inInterfaceId, INPUT, SnmpInfoElements.CB_QOS_CM_DROP_BIT_RATE.getId())) {
                    final float classDrops = (Float) qosStatistics.getQosInterfaceStatistic(inInterfaceId, INPUT, SnmpInfoElements.CB_QOS_CM_DROP_BIT_RATE.getId());

                    final Triggers alertTrigger = dataTypeDescriptor.getAlertTrigger();
                    final TriggerId triggerId = alertTrigger.getId();
                    alertStateColorResolvers.add(new AlertStateTableCellColorResolver<Float>(classDrops, triggerId, alertStateResolver, ALERT_STATE_COLOR_MAPPING));
                }

                if (qosStatistics.hasQosInterfaceStatistic(inInterfaceId, INPUT, SnmpInfoElements.CB_QOS_CM_CLASS_DEFAULT_DROP_BIT_RATE.getId())) {
                    final float classDrops = (Float) qosStatistics.getQosInterfaceStatistic(inInterfaceId, INPUT, SnmpInfoElements.CB_QOS_CM_CLASS_DEFAULT_DROP_BIT_RATE.getId());

                    final TriggerId triggerId = Triggers.QOS_CLASS_DEFAULT_DROPS_RATE.getId();
                    alertStateColorResolvers.add(new AlertStateTableCellColorResolver<Float>(classDrops, triggerId, alertStateResolver, ALERT_STATE_COLOR_MAPPING));
                }

                final TableCellColorResolver colorResolver = createTableCellColorResolver(alertStateColorResolvers);
                tableCellValue = new InfoElementTableCellValueImpl<String>(infoElementId, className, String.class, formatterDescriptor.getToStringParser(), iconResolver, colorResolver, SwingConstants.RIGHT);
            }
        } else if (SnmpInfoElements.QOS_NAME_OUT.getId().equals(infoElementId)) {
            final String outInterfaceName = (String) flowStatistics.getStatisticsValue(SnmpInfoElements.APN_INTERFACE_NAME_EGRESS);
            final InterfaceId outInterfaceId = new InterfaceId(deviceSerial, outInterfaceName);

            if (qosStatistics.hasQosInterfaceStatistic(outInterfaceId, OUTPUT, SnmpInfoElements.QOS_NAME.getId())) {
                final String className = (String) qosStatistics.getQosInterfaceStatistic(outInterfaceId, OUTPUT, SnmpInfoElements.QOS_NAME.getId());

                final List<AlertStateTableCellColorResolver<?>> alertStateColorResolvers = new ArrayList<AlertStateTableCellColorResolver<?>>();
                if (qosStatistics.hasQosInterfaceStatistic(outInterfaceId, OUTPUT, SnmpInfoElements.CB_QOS_CM_DROP_BIT_RATE.getId())) {
                    final float classDrops = (Float) qosStatistics.getQosInterfaceStatistic(outInterfaceId, OUTPUT, SnmpInfoElements.CB_QOS_CM_DROP_BIT_RATE.getId());

                    final Triggers alertTrigger = dataTypeDescriptor.getAlertTrigger();
                    final TriggerId triggerId = alertTrigger.getId();
                    alertStateColorResolvers.add(new AlertStateTableCellColorResolver<Float>(classDrops, triggerId, alertStateResolver, ALERT_STATE_COLOR_MAPPING));
                }

                if (qosStatistics.hasQosInterfaceStatistic(outInterfaceId, OUTPUT, SnmpInfoElements.CB_QOS_CM_CLASS_DEFAULT_DROP_BIT_RATE.getId())) {
                    final float classDrops = (Float) qosStatistics.getQosInterfaceStatistic(outInterfaceId, OUTPUT, SnmpInfoElements.CB_QOS_CM_CLASS_DEFAULT_DROP_BIT_RATE.getId());

                    final TriggerId triggerId = Triggers.QOS_CLASS_DEFAULT_DROPS_RATE.getId();
                    alertStateColorResolvers.add(new AlertStateTableCellColorResolver<Float>(classDrops, triggerId, alertStateResolver, ALERT_STATE_COLOR_MAPPING));
                }

                final TableCellColorResolver colorResolver = createTableCellColorResolver(alertStateColorResolvers);
                tableCellValue = new InfoElementTableCellValueImpl<String>(infoElementId, className, String.class, formatterDescriptor.getToStringParser(), iconResolver, colorResolver, SwingConstants.RIGHT);
            }
        } else if (PACKET_LOSS_COUNT.getId().equals(infoElementId)) {
            // Packet count cells are shown as read, with the default color and no alert state.
            final UnsignedIntegerRange packetLossCount = (UnsignedIntegerRange) flowStatistics.getStatisticsValue(infoElement);
            tableCellValue = new InfoElementTableCellValueImpl(infoElementId, packetLossCount, UnsignedIntegerRange.class, formatterDescriptor.getToStringParser(), iconResolver, DefaultTableCellColorResolver.getDefaultInstance(), SwingConstants.RIGHT);
        } else if (PACKET_EXPECTED_COUNT.getId().equals(infoElementId)) {
            final UnsignedIntegerRange packetExpectedCount = (UnsignedIntegerRange) flowStatistics.getStatisticsValue(infoElement);
            tableCellValue = new InfoElementTableCellValueImpl(infoElementId, packetExpectedCount, UnsignedIntegerRange.class, formatterDescriptor.getToStringParser(), iconResolver, DefaultTableCellColorResolver.getDefaultInstance(), SwingConstants.RIGHT);
        } else if (INTERARRIVAL_JITTER_MEAN.getId().equals(infoElementId)) {
            //First, convert the unsigned integer from SNMP into a Double
            final UnsignedIntegerRange jitterMean = (UnsignedIntegerRange) flowStatistics.getStatisticsValue(infoElement);
            DoubleRange jitterMeanDouble = null;
            if (jitterMean != null) {
                jitterMeanDouble = jitterMean.isRange() ?
                        new DoubleRange(
                                jitterMean.getStart().longValue() / 1000.0d,
                                jitterMean.getEnd().longValue() / 1000.0d) :

                        new DoubleRange(jitterMean.getValue().longValue() / 1000.0d);
            }

            final Triggers alertTrigger = dataTypeDescriptor.getAlertTrigger();
            final TriggerId triggerId = alertTrigger.getId();
            final AlertStateTableCellColorResolver<?> tableCellColorResolver = new AlertStateTableCellColorResolver(jitterMeanDouble, triggerId, alertStateResolver, ALERT_STATE_COLOR_MAPPING);

            //Aggregating device color resolver tracks alert states for all flow statistic columns
            if (deviceColorResolver instanceof AggregateAlertStateTableCellColorResolver) {
                final AggregateAlertStateTableCellColorResolver<DeviceSerial> aggregateAlertStateColorResolver = (AggregateAlertStateTableCellColorResolver<DeviceSerial>) deviceColorResolver;
                aggregateAlertStateColorResolver.registerAlertStateTracker(tableCellColorResolver.getAlertStateTracker());
            }

            tableCellValue = new InfoElementTableCellValueImpl(infoElementId, jitterMean, UnsignedIntegerRange.class, formatterDescriptor.getToStringParser(), iconResolver, tableCellColorResolver, SwingConstants.RIGHT);
        } else if (FRACTION_LOST.getId().equals(infoElementId)) {
            //First, convert the unsigned integer MIB value into a Double precision number representing a percentage.
            final UnsignedIntegerRange packetLossPercentage = (UnsignedIntegerRange) flowStatistics.getStatisticsValue(infoElement);
            DoubleRange packetLossPercentageDouble = null;
            if (packetLossPercentage != null) {
                packetLossPercentageDouble = packetLossPercentage.isRange() ?
                        new DoubleRange(
                                packetLossPercentage.getStart().longValue() / 100.0d,
                                packetLossPercentage.getEnd().longValue() / 100.0d) :

                        new DoubleRange(packetLossPercentage.getValue().longValue() / 100.0d);
            }

            final Triggers alertTrigger = dataTypeDescriptor.getAlertTrigger();
            final TriggerId triggerId = alertTrigger.getId();
            final AlertStateTableCellColorResolver<?> tableCellColorResolver = new AlertStateTableCellColorResolver(packetLossPercentageDouble, triggerId, alertStateResolver, ALERT_STATE_COLOR_MAPPING);

            //Aggregating device color resolver tracks alert states for all flow statistic columns
            if (deviceColorResolver instanceof AggregateAlertStateTableCellColorResolver) {
                final AggregateAlertStateTableCellColorResolver<DeviceSerial> aggregateAlertStateColorResolver = (AggregateAlertStateTableCellColorResolver<DeviceSerial>) deviceColorResolver;
                aggregateAlertStateColorResolver.registerAlertStateTracker(tableCellColorResolver.getAlertStateTracker());
            }

            tableCellValue = new InfoElementTableCellValueImpl(infoElementId, packetLossPercentage, UnsignedIntegerRange.class, formatterDescriptor.getToStringParser(), iconResolver, tableCellColorResolver, SwingConstants.RIGHT);
        } else if (LOSS_EVENT_COUNT.getId().equals(infoElementId)) {
            // The loss event count goes to the resolver unscaled, and its tracker feeds the device
            // header when the aggregate resolver is in use.
            final UnsignedIntegerRange lossEventCount = (UnsignedIntegerRange) flowStatistics.getStatisticsValue(infoElement);

            final Triggers alertTrigger = dataTypeDescriptor.getAlertTrigger();
            final TriggerId triggerId = alertTrigger.getId();
            final AlertStateTableCellColorResolver<?> tableCellColorResolver = new AlertStateTableCellColorResolver(lossEventCount, triggerId, alertStateResolver, ALERT_STATE_COLOR_MAPPING);

            //Aggregating device color resolver tracks alert states for all flow statistic columns
            if (deviceColorResolver instanceof AggregateAlertStateTableCellColorResolver) {
                final AggregateAlertStateTableCellColorResolver<DeviceSerial> aggregateAlertStateColorResolver = (AggregateAlertStateTableCellColorResolver<DeviceSerial>) deviceColorResolver;
                aggregateAlertStateColorResolver.registerAlertStateTracker(tableCellColorResolver.getAlertStateTracker());
            }

            tableCellValue = new InfoElementTableCellValueImpl(infoElementId, lossEventCount, UnsignedIntegerRange.class, formatterDescriptor.getToStringParser(), iconResolver, tableCellColorResolver, SwingConstants.RIGHT);
        } else if (MEAN_MEDIA_BIT_RATE.getId().equals(infoElementId)) {
            // Media bit rate is compared unscaled and, like the loss statistics, feeds the device
            // header color.
            final UnsignedIntegerRange mediaBitRate = (UnsignedIntegerRange) flowStatistics.getStatisticsValue(infoElement);

            final Triggers alertTrigger = dataTypeDescriptor.getAlertTrigger();
            final TriggerId triggerId = alertTrigger.getId();
            final AlertStateTableCellColorResolver<?> tableCellColorResolver = new AlertStateTableCellColorResolver(mediaBitRate, triggerId, alertStateResolver, ALERT_STATE_COLOR_MAPPING);

            //Aggregating device color resolver tracks alert states for all flow statistic columns
            if (deviceColorResolver instanceof AggregateAlertStateTableCellColorResolver) {
                final AggregateAlertStateTableCellColorResolver<DeviceSerial> aggregateAlertStateColorResolver = (AggregateAlertStateTableCellColorResolver<DeviceSerial>) deviceColorResolver;
                aggregateAlertStateColorResolver.registerAlertStateTracker(tableCellColorResolver.getAlertStateTracker());
            }

            tableCellValue = new InfoElementTableCellValueImpl(infoElementId, mediaBitRate, UnsignedIntegerRange.class, formatterDescriptor.getToStringParser(), iconResolver, tableCellColorResolver, SwingConstants.RIGHT);
        } else if (FORWARDING_STATUS.getId().equals(infoElementId)) {
            // The unsigned byte is decoded into display text through FFForwardingStatus; a missing
            // statistic leaves the value null.
            final UnsignedByte forwardingStatusByte = (UnsignedByte) flowStatistics.getStatisticsValue(infoElement);
            String forwardingState = null;
            if (forwardingStatusByte != null) {
                final FFForwardingStatus ffForwardingStatus = new FFForwardingStatus(forwardingStatusByte.byteValue());
                forwardingState = ffForwardingStatus.getObjectValue();
            }
            tableCellValue = new InfoElementTableCellValueImpl<String>(infoElementId, forwardingState, String.class, formatterDescriptor.getToStringParser(), iconResolver, DefaultTableCellColorResolver.getDefaultInstance(), SwingConstants.RIGHT);
        } else if (MEASURED_RATE.getId().equals(infoElementId)) {
            // Measured rate is shown with the default color and no alert state.
            final UnsignedIntegerRange ipBitRate = (UnsignedIntegerRange) flowStatistics.getStatisticsValue(infoElement);
            tableCellValue = new InfoElementTableCellValueImpl(infoElementId, ipBitRate, UnsignedIntegerRange.class, formatterDescriptor.getToStringParser(), iconResolver, DefaultTableCellColorResolver.getDefaultInstance(), SwingConstants.RIGHT);
        } else if (DSCP_IPV6_TRAFFIC_CLASS.getId().equals(infoElementId)) {
            // The DSCP value is cast to DscpSet and shown as read, uncolored.
            final DscpSet dscpSet = (DscpSet) flowStatistics.getStatisticsValue(infoElement);
            tableCellValue = new InfoElementTableCellValueImpl<DscpSet>(infoElementId, dscpSet, DscpSet.class, formatterDescriptor.getToStringParser(), iconResolver, DefaultTableCellColorResolver.getDefaultInstance(), SwingConstants.RIGHT);
        } else if (MEDIA_EVENT.getId().equals(infoElementId)) {
            // FFMediaEvent takes a byte array, so the single unsigned byte is wrapped in a
            // one-element array before decoding to text.
            final UnsignedByte mediaEventUByte = (UnsignedByte) flowStatistics.getStatisticsValue(infoElement);
            String mediaEvent = null;
            if (mediaEventUByte != null) {
                final byte[] mediaEventByte = new byte[1];
                mediaEventByte[0] = mediaEventUByte.byteValue();
                final FFMediaEvent ffMediaEvent = new FFMediaEvent(mediaEventByte);
                mediaEvent = ffMediaEvent.getObjectValue();
            }
            tableCellValue = new InfoElementTableCellValueImpl<String>(infoElementId, mediaEvent, String.class, formatterDescriptor.getToStringParser(), iconResolver, DefaultTableCellColorResolver.getDefaultInstance(), SwingConstants.RIGHT);
        } else if (IP_TTL.getId().equals(infoElementId)) {
            // TTL is shown as its unsigned byte, uncolored.
            final UnsignedByte ipTtl = (UnsignedByte) flowStatistics.getStatisticsValue(infoElement);
            tableCellValue = new InfoElementTableCellValueImpl<UnsignedByte>(infoElementId, ipTtl, UnsignedByte.class, formatterDescriptor.getToStringParser(), iconResolver, DefaultTableCellColorResolver.getDefaultInstance(), SwingConstants.RIGHT);
        } else if (LIVEACTION_BIT_RATE.getId().equals(infoElementId)) {
            // This bit rate is shown as read, uncolored.
            final UnsignedIntegerRange bitRate = (UnsignedIntegerRange) flowStatistics.getStatisticsValue(infoElement);
            tableCellValue = new InfoElementTableCellValueImpl(infoElementId, bitRate, UnsignedIntegerRange.class, formatterDescriptor.getToStringParser(), iconResolver, DefaultTableCellColorResolver.getDefaultInstance(), SwingConstants.RIGHT);
        } else if (LIVEACTION_ART_NETWORK_TIME_AVG.getId().equals(infoElementId)) {
            // Average network time is colored by its trigger and feeds the device header color.
            final UnsignedIntegerRange delayAvg = (UnsignedIntegerRange) flowStatistics.getStatisticsValue(infoElement);

            final Triggers alertTrigger = dataTypeDescriptor.getAlertTrigger();
            final TriggerId triggerId = alertTrigger.getId();
            final AlertStateTableCellColorResolver<?> tableCellColorResolver = new AlertStateTableCellColorResolver(delayAvg, triggerId, alertStateResolver, ALERT_STATE_COLOR_MAPPING);

            //Aggregating device color resolver tracks alert states for all flow statistic columns
            if (deviceColorResolver instanceof AggregateAlertStateTableCellColorResolver) {
                final AggregateAlertStateTableCellColorResolver<DeviceSerial> aggregateAlertStateColorResolver = (AggregateAlertStateTableCellColorResolver<DeviceSerial>) deviceColorResolver;
                aggregateAlertStateColorResolver.registerAlertStateTracker(tableCellColorResolver.getAlertStateTracker());
            }
            tableCellValue = new InfoElementTableCellValueImpl(infoElementId, delayAvg, UnsignedIntegerRange.class, formatterDescriptor.getToStringParser(), iconResolver, tableCellColorResolver, SwingConstants.RIGHT);
        } else if (LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId().equals(infoElementId)) {
            // Server response time, unlike network time, gets no alert coloring.
            final UnsignedIntegerRange delayAvg = (UnsignedIntegerRange) flowStatistics.getStatisticsValue(infoElement);
            tableCellValue = new InfoElementTableCellValueImpl(infoElementId, delayAvg, UnsignedIntegerRange.class, formatterDescriptor.getToStringParser(), iconResolver, DefaultTableCellColorResolver.getDefaultInstance(), SwingConstants.RIGHT);
        } else if (ART_COUNT_RETRANSMISSIONS.getId().equals(infoElementId)) {
            // Retransmission count is colored by its trigger and feeds the device header color.
            final UnsignedIntegerRange retransmissions = (UnsignedIntegerRange) flowStatistics.getStatisticsValue(infoElement);

            final Triggers alertTrigger = dataTypeDescriptor.getAlertTrigger();
            final TriggerId triggerId = alertTrigger.getId();
            final AlertStateTableCellColorResolver<?> tableCellColorResolver = new AlertStateTableCellColorResolver(retransmissions, triggerId, alertStateResolver, ALERT_STATE_COLOR_MAPPING);

            //Aggregating device color resolver tracks alert states for all flow statistic columns
            if (deviceColorResolver instanceof AggregateAlertStateTableCellColorResolver) {
                final AggregateAlertStateTableCellColorResolver<DeviceSerial> aggregateAlertStateColorResolver = (AggregateAlertStateTableCellColorResolver<DeviceSerial>) deviceColorResolver;
                aggregateAlertStateColorResolver.registerAlertStateTracker(tableCellColorResolver.getAlertStateTracker());
            }
            tableCellValue = new InfoElementTableCellValueImpl(infoElementId, retransmissions, UnsignedIntegerRange.class, formatterDescriptor.getToStringParser(), iconResolver, tableCellColorResolver, SwingConstants.RIGHT);
        } else if (APPLICATION_NAME.getId().equals(infoElementId)) {
            // The application name is shown as read, uncolored.
            final String appName = (String) flowStatistics.getStatisticsValue(infoElement);
            tableCellValue = new InfoElementTableCellValueImpl<String>(infoElementId, appName, String.class, formatterDescriptor.getToStringParser(), iconResolver, DefaultTableCellColorResolver.getDefaultInstance(), SwingConstants.RIGHT);
        }

        // Reached when no branch matched, or a CPU or QoS class branch found no statistic; it uses
        // the shared "--" parser instead of the descriptor's formatter.
        if (null == tableCellValue) {
            tableCellValue = new InfoElementTableCellValueImpl<String>(infoElementId, "--", String.class, STRING_TO_STRING_PARSER, iconResolver, DefaultTableCellColorResolver.getDefaultInstance(), SwingConstants.RIGHT);
        }

        return tableCellValue;
    }

    /**
     * Zero resolvers give the default resolver, and exactly one is returned as is. Two or more are
     * wrapped in an aggregate using the per-cell alert mapping, with each tracker registered
     * through the aggregate's tracker. Example: a QoS class with both class and class-default drop
     * statistics yields one aggregate over two trackers.
     */
    private static TableCellColorResolver<?> createTableCellColorResolver(final Collection<AlertStateTableCellColorResolver<?>> alertStateColorResolvers) {
        if (alertStateColorResolvers.isEmpty()) {
            return DefaultTableCellColorResolver.getDefaultInstance();
        } else if (alertStateColorResolvers.size() > 1) {
            final AggregateAlertStateTableCellColorResolver aggregateResolver = new AggregateAlertStateTableCellColorResolver<Object>(ALERT_STATE_COLOR_MAPPING);
            for (final AlertStateTableCellColorResolver<?> alertStateColorResolver : alertStateColorResolvers) {
                aggregateResolver.getAggregateAlertStateTracker().registerAlertStateTracker(alertStateColorResolver.getAlertStateTracker());
            }
            return aggregateResolver;
        } else {
            return alertStateColorResolvers.iterator().next();
        }
    }

    /**
     * Returns the plain matrix; the order of steps matters, since trigger configurations must be
     * fetched before the shared AlertStateResolverHelper and the label cells are built. Columns
     * follow the iteration order of the result's flow statistics map. The matrix has one header
     * per device plus the label header, and each row holds its label plus one cell per device.
     * alertTriggerIds receives every gathered trigger id, including grouped partners.
     */
    public static TableValuesMatrix createTableValueMatrix(final FlowDescriptor flowIdDescriptor,
                                                           final Set<TriggerId> alertTriggerIds, //Out parameter
                                                           final Map<FlowDescriptor, TableCellColorResolver<?>> flowDescriptorToColorResolverMap, //Out parameter
                                                           final NFSystemPathAnalysisDataResult pathAnalysisStatisticsResults,
                                                           final Map<DeviceSerial, QosStatistics> qosStatisticsMap,
                                                           final HistoricalDeviceInfoService historicalDeviceInfoService,
                                                           final AlertsManagerService alertsManager,
                                                           final ThreadManager threadManager,
                                                           final ClientPreferences clientPreferences) {

        ValidationUtils.checkNull(alertTriggerIds);
        ValidationUtils.checkNull(flowDescriptorToColorResolverMap);
        ValidationUtils.checkNull(pathAnalysisStatisticsResults);
        ValidationUtils.checkNull(qosStatisticsMap);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(alertsManager);
        ValidationUtils.checkNull(clientPreferences);

        final List<TableColumnHeaderValue> columnHeaders = new ArrayList<TableColumnHeaderValue>();
        //The first column holds the row labels and has an empty header.
        columnHeaders.add(new TableColumnHeaderValueImpl(""));

        // Each entry of this map becomes one device column.
        final Map<DeviceSerial, FlowStatistics> flowStatisticsMap = pathAnalysisStatisticsResults.getFlowStatisticsMap();

        //Find alert triggers for coloring
        final Map<TriggerId, TriggerConfig> triggerConfigMap = new HashMap<TriggerId, TriggerConfig>();
        final Map<TriggerId, ComparisonFunction> triggerComparisonFunctionMap = new HashMap<TriggerId, ComparisonFunction>();
        final Map<TriggerId, Boolean> triggerDropStatisticMap = new HashMap<TriggerId, Boolean>();

        final List<FlowPathAnalysisDataTypeDescriptor> dataTypeDescriptors = pathAnalysisStatisticsResults.getFlowStatisticsDescriptors();

        //Gather alert triggers and their configurations
        getAlertTriggerMaps(dataTypeDescriptors, triggerConfigMap, triggerComparisonFunctionMap, triggerDropStatisticMap, alertsManager, threadManager);

        // Read only after getAlertTriggerMaps has waited for the worker, so the key set is as
        // complete as the fetch managed to make it.
        alertTriggerIds.addAll(triggerConfigMap.keySet());

        // One helper built from all three maps is shared by the label cells and every statistic
        // cell, so they all judge alert state from the same configurations.
        final AlertStateResolverHelper alertStateResolver = new AlertStateResolverHelper(triggerConfigMap, triggerComparisonFunctionMap, triggerDropStatisticMap, alertsManager);

        //Create a mutable list of list of table cell values to populate with default values. This list will be iterated
        //to populate the data values for the table cell values.
        final List<List<TableCellValue<?>>> tableDataValues = createDefaultTableValues(dataTypeDescriptors, alertStateResolver, alertsManager);

        for (final Map.Entry<DeviceSerial, FlowStatistics> entry : flowStatisticsMap.entrySet()) {
            final DeviceSerial deviceSerial = entry.getKey();
            final FlowStatistics flowStatistics = entry.getValue();

            final LongRange queryTimeRange = flowStatistics.getQueryTimeRange();

            // A device without QoS statistics gets a new QosStatistics built from its serial and
            // the flow's query time range, so addColumnData never receives null.
            QosStatistics qosStatistics = qosStatisticsMap.get(deviceSerial);
            if (null == qosStatistics) {
                qosStatistics = new QosStatistics(deviceSerial, queryTimeRange);
            }

            // Each call appends one header and one cell per row, so the header count and row
            // widths grow together.
            addColumnData(flowIdDescriptor, columnHeaders, tableDataValues, dataTypeDescriptors, flowDescriptorToColorResolverMap, deviceSerial, flowStatistics, qosStatistics, alertStateResolver, historicalDeviceInfoService, clientPreferences);
        }

        return new TableValuesMatrixImpl<List<TableCellValue<?>>>(columnHeaders, tableDataValues);
    }

    /**
     * Same steps as the other overload; the only difference is that the result carries
     * tableContext as an InfoElementTableValuesMatrixImpl, so a change to one body should be made
     * in both.
     */
    public static InfoElementTableValuesMatrix<FlowPathAnalysisTableContext> createTableValueMatrix(final FlowPathAnalysisTableContext tableContext,
                                                                                                   final FlowDescriptor flowIdDescriptor,
                                                                                                   final Set<TriggerId> alertTriggerIds, //Out parameter
                                                                                                   final Map<FlowDescriptor, TableCellColorResolver<?>> flowDescriptorToColorResolverMap, //Out parameter
                                                                                                   final NFSystemPathAnalysisDataResult pathAnalysisStatisticsResults,
                                                                                                   final Map<DeviceSerial, QosStatistics> qosStatisticsMap,
                                                                                                   final HistoricalDeviceInfoService historicalDeviceInfoService,
                                                                                                   final AlertsManagerService alertsManager,
                                                                                                   final ThreadManager threadManager,
                                                                                                   final ClientPreferences clientPreferences) {

        ValidationUtils.checkNull(alertTriggerIds);
        ValidationUtils.checkNull(flowDescriptorToColorResolverMap);
        ValidationUtils.checkNull(pathAnalysisStatisticsResults);
        ValidationUtils.checkNull(qosStatisticsMap);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(alertsManager);
        ValidationUtils.checkNull(clientPreferences);

        final List<TableColumnHeaderValue> columnHeaders = new ArrayList<TableColumnHeaderValue>();
        //The first column holds the row labels and has an empty header.
        columnHeaders.add(new TableColumnHeaderValueImpl(""));

        final Map<DeviceSerial, FlowStatistics> flowStatisticsMap = pathAnalysisStatisticsResults.getFlowStatisticsMap();

        //Find alert triggers for coloring
        final Map<TriggerId, TriggerConfig> triggerConfigMap = new HashMap<TriggerId, TriggerConfig>();
        final Map<TriggerId, ComparisonFunction> triggerComparisonFunctionMap = new HashMap<TriggerId, ComparisonFunction>();
        final Map<TriggerId, Boolean> triggerDropStatisticMap = new HashMap<TriggerId, Boolean>();

        final List<FlowPathAnalysisDataTypeDescriptor> dataTypeDescriptors = pathAnalysisStatisticsResults.getFlowStatisticsDescriptors();

        //Gather alert triggers and their configurations
        getAlertTriggerMaps(dataTypeDescriptors, triggerConfigMap, triggerComparisonFunctionMap, triggerDropStatisticMap, alertsManager, threadManager);

        // Gathered trigger ids go to the caller after the worker has finished filling the
        // configuration map.
        alertTriggerIds.addAll(triggerConfigMap.keySet());

        final AlertStateResolverHelper alertStateResolver = new AlertStateResolverHelper(triggerConfigMap, triggerComparisonFunctionMap, triggerDropStatisticMap, alertsManager);

        //Create a mutable list of list of table cell values to populate with default values. This list will be iterated
        //to populate the data values for the table cell values.
        final List<List<TableCellValue<?>>> tableDataValues = createDefaultTableValues(dataTypeDescriptors, alertStateResolver, alertsManager);

        // Column order follows the flow statistics map's iteration order, as in the other
        // overload.
        for (final Map.Entry<DeviceSerial, FlowStatistics> entry : flowStatisticsMap.entrySet()) {
            final DeviceSerial deviceSerial = entry.getKey();
            final FlowStatistics flowStatistics = entry.getValue();

            final LongRange queryTimeRange = flowStatistics.getQueryTimeRange();

            // Missing QoS statistics are replaced by a new QosStatistics for the device and query
            // time range.
            QosStatistics qosStatistics = qosStatisticsMap.get(deviceSerial);
            if (null == qosStatistics) {
                qosStatistics = new QosStatistics(deviceSerial, queryTimeRange);
            }

            addColumnData(flowIdDescriptor, columnHeaders, tableDataValues, dataTypeDescriptors, flowDescriptorToColorResolverMap, deviceSerial, flowStatistics, qosStatistics, alertStateResolver, historicalDeviceInfoService, clientPreferences);
        }

        // The table context is attached only here; headers and rows are built exactly as in the
        // plain overload.
        return new InfoElementTableValuesMatrixImpl<FlowPathAnalysisTableContext>(tableContext, columnHeaders, tableDataValues);
    }
}
