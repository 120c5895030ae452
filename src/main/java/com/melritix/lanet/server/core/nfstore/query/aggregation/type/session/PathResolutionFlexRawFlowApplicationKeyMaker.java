/*
 * Builds aggregation keys that group raw flex flow records by exporter, interface pair, direction,
 * protocol, source and destination site, IPv4 addresses, ports and application name. setServices
 * must run first to install the combined application extractor and the site services; until then
 * every record gets the unknown application. getKeyExtractor returns a function that reads each
 * record and fills the fixed key template through one builder reused for every call, returning the
 * built key or null on invalid data. When AVC server/client addresses are present, the key takes
 * the server as source and the client as destination. isSupported picks the required interface ids
 * by the record's flow version.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMaker;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.DerivedApplication;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.extractor.GeneralExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMakerDataRecordBuilder;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.FlexSiteAddressPairKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.filter.ApplicationProjectionFilter;
import com.melritix.lanet.server.core.tech.flow.extractor.FlexDataRecordApplicationExtractors;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PathResolutionFlexRawFlowApplicationKeyMaker implements PathResolutionFlexKeyMaker {
  /**
   * Fallback for a source or destination IP that cannot be read as IPv4, so the extractors below
   * never return null and the all-zero test in the AVC branch can detect records that carry no
   * plain addresses.
   */
  private static final Ipv4Address MISSING_ADDRESS = new Ipv4Address(0);

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Field order of the produced key; every key built by getKeyExtractor has exactly these twelve
   * IPFIX-numbered fields, even for NetFlow v9 input.
   */
  private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
    .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
    .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
    .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
    .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
    .addFieldWithMaxLength(SnmpInfoElements.PROTOCOL)
    .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SOURCE_SITE)
    .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DESTINATION_SITE)
    .addFieldWithMaxLength(SnmpInfoElements.IPV4_SRC_ADDR)
    .addFieldWithMaxLength(SnmpInfoElements.IPV4_DST_ADDR)
    .addFieldWithMaxLength(SnmpInfoElements.L4_SRC_PORT)
    .addFieldWithMaxLength(SnmpInfoElements.L4_DST_PORT)
    .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME)
    .build();

  /**
   * Id-to-element lookup for the key template, handed to each DataRecordBuilder so it can resolve
   * the ids passed to addFieldValue.
   */
  private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP =
    CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

  /**
   * The input and output interface ids a record must carry to be keyed, in IPFIX numbering.
   */
  private static final ImmutableSet<InfoElementId> REQ_ID = CollectionUtils.toImmutableSet(new InfoElementId[]{
    SnmpInfoElements.INTERFACE_INDEX.getId(),
    SnmpInfoElements.OUTPUT_SNMP.getId()});

  /**
   * The same two elements translated to their NetFlow v9 ids, used by isSupported for non-IPFIX
   * records.
   */
  private static final ImmutableSet<InfoElementId> REQ_ID_V9 = REQ_ID.stream()
    .map(id -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id))
    .collect(ImmutableCollectors.toImmutableSet());

  /**
   * Resolves source and destination site names; it only works after setServices has passed it the
   * entity properties and site resolver.
   */
  private final FlexSiteAddressPairKeyMaker siteAddressPairKeyMaker =
    new FlexSiteAddressPairKeyMaker(false);

  /**
   * Replaced by setServices; the initial value makes keys carry the unknown application when no
   * services were set.
   */
  @SuppressWarnings("squid:S1948")
  private transient Extractor<FlexDataRecord, DerivedApplication> combinedApplicationExtractor =
    FlexDataRecordApplicationExtractors.UNKNOWN_APPLICATION;

  /**
   * Returns a fresh instance with default extractors, so setServices has to be called on it again.
   */
  @Override
  public PathResolutionFlexRawFlowApplicationKeyMaker makeNew() {
    return new PathResolutionFlexRawFlowApplicationKeyMaker();
  }

  /**
   * Rejects a null argument for each service except applicationProjectionFilter, which goes
   * straight to the application extractor.
   */
  public void setServices(
    final PortAssignmentsManager portAssignmentsManager,
    final CustomApplicationResolver customApplicationResolver,
    final ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
    final NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
    final Map<ByteBuffer, String> combinedNbarIdIntToNameMap,
    final ApplicationProjectionFilter applicationProjectionFilter,
    final UserDefinedEntityProperties userDefinedEntityProperties,
    final SiteResolver siteResolver) {
    ValidationUtils.checkNull(portAssignmentsManager);
    ValidationUtils.checkNull(customApplicationResolver);
    ValidationUtils.checkNull(viptelaDpiApplicationResolver);
    ValidationUtils.checkNull(dynamicCustomApplicationResolver);
    ValidationUtils.checkNull(combinedNbarIdIntToNameMap);
    ValidationUtils.checkNull(userDefinedEntityProperties);
    ValidationUtils.checkNull(siteResolver);

    // The extractor combines custom, Viptela DPI, dynamic custom, port-based and NBAR-id name
    // resolution into one DerivedApplication per record.
    combinedApplicationExtractor = FlexDataRecordApplicationExtractors.extractCombinedApplication(
      customApplicationResolver,
      viptelaDpiApplicationResolver,
      dynamicCustomApplicationResolver,
      portAssignmentsManager,
      combinedNbarIdIntToNameMap,
      applicationProjectionFilter);
    // Gives the site key maker its services so the site lookups in the key extractor can resolve
    // names.
    siteAddressPairKeyMaker.setServices(userDefinedEntityProperties, siteResolver);
  }

  @Override
  public Template getKeyTemplate() {
    return KEY_TEMPLATE;
  }

  @Override
  public boolean isSupported(final FlexDataRecord flexDataRecord) {
    // IPFIX records are checked against REQ_ID, any other version against REQ_ID_V9, because the
    // two formats number the same elements differently.
    final FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
    return flexDataRecord.hasInfoElementIds(FlowVersion.IPFIX.equals(flowVersion) ? REQ_ID : REQ_ID_V9);
  }

  /**
   * Returns the IPFIX ids only, whatever version the record later turns out to be.
   */
  @Override
  public Set<InfoElementId> getRequiredIds() {
    return REQ_ID;
  }

  /**
   * Each call creates its own builder, so separate extractors do not share state, but every
   * invocation of one returned function writes into the same builder.
   */
  @Override
  public FlexKeyMaker.KeyExtractor getKeyExtractor() {
    final DataRecordBuilder dataRecordBuilder =
      new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);

    final Extractor<DataRecord, Ipv4Address> srcIpExtractor = DataRecordExtractors.SOURCE_IP_ADDRESS
      .andThen(GeneralExtractors.IP_ADDRESS_TO_IPV4_ADDRESS)
      .orElseValue(MISSING_ADDRESS);
    final Extractor<DataRecord, Ipv4Address> dstIpExtractor = DataRecordExtractors.DEST_IP_ADDRESS
      .andThen(GeneralExtractors.IP_ADDRESS_TO_IPV4_ADDRESS)
      .orElseValue(MISSING_ADDRESS);

    // Per record: choose the orientation, add interface and direction fields, then protocol,
    // sites, addresses, ports and application, and build the key.
    return dataRecord -> {
      try {
        final FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();

        // Three states drive the steps below: null means no AVC server address, true keeps the
        // exported interfaces as input/output, false swaps them.
        Boolean isRegularAvcPath = null;

        // The AVC element ids differ between IPFIX and NetFlow v9, so each read picks the element
        // by flow version.
        final Ipv4Address avcServerAddress = dataRecord.readFieldValueOrNull(
          flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.AVC_IPV4_SERVER_ADDRESS : SnmpInfoElementsV9.AVC_IPV4_SERVER_ADDRESS);

        Ipv4Address srcIpAddress = srcIpExtractor.extract(dataRecord.getDataRecord());
        Ipv4Address dstIpAddress = dstIpExtractor.extract(dataRecord.getDataRecord());

        UnsignedShort dstPortUnsigned = null;
        UnsignedShort srcPortUnsigned = null;
        if (avcServerAddress != null) {
          final Ipv4Address avcClientAddress = dataRecord.readFieldValueOrNull(
            flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.AVC_IPV4_CLIENT_ADDRESS : SnmpInfoElementsV9.AVC_IPV4_CLIENT_ADDRESS);

          if (avcServerAddress.equals(srcIpAddress)) {
            dstIpAddress = avcClientAddress;
            isRegularAvcPath = true;
          } else {
            final Ipv4Address srcIpv4Address = srcIpAddress.getIpv4Address();
            final Ipv4Address dstIpv4Address = dstIpAddress.getIpv4Address();
            if (srcIpv4Address != null && srcIpv4Address.getValue() == 0 && dstIpv4Address != null && dstIpv4Address.getValue() == 0) {
              srcIpAddress = avcServerAddress;
              dstIpAddress = avcClientAddress;
              isRegularAvcPath = true;
            } else {
              isRegularAvcPath = false;
              srcIpAddress = avcServerAddress;
              dstIpAddress = avcClientAddress;
            }
          }

          // Only the server port is read on AVC paths and it becomes the source port; the
          // destination port stays null and ends up as 0.
          @SuppressWarnings("unchecked") final InfoElement<UnsignedShort> avcServerPortIE = flowVersion == FlowVersion.IPFIX ?
            SnmpInfoElements.SERVER_TRANSPORT_PORT : SnmpInfoElementsV9.SERVER_TRANSPORT_PORT;
          srcPortUnsigned = dataRecord.readFieldValueOrNull(avcServerPortIE);
        } else {
          // Without AVC fields the ports come straight from the raw record and may be null.
          dstPortUnsigned = DataRecordExtractors.DEST_PORT.extract(dataRecord.getDataRecord());
          srcPortUnsigned = DataRecordExtractors.SOURCE_PORT.extract(dataRecord.getDataRecord());
        }

        final String sourceSite;
        final String destSite;
        if (isRegularAvcPath == null) {
          // Non-AVC records have their exporter, interface and direction fields filled by the
          // shared path-resolution helper.
          PathResolutionFlexKeyMakerDataRecordBuilder.addToPathResolutionAggregation(dataRecordBuilder, dataRecord);
        } else if (isRegularAvcPath) {
          dataRecordBuilder.addFieldValue(SnmpInfoElements.EXPORTER_ID.getId(), dataRecord.getExporterId().getData());
          dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(),
            dataRecord.readFieldValueOrNull(
              flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.INTERFACE_INDEX : SnmpInfoElementsV9.INTERFACE_INDEX));
          dataRecordBuilder.addFieldValue(SnmpInfoElements.OUTPUT_SNMP.getId(),
            dataRecord.readFieldValueOrNull(
              flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.OUTPUT_SNMP : SnmpInfoElementsV9.OUTPUT_SNMP));
          dataRecordBuilder.addFieldValue(SnmpInfoElements.DIRECTION.getId(),
            new UnsignedByte(NFDataDirection.INGRESS.getFlowDataValue()));
        } else {
          dataRecordBuilder.addFieldValue(SnmpInfoElements.EXPORTER_ID.getId(), dataRecord.getExporterId().getData());
          // Swapped on purpose: the exported output interface is stored as the input interface and
          // the exported input as the output, matching the turned-around addresses.
          dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(),
            dataRecord.readFieldValueOrNull(
              flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.OUTPUT_SNMP : SnmpInfoElementsV9.OUTPUT_SNMP));
          dataRecordBuilder.addFieldValue(SnmpInfoElements.OUTPUT_SNMP.getId(),
            dataRecord.readFieldValueOrNull(
              flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.INTERFACE_INDEX : SnmpInfoElementsV9.INTERFACE_INDEX));
          dataRecordBuilder.addFieldValue(SnmpInfoElements.DIRECTION.getId(),
            new UnsignedByte(NFDataDirection.INGRESS.getFlowDataValue()));
        }

        // A missing protocol is stored as 0 so the key always has a value for that field.
        final UnsignedByte protocolUnsignedByte =
          DataRecordExtractors.PROTOCOL_VALUE.extract(dataRecord.getDataRecord());
        if (protocolUnsignedByte != null) {
          dataRecordBuilder.addFieldValue(SnmpInfoElements.PROTOCOL.getId(), protocolUnsignedByte);
        } else {
          dataRecordBuilder.addFieldValue(SnmpInfoElements.PROTOCOL.getId(), new UnsignedByte((byte) 0));
        }

        // Only the turned-around case resolves sites from the replaced addresses; the lambdas
        // ignore the record and return the captured values.
        if (isRegularAvcPath != null && !isRegularAvcPath) {
          final IpAddress srcIpAddressFinal = srcIpAddress;
          final IpAddress dstIpAddressFinal = dstIpAddress;
          sourceSite = siteAddressPairKeyMaker.extractSourceSiteName(dataRecord, r -> srcIpAddressFinal);
          destSite = siteAddressPairKeyMaker.extractDestSiteName(dataRecord, r -> dstIpAddressFinal);
        } else {
          // In every other case the site key maker reads the addresses from the record itself.
          sourceSite =
            siteAddressPairKeyMaker.extractSourceSiteName(dataRecord);
          destSite =
            siteAddressPairKeyMaker.extractDestSiteName(dataRecord);
        }
        dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(), sourceSite);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(), destSite);

        dataRecordBuilder.addFieldValue(SnmpInfoElements.IPV4_SRC_ADDR.getId(), srcIpAddress);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IPV4_DST_ADDR.getId(), dstIpAddress);

        // Missing ports are stored as 0, which keeps the key complete; on AVC paths the
        // destination port is always 0.
        if (dstPortUnsigned == null) {
          dstPortUnsigned = new UnsignedShort((short) 0);
        }
        if (srcPortUnsigned == null) {
          srcPortUnsigned = new UnsignedShort((short) 0);
        }
        dataRecordBuilder.addFieldValue(SnmpInfoElements.L4_SRC_PORT.getId(), srcPortUnsigned);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.L4_DST_PORT.getId(), dstPortUnsigned);

        // Uses the extractor installed by setServices, or the unknown-application default if none
        // was installed.
        final DerivedApplication derivedApplication = combinedApplicationExtractor.extract(dataRecord);
        final String applicationName = derivedApplication.getName();
        dataRecordBuilder.addFieldValue(SnmpInfoElements.APPLICATION_NAME.getId(), applicationName);

        // The built record is the aggregation key for this flow.
        return dataRecordBuilder.build();
      } catch (final InvalidDataException e) {
        // Clearing drops fields added before the failure so they do not carry over into the next
        // record's key; null tells the caller this record produced no key.
        LOGGER.error("unable to build dataRecord", e);
        dataRecordBuilder.clear();
        return null;
      }
    };
  }
}
