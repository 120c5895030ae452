/*
 * Builds aggregation keys that group flex flow records by exporter site, service provider,
 * direction and DSCP value. The constructor fixes the direction from the ingress flag, and
 * setServices builds the three extractors. The function from getKeyExtractor applies them to each
 * record and writes the results into a data record shaped by the key template. A record yields no
 * key when either its DSCP value or its service provider comes back null. setServices must run
 * first because the extractors are null until then.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMapLookup;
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
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerUtils;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.FieldValueOverrideConfig;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexSiteServiceProviderWanDscpKeyMaker
    implements FlexKeyMaker {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * The key has four fields in this order, each at its maximum length, and the last one holds the
   * DSCP value as an unsigned byte.
   */
  private final static Template KEY_TEMPLATE =
      (new Template.Builder(FlowVersion.IPFIX, 1))
          .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_EXPORTER_SITE)
          .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER)
          .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
          .addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
          .build();

  private final static ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP =
      CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

  /**
   * These are the IPFIX ids that isSupported demands of IPFIX records; getRequiredIds returns this
   * set whatever the flow version.
   */
  private final static ImmutableSet<InfoElementId> REQ_ID = CollectionUtils.toImmutableSet(
      SnmpInfoElements.OUTPUT_SNMP.getId(),
      SnmpInfoElements.INTERFACE_INDEX.getId()
  );

  /**
   * These are the V9 ids of the same two fields, used for every record whose flow version is not
   * IPFIX.
   */
  private final static ImmutableSet<InfoElementId> REQ_ID_V9 = CollectionUtils.toImmutableSet(
      SnmpInfoElementsV9.OUTPUT_SNMP.getId(),
      SnmpInfoElementsV9.INTERFACE_INDEX.getId()
  );

  /**
   * These are transient and stay null until setServices assigns them.
   */
  private transient Extractor<DataRecord, String> serviceProviderExtractor;
  private transient Extractor<DataRecord, String> exporterSiteExtractor;
  private transient Extractor<DataRecord, UnsignedByte> dscpExtractor;

  /**
   * The constructor picks the ingress or egress byte from the flag, and every key carries it in
   * its direction field.
   */
  private final UnsignedByte directionByte;
  private final boolean ingress;

  public FlexSiteServiceProviderWanDscpKeyMaker(final boolean ingress) {
    this.ingress = ingress;
    if (ingress) {
      this.directionByte = NFResources.INGRESS_UNSIGNED_BYTE;
    } else {
      this.directionByte = NFResources.EGRESS_UNSIGNED_BYTE;
    }
  }

  /**
   * The copy keeps only the direction, and its extractors stay null until setServices is called on
   * it.
   */
  @Override
  public FlexSiteServiceProviderWanDscpKeyMaker makeNew() {
    return new FlexSiteServiceProviderWanDscpKeyMaker(this.ingress);
  }

  /**
   * The DSCP and exporter site extractors are wrapped by appendOverrider with valueOverrideConfig
   * under their own template fields, while the service provider extractor is used without
   * wrapping.
   */
  public void setServices(
      final WanService wanService,
      final DeviceToInterfaceInfoMap deviceToInterfaceInfoMap,
      final UserDefinedEntityProperties userDefinedEntityProperties,
      final FieldValueOverrideConfig valueOverrideConfig) {
    ValidationUtils.checkAllNull(
        wanService,
        deviceToInterfaceInfoMap,
        userDefinedEntityProperties);

    InterfaceInfoMapLookup interfaceInfoMapLookup = new InterfaceInfoMapLookup(deviceToInterfaceInfoMap);
    if (this.ingress) {
      this.serviceProviderExtractor = DataRecordExtractors.extractInServiceProvider(interfaceInfoMapLookup, userDefinedEntityProperties);
    } else {
      this.serviceProviderExtractor = DataRecordExtractors.extractOutServiceProvider(interfaceInfoMapLookup, userDefinedEntityProperties);
    }

    this.exporterSiteExtractor = DataRecordExtractors.extractExporterSiteName(wanService);
    this.dscpExtractor = FlexKeyMakerUtils.appendOverrider(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS,
        DataRecordExtractors.DSCP_UNSIGNED_VALUE, valueOverrideConfig);
    // Reassigns the field, so the wrapped form replaces the plain site extractor built above.
    this.exporterSiteExtractor = FlexKeyMakerUtils.appendOverrider(SnmpInfoElements.LIVEACTION_EXPORTER_SITE, this.exporterSiteExtractor, valueOverrideConfig);
  }

  @Override
  public Template getKeyTemplate() {
    return KEY_TEMPLATE;
  }

  /**
   * Selects REQ_ID for IPFIX templates and REQ_ID_V9 for any other flow version, then asks whether
   * the record holds every id in that set.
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
    // function processes.
    final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
    return flexDataRecord -> {
      // DSCP is checked first and the service provider second; if either is null, the call returns
      // null before the builder receives any value.
      UnsignedByte dscpByte = this.dscpExtractor.extract(flexDataRecord.getDataRecord());
      if (dscpByte == null) {
        return null;
      }

      String serviceProvider = this.serviceProviderExtractor.extract(flexDataRecord.getDataRecord());
      if (serviceProvider == null) return null;

      try {
        String site = this.exporterSiteExtractor.extract(flexDataRecord.getDataRecord());
        // Values are added in template order: site, provider, direction, DSCP.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_EXPORTER_SITE.getId(), site);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER.getId(), serviceProvider);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.DIRECTION.getId(), this.directionByte);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(), dscpByte);
        return dataRecordBuilder.build();
      } catch (final InvalidDataException e) {
        LOGGER.error("Unable to build data record", e);
      }
      // This runs only after an InvalidDataException in the try block; it discards the partial
      // values so they cannot end up in the next record's key.
      dataRecordBuilder.clear();
      return null;
    };
  }

}
