/*
 * Builds aggregation keys that group flow records by path, source and destination site, filter
 * match label and DSCP value. A record is supported only when it has at least one TOS or
 * traffic-class element and both interface index elements, with IPFIX or NetFlow v9 ids picked
 * from its flow version. setFilter supplies the display filter for the label, and setServices the
 * site resolvers; the two are independent and both feed the extractor. getKeyExtractor returns a
 * function that fills one reused DataRecordBuilder from each record against KEY_TEMPLATE and
 * builds the key.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMaker;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMakerDataRecordBuilder;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.FlexSiteAddressPairKeyMaker;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PathResolutionFlexSiteAddressPairDscpFilterMatchKeyMaker implements PathResolutionFlexKeyMaker {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Same layout as the application audit key except that the filter match label takes the
   * application name's place.
   */
  private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
    .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
    .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
    .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
    .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
    .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SOURCE_SITE)
    .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DESTINATION_SITE)
    .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_FILTER_MATCH_NAME)
    .addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
    .build();

  /**
   * Lookup from id to element built from KEY_TEMPLATE for the DataRecordBuilder.
   */
  private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP =
    CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

  /**
   * Only one of these is needed for isSupported to go on to the interface check.
   */
  private static final Set<InfoElementId> DSCP_ID =
      CollectionUtils.toOrderedImmutableSet(
          SnmpInfoElements.DST_TOS.getId(),
          SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(),
          SnmpInfoElements.SRC_TOS.getId()
      );

  /**
   * Used for every non-IPFIX record; the order of DSCP_ID is kept.
   */
  private static final Set<InfoElementId> DSCP_ID_V9 =
      DSCP_ID
          .stream()
          .map(id -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id))
          .collect(ImmutableCollectors.toOrderedImmutableSet());

  /**
   * Both interface ids are required, in contrast to the any-of rule for DSCP_ID.
   */
  private static final Set<InfoElementId> REQ_ID =
      CollectionUtils.toImmutableSet(
          SnmpInfoElements.INTERFACE_INDEX.getId(),
          SnmpInfoElements.OUTPUT_SNMP.getId()
      );

  private static final Set<InfoElementId> REQ_ID_V9 =
      REQ_ID
          .stream()
          .map(id -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id))
          .collect(ImmutableCollectors.toImmutableSet());


  /**
   * Resolves site names once setServices has given it its resolvers.
   */
  private final FlexSiteAddressPairKeyMaker siteAddressPairKeyMaker = new FlexSiteAddressPairKeyMaker(false);
  /**
   * Produces the filter match label; its filter and country lookup arrive only through setFilter.
   */
  private final FlexDscpFilterMatchKeyMaker dscpFilterMatchKeyMaker = new FlexDscpFilterMatchKeyMaker();

  @Override
  public PathResolutionFlexSiteAddressPairDscpFilterMatchKeyMaker makeNew() {
    // A fresh instance carries neither the filter nor the site resolvers, so setFilter and
    // setServices must be called on it again.
    return new PathResolutionFlexSiteAddressPairDscpFilterMatchKeyMaker();
  }

  public void setFilter(final ResolvedNFDisplayFilter displayFilter,
                        final CountryLookup countryLookup) {
    // Passes both values straight to the label key maker; no null checks are made here.
    this.dscpFilterMatchKeyMaker.setServices(displayFilter, countryLookup);
  }

  public void setServices(UserDefinedEntityProperties userDefinedEntityProperties,
                          final SiteResolver siteResolver) {
    // Both arguments are checked before the site key maker receives them.
    ValidationUtils.checkNull(userDefinedEntityProperties);
    ValidationUtils.checkNull(siteResolver);
    siteAddressPairKeyMaker.setServices(userDefinedEntityProperties, siteResolver);
  }

  @Override
  public Template getKeyTemplate() {
    return KEY_TEMPLATE;
  }

  @Override
  public boolean isSupported(final FlexDataRecord flexDataRecord) {
    FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
    // IPFIX records are checked with the IPFIX sets and all other versions with the v9 sets;
    // without a TOS or traffic-class element the record is rejected at once.
    if (flexDataRecord.hasAnyInfoElementIds(FlowVersion.IPFIX.equals(flowVersion) ? DSCP_ID: DSCP_ID_V9)) {
      return flexDataRecord.hasInfoElementIds(FlowVersion.IPFIX.equals(flowVersion) ? REQ_ID : REQ_ID_V9);
    }
    return false;
  }

  @Override
  public Set<InfoElementId> getRequiredIds() {
    // Always the IPFIX ids, even for v9 records.
    return REQ_ID;
  }

  @Override
  public FlexKeyMaker.KeyExtractor getKeyExtractor() {
    // This builder is shared by every call of the returned lambda; each record fills it and builds
    // from it in turn.
    final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
    return (dataRecord -> {
      try {
        PathResolutionFlexKeyMakerDataRecordBuilder.addToPathResolutionAggregation(dataRecordBuilder, dataRecord);
        // add site names from flow record into data record
        String sourceSite = siteAddressPairKeyMaker.extractSourceSiteName(dataRecord);
        String destinationSite = siteAddressPairKeyMaker.extractDestSiteName(dataRecord);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(), sourceSite);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(), destinationSite);
        // add filterMatchLabel
        String filterMatchLabel = dscpFilterMatchKeyMaker.getFilterMatchLabel(dataRecord);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_FILTER_MATCH_NAME.getId(), filterMatchLabel);
        // add dscpIpv6 value
        final byte tosByte = NetFlowEntryBusinessLogic.getTos(dataRecord);
        final int tosInt = tosByte & 0xff;            // ensures Tos is positive.
        final byte dscp = (byte) (tosInt >> 2);       // Grabs the 6 most significant bits.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId(), new UnsignedByte(dscp));
        return dataRecordBuilder.build();
      }
      catch (InvalidDataException e) {
        LOGGER.error("unable to build dataRecord", e);
        // Clearing removes partial fields of the failed record before the next one; the caller
        // gets null for this record.
        dataRecordBuilder.clear();
        return null;
      }
    });
  }

}
