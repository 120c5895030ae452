/*
 * Builds one-field key records from flow records, for a key template that has exactly one info
 * element. The constructor looks that element up in the SnmpInfoElements map and stores it with
 * its NetFlow v9 counterpart. Each extractor reads whichever of the two matches the record's flow
 * version and always writes the value under the IPFIX element's id. Each getKeyExtractor call
 * makes its own DataRecordBuilder, and the returned lambda reuses it for every record it handles.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * When building a single key, the keytemplate is not re-assembled, but the same keytemplate instance is used.
 */
public final class FlexKeyMakerSingleImpl implements FlexKeyMaker {

  private static final Logger LOGGER = LogManager.getLogger();

  private final Template keyTemplate;
  private final ImmutableMap<InfoElementId, InfoElement<?>> infoElementMap;
  private final ImmutableSet<InfoElementId> infoElemendIdsForRequired;
  /**
   * First is the IPFIX element from the SnmpInfoElements map and second is its NETFLOW_V9
   * counterpart; the flow version of each record picks which one is read.
   */
  private final ImmutablePair<InfoElement<?>, InfoElement<?>> keyTemplateInfoElementIpfixV9Pair;

  public FlexKeyMakerSingleImpl(final Template keyTemplate) {
    ValidationUtils.checkNull(keyTemplate);
    // A template with zero key ids or with two or more is rejected here, so the iterator below
    // always yields exactly one id.
    if (keyTemplate.getInfoElementIds().size() != 1) {
      throw new IllegalArgumentException("only one key info element is allowed");
    }

    this.keyTemplate = keyTemplate;
    final InfoElementId keyInfoElementId = keyTemplate.getInfoElementIds().iterator().next();
    // The id must be present in the SnmpInfoElements map, because the lines below dereference the
    // element it returns.
    final InfoElement<?> keyInfoElement = SnmpInfoElements.getInfoElementMap().get(keyInfoElementId);

    final Set<InfoElementId> infoElemendIdsForRequired = new HashSet<>();
    infoElemendIdsForRequired.add(keyInfoElement.getId());
    this.infoElemendIdsForRequired = CollectionUtils.toImmutableSet(infoElemendIdsForRequired);

    final Map<InfoElementId, InfoElement<?>> infoElementMap = new HashMap<>();
    infoElementMap.put(keyInfoElement.getId(), keyInfoElement);
    this.infoElementMap = CollectionUtils.toImmutableMap(infoElementMap);

    this.keyTemplateInfoElementIpfixV9Pair = new ImmutablePair<>(keyInfoElement,
            SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, keyInfoElement));
  }

  @Override
  public FlexKeyMakerSingleImpl makeNew() {
    // Recomputes the required set, element map and version pair from the same template instance.
    return new FlexKeyMakerSingleImpl(keyTemplate);
  }

  @Override
  public Template getKeyTemplate() {
    return keyTemplate;
  }

  @Override
  public KeyExtractor getKeyExtractor() {
    // The builder is shared by every call of the returned lambda, so each record's field is added
    // to and built from this one instance.
    final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(keyTemplate, infoElementMap, true);

    return dataRecord -> {
      try {
        // Any version other than IPFIX reads the v9 element. For example, an IPFIX record reads
        // getFirst(), a NETFLOW_V9 record reads getSecond(), and both store the value under
        // getFirst().getId().
        final InfoElement<?> versionedInfoElement = (dataRecord.getTemplate().getFlowVersion() == FlowVersion.IPFIX)
            ? keyTemplateInfoElementIpfixV9Pair.getFirst()
            : keyTemplateInfoElementIpfixV9Pair.getSecond();
        dataRecordBuilder.addFieldValue(keyTemplateInfoElementIpfixV9Pair.getFirst().getId(),
            dataRecord.readFieldValue(versionedInfoElement));
        return dataRecordBuilder.build();
      } catch (final InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
        LOGGER.error("unable to build dataRecord", e);
        // Clearing drops a field that may already have been added, so it cannot leak into the next
        // record's key; callers receive null for this record.
        dataRecordBuilder.clear();
        return null;
      }
    };
  }

  @Override
  public boolean isSupported(FlexDataRecord flexDataRecord) {
    // Every record is accepted; there are no version or field checks.
    return true;
  }

  @Override
  public Set<InfoElementId> getRequiredIds() {
    // Holds only the single key element's id.
    return infoElemendIdsForRequired;
  }
}
