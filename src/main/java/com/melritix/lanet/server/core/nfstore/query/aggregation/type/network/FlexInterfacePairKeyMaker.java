/*
 * Keys flow records by exporter ID plus the raw input and output interface indexes, without
 * looking at direction. The extractor reads both indexes using the IPFIX elements for IPFIX
 * records and the NetFlow v9 elements for any other version. It then writes them with the exporter
 * ID into a builder laid out by KEY_TEMPLATE. No field changes after construction, so makeNew
 * returns the same instance, while each extractor owns its builder.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.network;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Set;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This key maker provides a sTable key according to the exporter ID and pair composed of Snmp_input and Snmp_output. The field is raw data from
 * SNMP_INPUT and SNMP_OUTPUT fields without detection of direction.
 */
@Immutable
public final class FlexInterfacePairKeyMaker implements FlexKeyMaker {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * NetFlow v9 forms of the two interface elements, resolved once and used for every record whose
   * template is not IPFIX.
   */
  private static final InfoElement<UnsignedInteger> INTERFACE_INDEX_V9 =
      SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.INTERFACE_INDEX);

  private static final InfoElement<UnsignedInteger> OUTPUT_SNMP_V9 =
      SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.OUTPUT_SNMP);

  /**
   * The key is always laid out as IPFIX whatever the input version, so keys from v9 and IPFIX
   * records share one layout.
   */
  private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
      .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
      .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
      .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
      .build();

  private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPATE_MAP =
      CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

  @Override
  public FlexInterfacePairKeyMaker makeNew() {
    return this;
  }

  @Override
  public Template getKeyTemplate() {
    return KEY_TEMPLATE;
  }

  @Override
  public boolean isSupported(FlexDataRecord flexDataRecord) {
    return true;
  }

  @Override
  public Set<InfoElementId> getRequiredIds() {
    // Declares both interface fields as required, although the extractor reads them in a way that
    // tolerates absence.
    return CollectionUtils.<InfoElementId>toImmutableSet(SnmpInfoElements.INTERFACE_INDEX.getId(), SnmpInfoElements.OUTPUT_SNMP.getId());
  }

  @Override
  public KeyExtractor getKeyExtractor() {
    final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPATE_MAP, true);

    return dataRecord -> {
      try {
        dataRecordBuilder.addFieldValue(SnmpInfoElements.EXPORTER_ID.getId(), dataRecord.getExporterId().getData());
        // readFieldValueOrNull passes a missing index on as null instead of failing the read.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(), dataRecord.readFieldValueOrNull(
            (dataRecord.getTemplate().getFlowVersion() == FlowVersion.IPFIX)
                ? SnmpInfoElements.INTERFACE_INDEX
                : INTERFACE_INDEX_V9
        ));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.OUTPUT_SNMP.getId(), dataRecord.readFieldValueOrNull(
            (dataRecord.getTemplate().getFlowVersion() == FlowVersion.IPFIX)
                ? SnmpInfoElements.OUTPUT_SNMP
                : OUTPUT_SNMP_V9
        ));
        // The builder is reused, so each call yields a key built only from this record's three
        // values.
        return dataRecordBuilder.build();
      } catch (InvalidDataException e) {
        LOGGER.error("unable to build dataRecord", e);
        // Clears the partly filled builder so the next record starts from empty.
        dataRecordBuilder.clear();
        return null;
      }
    };
  }

}
