/*
 * Builds aggregation keys that group flow records by path, source and destination site,
 * application name and DSCP value. isSupported admits a record only when it carries at least one
 * TOS or traffic-class element and both interface index elements, choosing IPFIX or NetFlow v9 ids
 * from the record's flow version. setServices supplies the resolvers for site and application
 * names; until it runs, application names come from the unknown-application extractor.
 * getKeyExtractor returns a function that fills one reused DataRecordBuilder from each record
 * against KEY_TEMPLATE and builds the key from it.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMaker;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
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
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMakerDataRecordBuilder;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.FlexSiteAddressPairKeyMaker;
import com.melritix.lanet.server.core.tech.flow.extractor.FlexDataRecordApplicationExtractors;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PathResolutionFlexSiteAddressPairApplicationDscpAuditKeyMaker implements PathResolutionFlexKeyMaker {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * The field order here fixes the key layout; the extractor sets the site, application and DSCP
   * fields itself and leaves the others to the path-resolution helper.
   */
  private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
    .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
    .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
    .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
    .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
    .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SOURCE_SITE)
    .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DESTINATION_SITE)
    .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME)
    .addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
    .build();

  /**
   * Id-to-element lookup derived from KEY_TEMPLATE and handed to the DataRecordBuilder together
   * with the template.
   */
  private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP =
    CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

  /**
   * isSupported needs any one of these ids, not all of them, so a record with only SRC_TOS still
   * qualifies.
   */
  private static final ImmutableSet<InfoElementId> DSCP_ID =
      CollectionUtils.toOrderedImmutableSet(
          SnmpInfoElements.DST_TOS.getId(),
          SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(),
          SnmpInfoElements.SRC_TOS.getId()
      );

  /**
   * The same ids mapped to their NetFlow v9 form, in the same order; isSupported uses them for
   * every flow version other than IPFIX.
   */
  private static final ImmutableSet<InfoElementId> DSCP_ID_V9 =
      DSCP_ID
          .stream()
          .map(id -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id))
          .collect(ImmutableCollectors.toOrderedImmutableSet());

  /**
   * Unlike DSCP_ID, both ids must be present.
   */
  private static final ImmutableSet<InfoElementId> REQ_ID =
      CollectionUtils.toImmutableSet(
          SnmpInfoElements.INTERFACE_INDEX.getId(),
          SnmpInfoElements.OUTPUT_SNMP.getId()
      );

  private static final ImmutableSet<InfoElementId> REQ_ID_V9 =
      REQ_ID
          .stream()
          .map(id -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id))
          .collect(ImmutableCollectors.toImmutableSet());

  /**
   * Supplies the source and destination site names; it receives its resolvers only through
   * setServices.
   */
  private final FlexSiteAddressPairKeyMaker siteAddressPairKeyMaker = new FlexSiteAddressPairKeyMaker(false);

  /**
   * Replaced in setServices by the combined extractor; before that, extraction yields the unknown
   * application.
   */
  private transient Extractor<FlexDataRecord, DerivedApplication> combinedApplicationExtractor = FlexDataRecordApplicationExtractors.UNKNOWN_APPLICATION;

  @Override
  public PathResolutionFlexSiteAddressPairApplicationDscpAuditKeyMaker makeNew() {
    return new PathResolutionFlexSiteAddressPairApplicationDscpAuditKeyMaker();
  }

  public void setServices(final PortAssignmentsManager portAssignmentsManager,
                          final CustomApplicationResolver customApplicationResolver,
                          final ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
                          final NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
                          final Map<ByteBuffer, String> combinedNbarIdIntToNameMap,
                          final UserDefinedEntityProperties userDefinedEntityProperties,
                          final SiteResolver siteResolver) {
    // All seven arguments are checked before either the application extractor or the site key
    // maker is changed.
    ValidationUtils.checkNull(portAssignmentsManager);
    ValidationUtils.checkNull(customApplicationResolver);
    ValidationUtils.checkNull(viptelaDpiApplicationResolver);
    ValidationUtils.checkNull(dynamicCustomApplicationResolver);
    ValidationUtils.checkNull(combinedNbarIdIntToNameMap);
    ValidationUtils.checkNull(userDefinedEntityProperties);
    ValidationUtils.checkNull(siteResolver);
    this.combinedApplicationExtractor = FlexDataRecordApplicationExtractors.extractCombinedApplication(
      customApplicationResolver,
      viptelaDpiApplicationResolver,
      dynamicCustomApplicationResolver,
      portAssignmentsManager,
      combinedNbarIdIntToNameMap,
      null);
    // Passes the site resolvers on, so site names resolve only after this call.
    this.siteAddressPairKeyMaker.setServices(userDefinedEntityProperties, siteResolver);
  }

  @Override
  public Template getKeyTemplate() {
    return KEY_TEMPLATE;
  }

  @Override
  public boolean isSupported(final FlexDataRecord flexDataRecord) {
    FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
    // An IPFIX record is tested against the IPFIX id sets and any other version against the v9
    // sets; a record with no TOS or traffic-class element is rejected without checking its
    // interfaces.
    if (flexDataRecord.hasAnyInfoElementIds(FlowVersion.IPFIX.equals(flowVersion) ? DSCP_ID: DSCP_ID_V9)) {
      return flexDataRecord.hasInfoElementIds(FlowVersion.IPFIX.equals(flowVersion) ? REQ_ID : REQ_ID_V9);
    }
    return false;
  }

  @Override
  public Set<InfoElementId> getRequiredIds() {
    // Returns the IPFIX ids whatever the version of the record, unlike isSupported.
    return REQ_ID;
  }

  @Override
  public FlexKeyMaker.KeyExtractor getKeyExtractor() {
    // One builder per extractor, shared by every call of the returned lambda, so each record's
    // fields go through the same builder in turn.
    final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP);
    return (dataRecord -> {
      try {
        PathResolutionFlexKeyMakerDataRecordBuilder.addToPathResolutionAggregation(dataRecordBuilder, dataRecord);
        // add site names from flow record into data record
        String sourceSite = siteAddressPairKeyMaker.extractSourceSiteName(dataRecord);
        String destinationSite = siteAddressPairKeyMaker.extractDestSiteName(dataRecord);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(), sourceSite);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(), destinationSite);
        // add application name
        String applicationName = combinedApplicationExtractor.extract(dataRecord).getName();
        dataRecordBuilder.addFieldValue(SnmpInfoElements.APPLICATION_NAME.getId(), applicationName);
        // add dscpIpv6 value
        final byte tosByte = NetFlowEntryBusinessLogic.getTos(dataRecord);
        final int tosInt = tosByte & 0xff;            // ensures Tos is positive.
        final byte dscp = (byte) (tosInt >> 2);       // Grabs the 6 most significant bits.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(), new UnsignedByte(dscp));
        return dataRecordBuilder.build();
      }
      catch (InvalidDataException e) {
        LOGGER.error("unable to build dataRecord", e);
        // Clearing drops any fields already added for this record so they do not carry into the
        // next record's key; the caller receives null for this record.
        dataRecordBuilder.clear();
        return null;
      }
    });
  }

}
