/*
 * Builds aggregation keys from the exporter ID, an interface index and a direction byte, for one
 * direction chosen at construction. getKeyExtractor returns a lambda that reads the record's flow
 * direction and picks the input or output interface index. It can drop records whose interface a
 * per-exporter validator rejects, then writes the three values into a builder laid out by
 * KEY_TEMPLATE. setFastInterfaceFilterValidatorMap replaces the validator map as a whole, and
 * every extractor reads it on each record, so a new map also applies to extractors already handed
 * out.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.network;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.filter.FastInterfaceFilterValidator;

import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This key maker provides a stable key according to the exporter ID, the interface index and the direction.
 * The interface index is the input or output interface index depending on the direction (INGRESS / EGRESS).
 */
@Immutable
public final class FlexExporterInterfaceDirectionKeyMaker implements FlexKeyMaker {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Key layout shared by all instances and returned by getKeyTemplate, so consumers read keys with
   * the same fields the extractor fills.
   */
  private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
      .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
      .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_INTERFACE_COMBINED)
      .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
      .build();

  /**
   * Info element lookup for the template's fields, handed to each DataRecordBuilder this class
   * creates.
   */
  private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPATE_MAP =
      CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

  /**
   * Volatile so a map set on one thread is seen by extractors running on others; the empty default
   * means no interface filtering.
   */
  private volatile ImmutableMap<ExporterId, FastInterfaceFilterValidator> fastInterfaceFilterValidatorMap =
      CollectionUtils.emptyImmutableMap();

  /**
   * True keys ingress flows by input interface; false keys egress flows by output interface.
   */
  private final boolean ingress;

  public FlexExporterInterfaceDirectionKeyMaker(boolean ingress) {
    this.ingress = ingress;
  }

  @Override
  public FlexExporterInterfaceDirectionKeyMaker makeNew() {
    // Returns the same instance, because the only mutable state is the validator map and each
    // getKeyExtractor call creates its own builder.
    return this;
  }

  @Override
  public boolean isSupported(FlexDataRecord flexDataRecord) {
    return true;
  }

  @Override
  public Set<InfoElementId> getRequiredIds() {

    // Nothing is declared as required; a record without the chosen interface index is instead
    // dropped by the extractor returning null.
    return CollectionUtils.emptyImmutableSet();
  }

  public void setFastInterfaceFilterValidatorMap(Map<ExporterId, FastInterfaceFilterValidator> fastInterfaceFilterValidatorMap) {
    ValidationUtils.checkNull(fastInterfaceFilterValidatorMap);
    this.fastInterfaceFilterValidatorMap = CollectionUtils.toImmutableMap(fastInterfaceFilterValidatorMap);
  }

  @Override
  public KeyExtractor getKeyExtractor() {
    // One builder per extractor, reused for every record that extractor handles.
    final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPATE_MAP, true);

    return dataRecord -> {
      final NFDataDirection direction = DataRecordExtractors.FLOW_DIRECTION.extract(dataRecord.getDataRecord());

      UnsignedInteger ifIndex = null;
      UnsignedByte directionValue = null;

      // A record with no direction or UNKNOWN direction passes both branches' tests, so it is
      // keyed by input interface on an ingress maker and by output interface on an egress maker. A
      // record marked EGRESS given to an ingress maker matches neither branch, leaves ifIndex null
      // and gets no key.
      if (ingress && (direction == null || direction.equals(NFDataDirection.UNKNOWN) || direction.equals(NFDataDirection.INGRESS))) {
        ifIndex = DataRecordExtractors.IN_INTERFACE_INDEX.extract(dataRecord.getDataRecord());
        directionValue = NFResources.INGRESS_UNSIGNED_BYTE;

      } else if (!ingress && (direction == null || direction.equals(NFDataDirection.UNKNOWN) || direction.equals(NFDataDirection.EGRESS))) {
        ifIndex = DataRecordExtractors.OUT_INTERFACE_INDEX.extract(dataRecord.getDataRecord());
        directionValue = NFResources.EGRESS_UNSIGNED_BYTE;
      }

      // Null means no key, either because the direction did not fit or because the interface index
      // was absent.
      if (ifIndex == null) {
        return null;
      }

      final ExporterId exporterId = DataRecordExtractors.EXPORTER_ID_FROM_ANY.extract(dataRecord.getDataRecord());

      // An empty map skips the lookup; an exporter with no validator entry is not filtered at all.
      if (!fastInterfaceFilterValidatorMap.isEmpty()) {
        FastInterfaceFilterValidator fastInterfaceFilterValidator = fastInterfaceFilterValidatorMap.get(exporterId);
        // For example, if the exporter's validator rejects interface 7, a record on interface 7
        // gets no key and is left out of the aggregation.
        if (fastInterfaceFilterValidator != null && !fastInterfaceFilterValidator.acceptInterfaceIndex(ifIndex.getUnsignedValue())) {
          return null;
        }
      }

      try {
        dataRecordBuilder.addFieldValue(SnmpInfoElements.EXPORTER_ID.getId(), exporterId.getData());
        dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_INTERFACE_COMBINED.getId(), ifIndex);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.DIRECTION.getId(), directionValue);
        return dataRecordBuilder.build();
      } catch (InvalidDataException e) {
        LOGGER.error("unable to build dataRecord", e);
        // Clears the partly filled builder so its values do not carry into the next record.
        dataRecordBuilder.clear();
        return null;
      }
    };
  }

  @Override
  public Template getKeyTemplate() {
    return KEY_TEMPLATE;
  }

}
