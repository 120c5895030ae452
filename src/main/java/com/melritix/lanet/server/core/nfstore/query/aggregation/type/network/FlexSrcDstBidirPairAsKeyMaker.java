/*
 * Keys flow records by source and destination AS number as an unordered pair, so traffic from A to
 * B and from B to A share one key. The extractor reads both AS values with the IPFIX elements for
 * IPFIX records or the v9 elements otherwise, and writes the smaller one first. A missing field or
 * a build failure is logged and yields a null key. makeNew returns the same instance because the
 * only working state is the builder each extractor creates.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.network;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This key maker provides a sTable key according to the source_as and destination_as. The 2 field are inverted if source_as >= destination_as.
 */
public class FlexSrcDstBidirPairAsKeyMaker implements FlexKeyMaker {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * The first key field holds the lower AS and the second the higher, rather than source and
   * destination.
   */
  private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
      .addFieldWithMaxLength(SnmpInfoElements.SRC_AS)
      .addFieldWithMaxLength(SnmpInfoElements.DST_AS)
      .build();

  private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPATE_MAP =
      CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

  @Override
  public FlexSrcDstBidirPairAsKeyMaker makeNew() {
    return this;
  }

  @Override
  public Template getKeyTemplate() {
    return KEY_TEMPLATE;
  }

  @Override
  public KeyExtractor getKeyExtractor() {
    final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPATE_MAP, true);

    return dataRecord -> {
      // The version is read once per record and chooses the element set for both reads.
      final FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
      try {
        // readFieldValue throws NoSuchFieldException when the field is absent, and that is caught
        // below, so a record missing either AS gets no key.
        final UnsignedInteger sourceValue = dataRecord.readFieldValue(
            (flowVersion == FlowVersion.IPFIX)
                ? SnmpInfoElements.SRC_AS
                : SnmpInfoElementsV9.SRC_AS
        );

        final UnsignedInteger destinationValue = dataRecord.readFieldValue(
            (flowVersion == FlowVersion.IPFIX)
                ? SnmpInfoElements.DST_AS
                : SnmpInfoElementsV9.DST_AS
        );

        // Example: source 65001 and destination 100 store 100 then 65001, and the reverse flow
        // stores the same pair; equal values take the else branch, which gives the same order
        // either way.
        if (sourceValue.intValue() < destinationValue.intValue()) {
          dataRecordBuilder.addFieldValue(sourceValue);
          dataRecordBuilder.addFieldValue(destinationValue);
        } else {
          dataRecordBuilder.addFieldValue(destinationValue);
          dataRecordBuilder.addFieldValue(sourceValue);
        }

        return dataRecordBuilder.build();

      } catch (InvalidDataException | NoSuchFieldException e) {
        LOGGER.error("", e);
        // Clears the builder so a partly written pair does not carry into the next record.
        dataRecordBuilder.clear();
        return null;
      }

    };
  }

  @Override
  public boolean isSupported(FlexDataRecord flexDataRecord) {
    return true;
  }

  @Override
  public Set<InfoElementId> getRequiredIds() {
    // Both AS fields are required, matching the extractor's strict reads.
    return CollectionUtils.toImmutableSet(SnmpInfoElements.SRC_AS.getId(), SnmpInfoElements.DST_AS.getId());
  }

}
