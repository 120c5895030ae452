/*
 * Builds aggregation keys from flow records. Each key holds the exporter, input and output
 * interface, direction, the label of the display-filter rule the flow matches, and the DSCP value.
 * isSupported admits only records that carry a DSCP or TOS field and both interface ids, and the
 * extractor from getKeyExtractor turns each admitted record into a key record laid out by
 * KEY_TEMPLATE. setFilter must be called on an instance before its extractor runs, or every key
 * gets the label "Unknown". Instances made by makeNew start without a filter.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.util.ReturnObjectValueMatcher;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinitionUtils;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ResolvedColorMappingDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterReturnObjectMatcherFactory;
import com.melritix.lanet.netflow.filters.display.NFServerValueObjectWrapperFactory;
import com.melritix.lanet.netflow.filters.display.NFServerValueObjectWrapperFactoryImpl;
import com.melritix.lanet.netflow.filters.display.NFValueObject;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedColorMappingDefinitionAlternateLabelWrapper;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMakerDataRecordBuilder;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.lanet.commons.core.tech.flow.store.FlowVersion.IPFIX;
import static com.melritix.lanet.commons.core.tech.flow.store.FlowVersion.NETFLOW_V9;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.DIRECTION;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.DST_TOS;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.EXPORTER_ID;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.INTERFACE_INDEX;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.LIVEACTION_FILTER_MATCH_NAME;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.OUTPUT_SNMP;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.SRC_TOS;

public class PathResolutionFlexDscpFilterMatchKeyMaker implements PathResolutionFlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Layout of every key this class emits, with fields in this order; KEY_TEMPLATE_MAP is derived
     * from it for the builder.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(IPFIX, 1).addFieldWithMaxLength(EXPORTER_ID)
            .addFieldWithMaxLength(INTERFACE_INDEX)
            .addFieldWithMaxLength(OUTPUT_SNMP)
            .addFieldWithMaxLength(DIRECTION)
            .addFieldWithMaxLength(LIVEACTION_FILTER_MATCH_NAME)
            .addFieldWithMaxLength(DSCP_IPV6_TRAFFIC_CLASS)
            .build();
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));
    /**
     * A record needs just one of these ids to pass the first check in isSupported; the ordered set
     * keeps this declaration order.
     */
    private static final ImmutableSet<InfoElementId> DSCP_ID = CollectionUtils.toOrderedImmutableSet(DST_TOS.getId(), DSCP_IPV6_TRAFFIC_CLASS.getId(), SRC_TOS.getId());
    /**
     * The same ids translated to their NetFlow v9 ids; isSupported uses these for every record
     * whose template is not IPFIX, not only for v9.
     */
    private static final ImmutableSet<InfoElementId> DSCP_ID_V9 = DSCP_ID.stream().map(id -> SnmpInfoElements.getInfoElementId(NETFLOW_V9, id)).collect(ImmutableCollectors.toOrderedImmutableSet());
    /**
     * Unlike DSCP_ID, both of these ids must be present for a record to be supported.
     */
    private static final ImmutableSet<InfoElementId> REQ_ID = CollectionUtils.toImmutableSet(INTERFACE_INDEX.getId(), OUTPUT_SNMP.getId());
    private static final ImmutableSet<InfoElementId> REQ_ID_V9 = REQ_ID.stream().map(id -> SnmpInfoElements.getInfoElementId(NETFLOW_V9, id)).collect(ImmutableCollectors.toImmutableSet());

    /**
     * Set by setFilter, or created lazily in the extractor with a null country lookup when
     * setFilter was never called; transient, so it is left out of Java serialization.
     */
    private transient NFServerValueObjectWrapperFactory wrapperFactory;

    /**
     * Stays null until setFilter runs; while null, the extractor skips matching and labels every
     * key "Unknown".
     */
    private ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> matcher;

    public PathResolutionFlexDscpFilterMatchKeyMaker() {
    }

    @Override
    public PathResolutionFlexDscpFilterMatchKeyMaker makeNew() {
        return new PathResolutionFlexDscpFilterMatchKeyMaker();
    }

    /**
     * Replaces both fields; extractors already handed out read the fields on each call, so they
     * pick up the new filter too.
     */
    public void setFilter(final ResolvedNFDisplayFilter displayFilter, final CountryLookup countryLookup) {
        NFDisplayFilterReturnObjectMatcherFactory nfDisplayFilterReturnObjectMatcherFactory = new NFDisplayFilterReturnObjectMatcherFactory();
        this.matcher = nfDisplayFilterReturnObjectMatcherFactory.getNetflowDisplayFilterMatcher(displayFilter,
                ColorMappingDefinitionUtils.getResolvedDefaultRemainingSetting(),
                ColorMappingDefinitionUtils.getResolvedDefaultRemainingSetting(), false);
        this.wrapperFactory = new NFServerValueObjectWrapperFactoryImpl(countryLookup);
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public boolean isSupported(final FlexDataRecord flexDataRecord) {
        FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
        // IPFIX records are checked against the IPFIX ids and any other flow version against the
        // v9 ids; the DSCP check runs first and short-circuits to false.
        if (flexDataRecord.hasAnyInfoElementIds(IPFIX.equals(flowVersion) ? DSCP_ID : DSCP_ID_V9)) {
            return flexDataRecord.hasInfoElementIds(IPFIX.equals(flowVersion) ? REQ_ID : REQ_ID_V9);
        }
        return false;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        return REQ_ID;
    }

    @Override
    public FlexKeyMaker.KeyExtractor getKeyExtractor() {
        // One builder per extractor, captured by the lambda and reused for every record that
        // extractor handles.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
        return (dataRecord) -> {
            try {
                PathResolutionFlexKeyMakerDataRecordBuilder.addToPathResolutionAggregation(dataRecordBuilder, dataRecord);

                if (this.wrapperFactory == null) {
                    this.wrapperFactory = new NFServerValueObjectWrapperFactoryImpl(null);
                }
                // Kept when there is no matcher or the matcher returns null for this flow.
                String filterMatchLabel = "Unknown";

                if (this.matcher != null) {
                    ResolvedColorMappingDefinition matchValue = this.matcher.matches(
                            wrapperFactory.getFlowValueObjectWrapper(dataRecord));
                    if (matchValue != null) {
                        ResolvedColorMappingDefinitionAlternateLabelWrapper wrappedMatched = new ResolvedColorMappingDefinitionAlternateLabelWrapper(matchValue);
                        filterMatchLabel = wrappedMatched.getLabel();
                    }
                }
                dataRecordBuilder.addFieldValue(LIVEACTION_FILTER_MATCH_NAME.getId(), filterMatchLabel);

                // DSCP is the upper six bits of the TOS byte.
                byte tosByte = NetFlowEntryBusinessLogic.getTos(dataRecord);
                // Masking stops sign extension: TOS 0xB8 is byte -72, and -72 >> 2 would be -18
                // (0xEE as a byte), while 184 >> 2 gives DSCP 46.
                int tosInt = tosByte & 0xFF;
                byte dscp = (byte) (tosInt >> 2);
                dataRecordBuilder.addFieldValue(DSCP_IPV6_TRAFFIC_CLASS.getId(), new UnsignedByte(dscp));

                return dataRecordBuilder.build();
            } catch (InvalidDataException e) {
                LOGGER.error("unable to build dataRecord", e);
                // Clearing drops any fields already added so they cannot leak into the next
                // record's key; the null return means no key for this record.
                dataRecordBuilder.clear();

                return null;
            }
        };
    }

}
