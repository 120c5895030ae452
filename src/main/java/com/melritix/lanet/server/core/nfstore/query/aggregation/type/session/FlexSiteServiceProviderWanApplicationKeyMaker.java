/*
 * Builds aggregation keys that group flex flow records by exporter site, service provider,
 * direction and application name. The constructor fixes the direction from the ingress flag.
 * setServices then builds the extractors from the supplied services. getKeyExtractor returns a
 * function that runs those extractors on each record and packs the results into a data record laid
 * out by the key template. setServices has to run before that function is applied, because the
 * extractor fields stay null until then. A record whose service provider cannot be resolved
 * produces no key.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMapLookup;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerUtils;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.FieldValueOverrideConfig;
import com.melritix.lanet.server.core.nfstore.query.filter.ApplicationProjectionFilter;
import com.melritix.lanet.server.core.tech.flow.extractor.FlexDataRecordApplicationExtractors;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexSiteServiceProviderWanApplicationKeyMaker
    implements FlexKeyMaker {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * The key has four fields in this order, each at its maximum length, and getKeyExtractor fills
   * them in the same order.
   */
  private final static Template KEY_TEMPLATE =
      (new Template.Builder(FlowVersion.IPFIX, 1))
          .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_EXPORTER_SITE)
          .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER)
          .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
          .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME)
          .build();

  /**
   * Maps each info element id to its element for the key template, and is handed to every
   * DataRecordBuilder this class creates.
   */
  private final static ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP =
      CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

  /**
   * These are the IPFIX ids an IPFIX record must carry for isSupported to accept it;
   * getRequiredIds reports this set alone, whatever the flow version.
   */
  private final static ImmutableSet<InfoElementId> REQ_ID = CollectionUtils.toImmutableSet(
      SnmpInfoElements.OUTPUT_SNMP.getId(),
      SnmpInfoElements.INTERFACE_INDEX.getId()
  );

  /**
   * These are the same two fields under their V9 ids, which isSupported uses for any flow version
   * other than IPFIX.
   */
  private final static ImmutableSet<InfoElementId> REQ_ID_V9 = CollectionUtils.toImmutableSet(
      SnmpInfoElementsV9.OUTPUT_SNMP.getId(),
      SnmpInfoElementsV9.INTERFACE_INDEX.getId()
  );

  /**
   * These fields are assigned in setServices and are null before it; being transient, they are
   * skipped by default Java serialization, so a deserialized instance needs setServices again.
   */
  private transient Extractor<FlexDataRecord, String> combinedApplicationExtractor;
  private transient Extractor<DataRecord, String> serviceProviderExtractor;
  private transient Extractor<DataRecord, String> exporterSiteExtractor;

  /**
   * The constructor sets this to the ingress byte when ingress is true and to the egress byte
   * otherwise, and every key carries it in its direction field.
   */
  private final UnsignedByte directionByte;
  private final boolean ingress;

  public FlexSiteServiceProviderWanApplicationKeyMaker(final boolean ingress) {
    this.ingress = ingress;
    if (ingress) {
      this.directionByte = NFResources.INGRESS_UNSIGNED_BYTE;
    } else {
      this.directionByte = NFResources.EGRESS_UNSIGNED_BYTE;
    }
  }

  /**
   * Returns an instance with the same direction but no extractors, so setServices must be called
   * on it before its key extractor is used.
   */
  @Override
  public FlexSiteServiceProviderWanApplicationKeyMaker makeNew() {
    return new FlexSiteServiceProviderWanApplicationKeyMaker(this.ingress);
  }

  /**
   * The application and exporter site extractors are each built first and then wrapped by
   * appendOverrider with valueOverrideConfig under their key field, while the service provider
   * extractor is used without wrapping.
   */
  public void setServices(
      final PortAssignmentsManager portAssignmentsManager,
      final CustomApplicationResolver customApplicationResolver,
      final ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
      final NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
      final Map<ByteBuffer, String> combinedNbarIdIntToNameMap,
      final ApplicationProjectionFilter applicationProjectionFilter,
      final WanService wanService,
      final DeviceToInterfaceInfoMap deviceToInterfaceInfoMap,
      final UserDefinedEntityProperties userDefinedEntityProperties,
      final FieldValueOverrideConfig valueOverrideConfig) {
    // applicationProjectionFilter and valueOverrideConfig are not among the arguments passed to
    // this check.
    ValidationUtils.checkAllNull(
        portAssignmentsManager,
        customApplicationResolver,
        viptelaDpiApplicationResolver,
        dynamicCustomApplicationResolver,
        combinedNbarIdIntToNameMap,
        wanService,
        deviceToInterfaceInfoMap,
        userDefinedEntityProperties);

    this.combinedApplicationExtractor = FlexDataRecordApplicationExtractors.extractCombinedApplicationAsName(
        customApplicationResolver,
        viptelaDpiApplicationResolver,
        dynamicCustomApplicationResolver,
        portAssignmentsManager,
        combinedNbarIdIntToNameMap,
        applicationProjectionFilter);
    // Reassigns the field so that the wrapped extractor replaces the plain one built just above.
    this.combinedApplicationExtractor = FlexKeyMakerUtils.appendOverrider(SnmpInfoElements.APPLICATION_NAME, this.combinedApplicationExtractor, valueOverrideConfig);

    this.exporterSiteExtractor = DataRecordExtractors.extractExporterSiteName(wanService);
    this.exporterSiteExtractor = FlexKeyMakerUtils.appendOverrider(SnmpInfoElements.LIVEACTION_EXPORTER_SITE, this.exporterSiteExtractor, valueOverrideConfig);

    // The ingress flag picks the in or out service provider extractor, and both read through this
    // same lookup over deviceToInterfaceInfoMap.
    InterfaceInfoMapLookup interfaceInfoMapLookup = new InterfaceInfoMapLookup(deviceToInterfaceInfoMap);
    if (this.ingress) {
      this.serviceProviderExtractor = DataRecordExtractors.extractInServiceProvider(interfaceInfoMapLookup, userDefinedEntityProperties);
    } else {
      this.serviceProviderExtractor = DataRecordExtractors.extractOutServiceProvider(interfaceInfoMapLookup, userDefinedEntityProperties);
    }
  }

  @Override
  public Template getKeyTemplate() {
    return KEY_TEMPLATE;
  }

  /**
   * The record template's flow version picks the id set: IPFIX records are checked against REQ_ID,
   * and any other version against REQ_ID_V9.
   */
  @Override
  public boolean isSupported(final FlexDataRecord flexDataRecord) {
    FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
    return flexDataRecord.hasInfoElementIds(FlowVersion.IPFIX.equals(flowVersion) ? REQ_ID : REQ_ID_V9);
  }

  @Override
  public Set<InfoElementId> getRequiredIds() {
    return REQ_ID;
  }

  @Override
  public FlexKeyMaker.KeyExtractor getKeyExtractor() {
    // One builder is created per getKeyExtractor call and is reused for every record the returned
    // function handles.
    final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
    return flexDataRecord -> {
      // The service provider is checked before the builder is touched, so a record without one
      // leaves the builder empty and yields a null key.
      String serviceProvider = this.serviceProviderExtractor.extract(flexDataRecord.getDataRecord());
      if (serviceProvider == null) return null;

      try {
        String exporterSite = this.exporterSiteExtractor.extract(flexDataRecord.getDataRecord());
        dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_EXPORTER_SITE.getId(), exporterSite);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER.getId(), serviceProvider);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.DIRECTION.getId(), this.directionByte);
        // Unlike the other extractors, this one reads the whole flex record rather than its inner
        // data record.
        String applicationName = this.combinedApplicationExtractor.extract(flexDataRecord);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.APPLICATION_NAME.getId(), applicationName);
        return dataRecordBuilder.build();
      } catch (final InvalidDataException e) {
        LOGGER.error("Unable to build data record", e);
      }
      // This is reached only after an InvalidDataException; clearing drops the values already
      // added, so the next record starts from an empty builder.
      dataRecordBuilder.clear();
      return null;
    };
  }
}
