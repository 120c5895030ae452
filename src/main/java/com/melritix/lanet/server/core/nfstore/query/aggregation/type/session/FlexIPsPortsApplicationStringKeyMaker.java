/*
 * Builds per-session aggregation keys from flex flow records. Each key holds source and
 * destination IP, protocol, L4 source and destination ports (left out in no-ports mode), DSCP and
 * a resolved application name. The constructor picks one of two key templates and precomputes, for
 * protocol and ports, pairs of each IPFIX element with its NetFlow v9 counterpart, plus the id
 * sets that isSupported checks for each flow version. setServices replaces the default
 * unknown-application extractor with a combined resolver; the lambda reads that field on every
 * record, so it uses whichever extractor is set at that moment. Each extractor reuses one builder
 * and clears it whenever a record yields no key.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.DerivedApplication;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerUtils;
import com.melritix.lanet.server.core.tech.flow.extractor.FlexDataRecordApplicationExtractors;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Behaviour depends on isNoPorts, which is fixed at construction; makeNew carries it over but not
 * the application services.
 */
public class FlexIPsPortsApplicationStringKeyMaker implements FlexKeyMaker {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Full key layout of seven fields; values are written under these IPFIX ids even when they
     * were read from a NetFlow v9 record.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SRC_IP_ADDRESS)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DST_IP_ADDRESS)
            .addFieldWithMaxLength(SnmpInfoElements.PROTOCOL)
            .addFieldWithMaxLength(SnmpInfoElements.L4_SRC_PORT)
            .addFieldWithMaxLength(SnmpInfoElements.L4_DST_PORT)
            .addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
            .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME)
            .build();
    /**
     * Same layout as KEY_TEMPLATE without the two L4 port fields, five fields in all, so flows
     * that differ only in ports share one key.
     */
    private static final Template NO_PORTS_KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SRC_IP_ADDRESS)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DST_IP_ADDRESS)
            .addFieldWithMaxLength(SnmpInfoElements.PROTOCOL)
            .addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
            .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME)
            .build();

    /**
     * Fields that port mode reads directly with version-specific elements; IPs, DSCP and the
     * application name are filled through separate extractors.
     */
    private static final Template IPS_PORTS_REQUIRED_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.PROTOCOL)
            .addFieldWithMaxLength(SnmpInfoElements.L4_SRC_PORT)
            .addFieldWithMaxLength(SnmpInfoElements.L4_DST_PORT)
            .build();

    /**
     * No-ports counterpart of IPS_PORTS_REQUIRED_TEMPLATE, listing protocol alone.
     */
    private static final Template IPS_REQUIRED_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.PROTOCOL)
            .build();

    /**
     * An IPFIX record passes isSupported if it has at least one of these ids as a DSCP source.
     */
    private static final ImmutableList<InfoElementId> DSCP_IPFIX_REQUIRED_ID_LIST = CollectionUtils.toImmutableList(SnmpInfoElements.DST_TOS.getId(),
                                                                                                                    SnmpInfoElements.SRC_TOS.getId(),
                                                                                                                    SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId());
    /**
     * NetFlow v9 ids for the same DSCP check; isSupported uses them for every record whose version
     * is not IPFIX.
     */
    private static final ImmutableList<InfoElementId> DSCP_V9_REQUIRED_ID_LIST = CollectionUtils.toImmutableList(SnmpInfoElementsV9.SRC_TOS.getId(),
                                                                                                                 SnmpInfoElementsV9.DST_TOS.getId(),
                                                                                                                 SnmpInfoElementsV9.DSCP_IPV6_TRAFFIC_CLASS.getId());

    private final boolean isNoPorts;
    private final Template keyTemplate;
    private final ImmutableMap<InfoElementId, InfoElement<?>> keyTemplateMap;

    /**
     * One pair per field of the required template, with the IPFIX element first and its NetFlow v9
     * counterpart second: three pairs in port mode, one in no-ports mode.
     */
    private final ImmutableList<ImmutablePair<InfoElement<?>, InfoElement<?>>> keyTemplateInfoElementsIpfixV9Pair;
    /**
     * Id sets that a record must contain in full, one set per flow version; isSupported picks the
     * set by the record's version.
     */
    private final ImmutableSet<InfoElementId> ipsAndPortsInfoElementIdsForRequiredV9;
    private final ImmutableSet<InfoElementId> ipsAndPortsInfoElementIdsForRequired;

    // Services
    private transient Extractor<FlexDataRecord, DerivedApplication> combinedApplicationExtractor;

    /**
     * Defaults to the full layout with ports.
     */
    public FlexIPsPortsApplicationStringKeyMaker() {
        this(false);
    }

    /**
     * Both branches run the same loop and differ only in which required template they walk and
     * which key template they store.
     */
    public FlexIPsPortsApplicationStringKeyMaker(boolean isNoPorts) {
        this.combinedApplicationExtractor = FlexDataRecordApplicationExtractors.UNKNOWN_APPLICATION;
        this.isNoPorts = isNoPorts;

        final List<ImmutablePair<InfoElement<?>, InfoElement<?>>> keyTemplateInfoElementsIpfixV9Pair;
        final Set<InfoElementId> ipsAndPortsInfoElementIdsForRequiredV9;
        final Set<InfoElementId> ipsAndPortsInfoElementIdsForRequired;
        if (isNoPorts) {
            this.keyTemplate = NO_PORTS_KEY_TEMPLATE;
            this.keyTemplateMap = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(keyTemplate));

            // The capacity is only a sizing hint; the list ends up with one entry per required
            // field, not one per key field.
            keyTemplateInfoElementsIpfixV9Pair = new ArrayList<>(this.keyTemplate.getFieldCount());
            ipsAndPortsInfoElementIdsForRequiredV9 = new HashSet<>(IPS_REQUIRED_TEMPLATE.getFieldCount());
            ipsAndPortsInfoElementIdsForRequired = new HashSet<>(IPS_REQUIRED_TEMPLATE.getInfoElementIds());
            // For each required IPFIX id, fetches the IPFIX element and the v9 element found for
            // that id, then records both ids and the pair; for example, the protocol id adds the
            // IPFIX protocol id, the v9 protocol id and their pair.
            for (InfoElementId keyTemplateInfoElementId : IPS_REQUIRED_TEMPLATE.getInfoElementIds()) {
                InfoElement<?> ipfix = SnmpInfoElements.getInfoElementMap().get(keyTemplateInfoElementId);
                InfoElement<?> v9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, keyTemplateInfoElementId);
                ipsAndPortsInfoElementIdsForRequiredV9.add(v9.getId());
                ipsAndPortsInfoElementIdsForRequired.add(ipfix.getId());
                keyTemplateInfoElementsIpfixV9Pair.add(new ImmutablePair(ipfix, v9));
            }
        } else {
            this.keyTemplate = KEY_TEMPLATE;
            this.keyTemplateMap = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(keyTemplate));

            keyTemplateInfoElementsIpfixV9Pair = new ArrayList<>(this.keyTemplate.getFieldCount());
            ipsAndPortsInfoElementIdsForRequiredV9 = new HashSet<>(IPS_PORTS_REQUIRED_TEMPLATE.getFieldCount());
            ipsAndPortsInfoElementIdsForRequired = new HashSet<>(IPS_PORTS_REQUIRED_TEMPLATE.getInfoElementIds());
            for (InfoElementId keyTemplateInfoElementId : IPS_PORTS_REQUIRED_TEMPLATE.getInfoElementIds()) {
                InfoElement<?> ipfix = SnmpInfoElements.getInfoElementMap().get(keyTemplateInfoElementId);
                InfoElement<?> v9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, keyTemplateInfoElementId);
                ipsAndPortsInfoElementIdsForRequiredV9.add(v9.getId());
                ipsAndPortsInfoElementIdsForRequired.add(ipfix.getId());
                keyTemplateInfoElementsIpfixV9Pair.add(new ImmutablePair(ipfix, v9));
            }
        }
        // Stored as immutable collections, since every extractor this maker hands out reads them
        // on every record.
        this.keyTemplateInfoElementsIpfixV9Pair = CollectionUtils.toImmutableList(keyTemplateInfoElementsIpfixV9Pair);
        this.ipsAndPortsInfoElementIdsForRequired = CollectionUtils.toImmutableSet(ipsAndPortsInfoElementIdsForRequired);
        this.ipsAndPortsInfoElementIdsForRequiredV9 = CollectionUtils.toImmutableSet(ipsAndPortsInfoElementIdsForRequiredV9);
    }

    /**
     * Returns a fresh maker in the same port mode; its application extractor is back to the
     * unknown default until setServices is called on it.
     */
    @Override
    public FlexIPsPortsApplicationStringKeyMaker makeNew() {
        return new FlexIPsPortsApplicationStringKeyMaker(this.isNoPorts);
    }

    /**
     * Combines the given resolvers, the port assignments and the NBAR id-to-name map into a single
     * application extractor; the last argument is passed as null.
     */
    public void setServices(CustomApplicationResolver customApplicationResolver,
                            ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
                            NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
                            PortAssignmentsManager portAssignmentsManager,
                            Map<ByteBuffer, String> combinedNbarIdIntToNameMap) {
        this.combinedApplicationExtractor = FlexDataRecordApplicationExtractors
                .extractCombinedApplication(
                        customApplicationResolver,
                        viptelaDpiApplicationResolver,
                        dynamicCustomApplicationResolver,
                        portAssignmentsManager,
                        combinedNbarIdIntToNameMap,
                        null);
    }

    @Override
    public Template getKeyTemplate() {
        return this.keyTemplate;
    }

    /**
     * A record qualifies only if it has some source IP id, some destination IP id, every protocol
     * id (and, in port mode, every port id) for its version, and at least one DSCP id. Any version
     * other than IPFIX is checked against the NetFlow v9 ids.
     */
    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        if (flexDataRecord.hasAnyInfoElementIds(FlexKeyMakerUtils.SUPPORTED_SRC_IP_COMBINED_IDS)
                && flexDataRecord.hasAnyInfoElementIds(FlexKeyMakerUtils.SUPPORTED_DST_IP_COMBINED_IDS)) {
            FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
            if (flowVersion == FlowVersion.IPFIX) {
                return flexDataRecord.hasInfoElementIds(this.ipsAndPortsInfoElementIdsForRequired)
                        && flexDataRecord.hasAnyInfoElementIds(DSCP_IPFIX_REQUIRED_ID_LIST);
            } else {
                return flexDataRecord.hasInfoElementIds(this.ipsAndPortsInfoElementIdsForRequiredV9)
                        && flexDataRecord.hasAnyInfoElementIds(DSCP_V9_REQUIRED_ID_LIST);
            }
        } else {
            return false;
        }
    }

    /**
     * Returns no ids; the required fields are checked by version in isSupported instead.
     */
    @Override
    public Set<InfoElementId> getRequiredIds() {
        return CollectionUtils.emptyImmutableSet();
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // One builder per extractor, shared by every record that extractor processes, so each
        // early exit must clear it.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(keyTemplate, keyTemplateMap, true);
        final Extractor<DataRecord, IpAddress> srcIpExtractor = DataRecordExtractors.SOURCE_IP_ADDRESS;
        final Extractor<DataRecord, IpAddress> dstIpExtractor = DataRecordExtractors.DEST_IP_ADDRESS;
        // Returns the built key, or null when DSCP is missing or a field cannot be read or
        // written.
        return dataRecord -> {
            try {
                // The IPs come from the wrapped data record through the shared source and
                // destination address extractors rather than through the version pairs.
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_SRC_IP_ADDRESS.getId(),
                                                srcIpExtractor.extract(dataRecord.getDataRecord()).getByteBuffer());
                dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_DST_IP_ADDRESS.getId(),
                                                dstIpExtractor.extract(dataRecord.getDataRecord()).getByteBuffer());
                for (ImmutablePair<InfoElement<?>, InfoElement<?>> keyTemplateInfoElementIpfixV9Pair : keyTemplateInfoElementsIpfixV9Pair) {
                    // Reads with the element that matches the record's version but always stores
                    // under the IPFIX id, so IPFIX and v9 records produce the same key layout. For
                    // example, a v9 record's protocol is read with the v9 element and written as
                    // the IPFIX PROTOCOL field.
                    InfoElement<?> versionedInfoElement = dataRecord.getTemplate().getFlowVersion() == FlowVersion.IPFIX ?
                            keyTemplateInfoElementIpfixV9Pair.getFirst() : keyTemplateInfoElementIpfixV9Pair.getSecond();
                    dataRecordBuilder.addFieldValue(keyTemplateInfoElementIpfixV9Pair.getFirst().getId(),
                                                    dataRecord.readFieldValue(versionedInfoElement));
                }
                // A record without a derivable DSCP yields no key; by this point the builder
                // already holds the IPs, protocol and ports, so it is cleared first.
                Byte dscp = NetFlowEntryBusinessLogic.getDscp(dataRecord);
                if (dscp == null) {
                    dataRecordBuilder.clear();
                    return null;
                }
                dataRecordBuilder.addFieldValue(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(), new UnsignedByte(dscp.byteValue()));

                // Until setServices runs, this is the unknown-application extractor, so the name
                // field is still filled.
                String appName = combinedApplicationExtractor.extract(dataRecord).getName();
                dataRecordBuilder.addFieldValue(SnmpInfoElements.APPLICATION_NAME.getId(), appName);
                return dataRecordBuilder.build();
            } catch (InvalidDataException | NoSuchFieldException e) {
                // Logs the failure and clears the builder so the next record starts empty; this
                // record yields no key.
                LOGGER.error("", e);
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

}
