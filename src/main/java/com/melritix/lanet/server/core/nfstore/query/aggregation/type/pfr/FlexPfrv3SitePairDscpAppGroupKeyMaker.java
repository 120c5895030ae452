/*
 * Builds a three-field grouping key of source site, destination site and DSCP application group
 * name. The extractor resolves both site names through FlexSiteAddressKeyMaker with the injected
 * SiteResolver. It then reads the DSCP field for the record's flow version and maps it through the
 * table built in setServices, returning null as soon as any of the three inputs is missing.
 * setServices must run before extraction, because both the resolver and the map are used without
 * null checks, and makeNew returns an instance without either.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerUtils;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.FlexSiteAddressKeyMaker;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexPfrv3SitePairDscpAppGroupKeyMaker implements FlexKeyMaker {
  private static final Logger LOGGER = LogManager.getLogger();

  private static final Template KEY_TEMPLATE =
          new Template.Builder(FlowVersion.IPFIX, 1)
                  .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC)
                  .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PFRV3_DST_SITE_SEMANTIC)
                  .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP)
                  .build();
  private static final Map<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE);

  // injected services are transient
  private transient SiteResolver siteResolver;
  /**
   * Null until setServices runs; keyed by the DSCP value as a byte.
   */
  private Map<Byte, String> dscpToAppGroupName;

  @Override
  public FlexPfrv3SitePairDscpAppGroupKeyMaker makeNew() {
    return new FlexPfrv3SitePairDscpAppGroupKeyMaker();
  }

  @Override
  public Template getKeyTemplate() {
    return KEY_TEMPLATE;
  }

  @Override
  public boolean isSupported(FlexDataRecord flexDataRecord) {
    // Every record is accepted and no field is declared required; records lacking a site or a DSCP
    // value get a null key from the extractor instead.
    return true;
  }

  @Override
  public Set<InfoElementId> getRequiredIds() {
    return CollectionUtils.emptyImmutableSet();
  }

  @Override
  public KeyExtractor getKeyExtractor() {
    // One builder per extractor, shared by every call of the returned lambda.
    final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
    return dataRecord -> {
      try {
        // Each null return comes before any value is added to the builder, so these paths leave it
        // untouched.
        String srcSite = FlexSiteAddressKeyMaker.extractSourceSiteName(siteResolver, dataRecord);
        if (srcSite == null) {
          return null;
        }
        String dstSite = FlexSiteAddressKeyMaker.extractDestSiteName(siteResolver, dataRecord);
        if (dstSite == null) {
          return null;
        }
        // IPFIX records use the IPFIX element; every other flow version uses the NetFlow v9
        // element.
        UnsignedByte dscpValue = dataRecord.readFieldValueOrNull((dataRecord.getTemplate().getFlowVersion() == FlowVersion.IPFIX ? SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS : SnmpInfoElementsV9.DSCP_IPV6_TRAFFIC_CLASS));
        if (dscpValue == null){
          return null;
        }
        // Every DSCP value without a mapped group becomes "unknown", so such records group by site
        // pair alone.
        String applicationName = dscpToAppGroupName.get(dscpValue.byteValue());
        if (applicationName == null) {
          applicationName = "unknown";
        }
        // Values are added in the order KEY_TEMPLATE declares its fields: source site, destination
        // site, application group.
        dataRecordBuilder.addFieldValue(srcSite);
        dataRecordBuilder.addFieldValue(dstSite);
        dataRecordBuilder.addFieldValue(applicationName);
        return dataRecordBuilder.build();
      } catch (InvalidDataException e) {
        LOGGER.error("unable to build buffer key", e);
        // reset the data record builder
        dataRecordBuilder.clear();
        return null;
      }
    };
  }

  public void setServices(SiteResolver siteResolver, KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupService) {
    // siteResolver goes through ValidationUtils.checkNull, whereas a null appGroupService is
    // accepted and gives an empty map, so every DSCP value then keys as "unknown".
    ValidationUtils.checkNull(siteResolver);

    this.siteResolver = siteResolver;
    this.dscpToAppGroupName = appGroupService != null ? FlexKeyMakerUtils.createDscpToAppGroupNameMap(appGroupService) : CollectionUtils.emptyImmutableMap();
  }
}
