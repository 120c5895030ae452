/*
 * Turns records keyed by an existing key template into key records for a transfer template. For
 * each existing field, the extractor reads the element that matches the record's flow version and
 * writes it under the IPFIX id; an id that is the first of the swap pair is written as the second
 * instead. Exporter id, interface index, output SNMP and direction get special handling. When the
 * application name is needed, the key template is an IPFIX copy with APPLICATION_NAME added first.
 * That field is filled by an extractor that stays UNKNOWN_APPLICATION until setServices installs
 * the combined resolver, so setServices must run before keys are extracted.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DerivedApplication;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.server.core.tech.flow.extractor.FlexDataRecordApplicationExtractors;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds keys for the transfer key template from the fields of the existing key template, replacing one field id
 * with another as given by the swap pair, and optionally prepending the application name.
 */
public class FlexKeyMakerTransferImpl implements FlexKeyMaker {

  private static final Logger LOGGER = LogManager.getLogger();
  /**
   * The NetFlow v9 counterpart of DIRECTION, used to test for and read the direction on records
   * that are not IPFIX.
   */
  private static final InfoElement<UnsignedByte> DIRECTION_V9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.DIRECTION);

  /**
   * Either transferToKeyTemplate itself or, when the application name is needed, a copy with
   * APPLICATION_NAME added before its fields.
   */
  protected final Template keyTemplate;
  private final ImmutableMap<InfoElementId, InfoElement<?>> keyTemplateMap;

  protected final Template transferToKeyTemplate;
  protected final Template existingKeyTemplate;
  /**
   * These are the existing template's ids without EXPORTER_ID, and without DIRECTION unless the
   * swap pair names it.
   */
  private final ImmutableSet<InfoElementId> existingKeyTemplateInfoElementIds;
  private final ImmutableMap<InfoElementId, InfoElement<?>> transferToKeyTemplateInfoElementMap;
  private final ImmutableMap<InfoElementId, InfoElement<?>> existingKeyTemplateInfoElementMap;
  /**
   * The first id is the one in the existing template; the second is the id its value is written
   * under.
   */
  protected final ImmutablePair<InfoElementId, InfoElementId> swapExistingToTransfer;
  /**
   * The constructor does not set this, so it is false unless changed later; while false, the
   * exporter id comes from dataRecord.getExporterId() instead of a field.
   */
  protected boolean readExporterIdFromField;
  protected final boolean needsToAddApplicationName;

  /**
   * This starts as UNKNOWN_APPLICATION and is replaced only by setServices, and only when the
   * application name is needed.
   */
  private transient Extractor<FlexDataRecord, DerivedApplication> combinedApplicationExtractor;


  public FlexKeyMakerTransferImpl(Template existingKeyTemplate,
                                  Template transferToKeyTemplate,
                                  Pair<InfoElementId, InfoElementId> swapExistingToTransfer,
                                  boolean needsToAddApplicationName) {

    ValidationUtils.checkAllNull(existingKeyTemplate, transferToKeyTemplate, swapExistingToTransfer);

    this.needsToAddApplicationName = needsToAddApplicationName;

    this.transferToKeyTemplate = transferToKeyTemplate;
    Map<InfoElementId, InfoElement<?>> transferToKeyTemplateInfoElementMap = new HashMap<>();
    for (InfoElementId keyInfoElementId : this.transferToKeyTemplate.getInfoElementIds()) {
      transferToKeyTemplateInfoElementMap.put(keyInfoElementId, SnmpInfoElements.getInfoElementMap().get(keyInfoElementId));
    }
    this.transferToKeyTemplateInfoElementMap = CollectionUtils.toImmutableMap(transferToKeyTemplateInfoElementMap);

    this.existingKeyTemplate = existingKeyTemplate;
    Map<InfoElementId,InfoElement<?>> existingKeyTemplateInfoElementMap = new HashMap<>();
    // The removals below act on this copy, not on the set the template returned.
    Set<InfoElementId> existingKeyTemplateInfoElementIds = new HashSet<>(existingKeyTemplate.getInfoElementIds());
    for (InfoElementId keyInfoElementId : existingKeyTemplateInfoElementIds) {
      existingKeyTemplateInfoElementMap.put(keyInfoElementId,SnmpInfoElements.getInfoElementMap().get(keyInfoElementId));
    }
    this.existingKeyTemplateInfoElementMap = CollectionUtils.toImmutableMap(existingKeyTemplateInfoElementMap);

    //EXPORTER_ID is never a required id, DIRECTION only if it is part of the swap
    existingKeyTemplateInfoElementIds.remove(SnmpInfoElements.EXPORTER_ID.getId());
    // For example, a swap of (DIRECTION, X) keeps DIRECTION in the required ids, while a swap of
    // two other ids removes it.
    if(!swapExistingToTransfer.getFirst().equals(SnmpInfoElements.DIRECTION.getId())
        && !swapExistingToTransfer.getSecond().equals(SnmpInfoElements.DIRECTION.getId())) {
      existingKeyTemplateInfoElementIds.remove(SnmpInfoElements.DIRECTION.getId());
    }
    this.swapExistingToTransfer = ImmutablePair.makePair(
        swapExistingToTransfer.getFirst(),
        swapExistingToTransfer.getSecond());
    this.existingKeyTemplateInfoElementIds = CollectionUtils.toImmutableSet(existingKeyTemplateInfoElementIds);

    combinedApplicationExtractor = FlexDataRecordApplicationExtractors.UNKNOWN_APPLICATION;

    if (needsToAddApplicationName) {
      // APPLICATION_NAME is added first with its maximum length, then each transfer field with its
      // own length, in the transfer template's order.
      Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, 1).addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME);
      for (InfoElementId infoElementId : transferToKeyTemplate.getInfoElementIds()) {
        builder.addField(infoElementId, transferToKeyTemplate.getFieldLength(infoElementId));
      }
      this.keyTemplate = builder.build();
    } else {
      this.keyTemplate = transferToKeyTemplate;
    }
    // Derived from whichever key template was chosen above, so it covers APPLICATION_NAME when
    // that field was added.
    this.keyTemplateMap = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(keyTemplate));
  }

  public void setServices(CustomApplicationResolver customApplicationResolver,
                          ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
                          NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
                          PortAssignmentsManager portAssignmentsManager,
                          Map<ByteBuffer, String> combinedNbarIdIntToNameMap) {
    // The Viptela resolver is not among the checked arguments. When no application name is needed,
    // the services are checked but not used.
    ValidationUtils.checkAllNull(customApplicationResolver, dynamicCustomApplicationResolver, portAssignmentsManager, combinedNbarIdIntToNameMap);
    if (needsToAddApplicationName) {
      combinedApplicationExtractor = FlexDataRecordApplicationExtractors.extractCombinedApplication(
          customApplicationResolver,
          viptelaDpiApplicationResolver,
          dynamicCustomApplicationResolver,
          portAssignmentsManager,
          combinedNbarIdIntToNameMap,
          null
      );
    }
  }

  /**
   * A new instance starts with UNKNOWN_APPLICATION, so setServices must be called on the returned
   * maker before it resolves names.
   */
  public FlexKeyMakerTransferImpl withApplicationName() {
    if (needsToAddApplicationName) {
      return this;
    } else {
      return new FlexKeyMakerTransferImpl(existingKeyTemplate, transferToKeyTemplate, swapExistingToTransfer, true);
    }
  }

  @Override
  public FlexKeyMakerTransferImpl makeNew() {
    // Only the constructor inputs are carried over; the copy needs setServices again, and
    // readExporterIdFromField starts false.
    FlexKeyMakerTransferImpl clone =
        new FlexKeyMakerTransferImpl(existingKeyTemplate, transferToKeyTemplate, swapExistingToTransfer, needsToAddApplicationName);
    return clone;
  }

  @Override
  public Template getKeyTemplate() {
    return keyTemplate;
  }

  @Override
  public KeyExtractor getKeyExtractor() {
    // One builder per extractor, reused for each record and cleared on failure.
    final DataRecordBuilder dataRecordBuilder = needsToAddApplicationName ?
            new DataRecordBuilder(keyTemplate, keyTemplateMap) :
            new DataRecordBuilder(transferToKeyTemplate, transferToKeyTemplateInfoElementMap);

    return dataRecord -> {
      final FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
      try {
        if (needsToAddApplicationName) {
          // The name is added before the template loop, matching APPLICATION_NAME's first position
          // in the key template.
          String appName = combinedApplicationExtractor.extract(dataRecord).getName();
          dataRecordBuilder.addFieldValue(SnmpInfoElements.APPLICATION_NAME.getId(), appName);
        }
        // Iterates all existing ids, including EXPORTER_ID and DIRECTION even when they are not
        // required, which is why those two have fallbacks below.
        for (InfoElementId existingKeyInfoElementId : existingKeyTemplate.getInfoElementIds()) {
          final InfoElement<?> ipfixInfoElement = existingKeyTemplateInfoElementMap.get(existingKeyInfoElementId);
          final InfoElement<?> versionedInfoElement = SnmpInfoElements.getInfoElement(flowVersion, ipfixInfoElement);
          InfoElementId transferedIpfixInfoElementId = ipfixInfoElement.getId();

          // For example, with swap (A, B) the value is still read through A's element but stored
          // under B; every other id keeps its own id.
          if (swapExistingToTransfer.getFirst().equals(transferedIpfixInfoElementId)) {
            transferedIpfixInfoElementId = swapExistingToTransfer.getSecond();
          }

          // The branches test the id after the swap, so a swapped-in EXPORTER_ID, INTERFACE_INDEX,
          // OUTPUT_SNMP or DIRECTION takes its special branch.
          if (SnmpInfoElements.EXPORTER_ID.getId().equals(transferedIpfixInfoElementId)) {
            // Unless readExporterIdFromField is set, the exporter id is taken from the record rather than from its field
            dataRecordBuilder.addFieldValue(SnmpInfoElements.EXPORTER_ID.getId(), readExporterIdFromField ? dataRecord.readFieldValue(versionedInfoElement) : dataRecord.getExporterId().getData());

          } else if (SnmpInfoElements.INTERFACE_INDEX.getId().equals(transferedIpfixInfoElementId)) {
            // The OrNull read stores null for a missing interface index instead of throwing.
            dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(), dataRecord.readFieldValueOrNull(versionedInfoElement));

          } else if (SnmpInfoElements.OUTPUT_SNMP.getId().equals(transferedIpfixInfoElementId)) {
            dataRecordBuilder.addFieldValue(SnmpInfoElements.OUTPUT_SNMP.getId(), dataRecord.readFieldValueOrNull(versionedInfoElement));

          } else if (SnmpInfoElements.DIRECTION.getId().equals(transferedIpfixInfoElementId)) {
            // This branch reads the record's own direction field, not versionedInfoElement, so
            // when DIRECTION is the swap target the swapped source field is not what gets read.
            if (dataRecord.hasInfoElementId((flowVersion == FlowVersion.IPFIX) ? SnmpInfoElements.DIRECTION.getId() : DIRECTION_V9.getId())) {
              dataRecordBuilder.addFieldValue(SnmpInfoElements.DIRECTION.getId(), dataRecord.readFieldValue((flowVersion == FlowVersion.IPFIX) ? SnmpInfoElements.DIRECTION : DIRECTION_V9));
            } else {
              // unfilled field is filled with -1, not zero
              dataRecordBuilder.addFieldValue(SnmpInfoElements.DIRECTION.getId(), new UnsignedByte((byte)-1));
            }

          } else {
            // A plain read: a missing field throws NoSuchFieldException, which ends this record's
            // key below.
            dataRecordBuilder.addFieldValue(transferedIpfixInfoElementId, dataRecord.readFieldValue(versionedInfoElement));
          }
        }
        return dataRecordBuilder.build();
      } catch (final InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
        LOGGER.error("unable to build dataRecord", e);
        // Clearing drops fields already added, such as the application name, so they are not built
        // into the next record's key; the caller gets null.
        dataRecordBuilder.clear();
        return null;
      }
    };
  }

  @Override
  public boolean isSupported(FlexDataRecord flexDataRecord) {
    // Every record is accepted.
    return true;
  }

  @Override
  public Set<InfoElementId> getRequiredIds() {
    // The set filtered in the constructor; it does not include APPLICATION_NAME.
    return existingKeyTemplateInfoElementIds;
  }
}
