/*
 * Builds aggregation keys for firewall denied-event records: each key holds the event code,
 * protocol, IPv4 source and destination addresses, and layer-4 source and destination ports.
 * isSupported accepts a record that carries either the full NSEL field set or the full HSL field
 * set, using IPFIX ids for IPFIX records and NetFlow v9 ids for any other version. getKeyExtractor
 * returns a function that copies those six values into one DataRecordBuilder laid out by the NSEL
 * template. That builder stays with the function across calls, and on an error it is cleared
 * before the function returns null.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.firewall;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;

import java.util.Set;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Immutable
public final class FlexDeniedEventsKeyMaker implements FlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Key layout returned by getKeyTemplate and used by every extractor's builder; the event code
     * always goes in the FW_EVENT slot, even when it was read from FW_HSL_EVENT.
     */
    private static final Template KEY_TEMPLATE_NSEL =
            new Template.Builder(FlowVersion.IPFIX, 1)
                    .addFieldWithMaxLength(SnmpInfoElements.FW_EVENT)
                    .addFieldWithMaxLength(SnmpInfoElements.PROTOCOL)
                    .addFieldWithMaxLength(SnmpInfoElements.IPV4_SRC_ADDR)
                    .addFieldWithMaxLength(SnmpInfoElements.IPV4_DST_ADDR)
                    .addFieldWithMaxLength(SnmpInfoElements.L4_SRC_PORT)
                    .addFieldWithMaxLength(SnmpInfoElements.L4_DST_PORT)
                    .build();

    /**
     * Same six fields as the NSEL template except the first, FW_HSL_EVENT; it is only used to
     * derive the HSL required-id sets and never lays out a key.
     */
    private static final Template KEY_TEMPLATE_HSL =
            new Template.Builder(FlowVersion.IPFIX, 1)
                    .addFieldWithMaxLength(SnmpInfoElements.FW_HSL_EVENT)
                    .addFieldWithMaxLength(SnmpInfoElements.PROTOCOL)
                    .addFieldWithMaxLength(SnmpInfoElements.IPV4_SRC_ADDR)
                    .addFieldWithMaxLength(SnmpInfoElements.IPV4_DST_ADDR)
                    .addFieldWithMaxLength(SnmpInfoElements.L4_SRC_PORT)
                    .addFieldWithMaxLength(SnmpInfoElements.L4_DST_PORT)
                    .build();

    /**
     * Built from the NSEL template alone, because the builder only ever writes keys in that
     * layout.
     */
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPATE_MAP =
            CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE_NSEL));

    private static final ImmutableSet<InfoElementId> INFO_ELEMENTS_IDS_FOR_REQUIRED_NSEL =
            CollectionUtils.toImmutableSet(KEY_TEMPLATE_NSEL.getInfoElementIds());

    private static final ImmutableSet<InfoElementId> INFO_ELEMENTS_IDS_FOR_REQUIRED_HSL =
            CollectionUtils.toImmutableSet(KEY_TEMPLATE_HSL.getInfoElementIds());

    /**
     * Each IPFIX id from the NSEL set mapped to its NetFlow v9 id, so isSupported can check v9
     * records without converting ids per record; the HSL set below is built the same way.
     */
    private static final ImmutableSet<InfoElementId> V9_INFO_ELEMENTS_IDS_FOR_REQUIRED_NSEL =
            INFO_ELEMENTS_IDS_FOR_REQUIRED_NSEL
                    .stream()
                    .map(id -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id))
                    .collect(ImmutableCollectors.toImmutableSet());

    private static final ImmutableSet<InfoElementId> V9_INFO_ELEMENTS_IDS_FOR_REQUIRED_HSL =
            INFO_ELEMENTS_IDS_FOR_REQUIRED_HSL
                    .stream()
                    .map(id -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id))
                    .collect(ImmutableCollectors.toImmutableSet());

    @Override
    public FlexDeniedEventsKeyMaker makeNew() {
        // Returns the same instance because all state is static; each getKeyExtractor call still
        // creates its own builder.
        return this;
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE_NSEL;
    }

    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
      final FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
      // Any version other than IPFIX is checked against the v9 id sets. For example, a v9 record
      // with all six HSL fields but no FW_EVENT fails the NSEL check and passes the HSL check.
      if (flowVersion == FlowVersion.IPFIX) {
        return flexDataRecord.hasInfoElementIds(INFO_ELEMENTS_IDS_FOR_REQUIRED_HSL)
                || flexDataRecord.hasInfoElementIds(INFO_ELEMENTS_IDS_FOR_REQUIRED_NSEL);
      }
      return flexDataRecord.hasInfoElementIds(V9_INFO_ELEMENTS_IDS_FOR_REQUIRED_HSL)
              || flexDataRecord.hasInfoElementIds(V9_INFO_ELEMENTS_IDS_FOR_REQUIRED_NSEL);
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        // Empty because isSupported already checks for the complete id sets.
        return CollectionUtils.emptyImmutableSet();
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // Created once per extractor and captured by the lambda, so every record passed to that
        // extractor is built with this one builder.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE_NSEL, KEY_TEMPATE_MAP, true);

        return dataRecord -> {
          // Chooses between the IPFIX element constants and the SnmpInfoElementsV9 ones for each
          // read below; a record of any other version uses the v9 constants.
          final FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();

            try {
                // Reads the NSEL event first; the HSL field is read only when that returns null,
                // so a record carrying both keeps the NSEL value.
                InfoElement<UnsignedByte> eventIE = flowVersion == FlowVersion.IPFIX
                        ? SnmpInfoElements.FW_EVENT
                        : SnmpInfoElementsV9.FW_EVENT;

                UnsignedByte event = dataRecord.readFieldValueOrNull(eventIE);

                if (event == null) {
                    eventIE = flowVersion == FlowVersion.IPFIX
                            ? SnmpInfoElements.FW_HSL_EVENT
                            : SnmpInfoElementsV9.FW_HSL_EVENT;
                    event = dataRecord.readFieldValueOrNull(eventIE);
                }

                // Values are added without field ids, in the same order that KEY_TEMPLATE_NSEL
                // lists its fields: event, protocol, source address, destination address, source
                // port, destination port.
                dataRecordBuilder.addFieldValue(event);

                InfoElement<UnsignedByte> protocolIE = flowVersion == FlowVersion.IPFIX
                        ? SnmpInfoElements.PROTOCOL
                        : SnmpInfoElementsV9.PROTOCOL;
                // A field missing from the record is read as null, and that null is added to the
                // builder unchanged.
                final UnsignedByte protocol = dataRecord.readFieldValueOrNull(protocolIE);
                dataRecordBuilder.addFieldValue(protocol);

                InfoElement<Ipv4Address> sourceAddressIE = flowVersion == FlowVersion.IPFIX
                        ? SnmpInfoElements.IPV4_SRC_ADDR
                        : SnmpInfoElementsV9.IPV4_SRC_ADDR;
                final Ipv4Address sourceAddress = dataRecord.readFieldValueOrNull(sourceAddressIE);
                dataRecordBuilder.addFieldValue(sourceAddress);

                InfoElement<Ipv4Address> dstAddressIE = flowVersion == FlowVersion.IPFIX
                        ? SnmpInfoElements.IPV4_DST_ADDR
                        : SnmpInfoElementsV9.IPV4_DST_ADDR;

                final Ipv4Address dstAddress = dataRecord.readFieldValueOrNull(dstAddressIE);
                dataRecordBuilder.addFieldValue(dstAddress);

                InfoElement<UnsignedShort> srcPortIE = flowVersion == FlowVersion.IPFIX
                        ? SnmpInfoElements.L4_SRC_PORT
                        : SnmpInfoElementsV9.L4_SRC_PORT;

                final UnsignedShort srcPort = dataRecord.readFieldValueOrNull(srcPortIE);
                dataRecordBuilder.addFieldValue(srcPort);

                InfoElement<UnsignedShort> dstPortIE = flowVersion == FlowVersion.IPFIX
                        ? SnmpInfoElements.L4_DST_PORT
                        : SnmpInfoElementsV9.L4_DST_PORT;

                final UnsignedShort dstPort = dataRecord.readFieldValueOrNull(dstPortIE);
                dataRecordBuilder.addFieldValue(dstPort);

                return dataRecordBuilder.build();
            }
            catch (InvalidDataException e) {
                LOGGER.error("", e);
                // Clearing drops any values added before the failure, so they cannot carry over
                // into the next record's key; the caller receives null instead of a key.
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

}
