/*
 * Builds aggregation keys that group flow records by source site, destination site, exporter site,
 * next-hop site and the combined VXX id. A caller first passes in services through setServices,
 * then asks getKeyExtractor for a function that it applies to each record. That function returns
 * null, not a key, for records without a VXX id or whose key cannot be built. isSupported admits
 * records that have the output SNMP and interface index fields, using IPFIX or NetFlow v9 ids by
 * the record's template version. Source and destination names come from the address-pair key
 * maker, and exporter and next-hop names from the WAN service.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.FlexSiteAddressPairKeyMaker;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexSiteToSiteOutboundVpnKeyMaker implements FlexKeyMaker {
   private static final Logger LOGGER = LogManager.getLogger();
   /**
    * Key layout of five fields, each added at its maximum length; the extractor fills them by id,
    * not by position.
    */
   private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1).addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SOURCE_SITE).addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DESTINATION_SITE).addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_EXPORTER_SITE).addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_NEXT_HOP_SITE).addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_VXX_ID).build();
   private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP;
   private static final ImmutableSet<InfoElementId> REQ_ID;
   private static final ImmutableSet<InfoElementId> REQ_ID_V9;
   /**
    * Built with false as its flag and given its resolvers only in setServices; it supplies the
    * source and destination site names.
    */
   private final FlexSiteAddressPairKeyMaker siteAddressPairKeyMaker = new FlexSiteAddressPairKeyMaker(false);
   /**
    * Null until setServices runs; the extractor passes it to the exporter and next-hop site
    * extractors.
    */
   private transient WanService wanService;

   /**
    * Returns a fresh instance with no services set, so setServices has to be called on it before
    * its extractor can resolve sites.
    */
   public FlexSiteToSiteOutboundVpnKeyMaker makeNew() {
      return new FlexSiteToSiteOutboundVpnKeyMaker();
   }

   /**
    * All three services are null-checked before any is stored; the WAN service is kept here, while
    * the entity properties and site resolver go to the address-pair key maker.
    */
   public void setServices(WanService wanService, UserDefinedEntityProperties userDefinedEntityProperties, SiteResolver siteResolver) {
      ValidationUtils.checkNull(new Object[]{wanService});
      ValidationUtils.checkNull(new Object[]{siteResolver});
      ValidationUtils.checkNull(new Object[]{userDefinedEntityProperties});
      this.wanService = wanService;
      this.siteAddressPairKeyMaker.setServices(userDefinedEntityProperties, siteResolver);
   }

   public Template getKeyTemplate() {
      return KEY_TEMPLATE;
   }

   public boolean isSupported(FlexDataRecord flexDataRecord) {
      FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
      // IPFIX records are checked against REQ_ID and every other flow version against the v9 ids;
      // both ids of the chosen set must be present.
      return flexDataRecord.hasInfoElementIds(FlowVersion.IPFIX.equals(flowVersion) ? REQ_ID : REQ_ID_V9);
   }

   /**
    * Always the IPFIX ids, whatever version isSupported later sees.
    */
   public Set<InfoElementId> getRequiredIds() {
      return REQ_ID;
   }

   public FlexKeyMaker.KeyExtractor getKeyExtractor() {
      // One builder per extractor, reused by every call of the returned function, so all records
      // handled by that function share its state.
      DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
      return (flexDataRecord) -> {
         try {
            UnsignedLong vxxId = DataRecordExtractors.COMBINED_VXX_ID.extract(flexDataRecord.getDataRecord());
            // A missing VXX id ends the record early: no site lookups are made and no key is
            // produced.
            if (vxxId == null) {
               dataRecordBuilder.clear();
               return null;
            } else {
               String sourceSite = this.siteAddressPairKeyMaker.extractSourceSiteName(flexDataRecord);
               String destinationSite = this.siteAddressPairKeyMaker.extractDestSiteName(flexDataRecord);
               dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(), sourceSite);
               dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(), destinationSite);
               String exporterSite = DataRecordExtractors.extractExporterSiteName(this.wanService).extract(flexDataRecord.getDataRecord());
               dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_EXPORTER_SITE.getId(), exporterSite);
               String nextHopSite = DataRecordExtractors.extractNextHopSiteName(this.wanService).extract(flexDataRecord.getDataRecord());
               dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_NEXT_HOP_SITE.getId(), nextHopSite);
               dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_VXX_ID.getId(), vxxId);
               return dataRecordBuilder.build();
            }
         } catch (InvalidDataException e) {
            LOGGER.error("unable to build dataRecord", e);
            // Clearing drops any site names already added before the failure so they do not carry
            // into the next record's key.
            dataRecordBuilder.clear();
            return null;
         }
      };
   }

   static {
      // Static initializers run in textual order, so KEY_TEMPLATE is already built when this map
      // is derived from it.
      KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));
      REQ_ID = CollectionUtils.toImmutableSet(new InfoElementId[]{SnmpInfoElements.OUTPUT_SNMP.getId(), SnmpInfoElements.INTERFACE_INDEX.getId()});
      REQ_ID_V9 = CollectionUtils.toImmutableSet(new InfoElementId[]{SnmpInfoElementsV9.OUTPUT_SNMP.getId(), SnmpInfoElementsV9.INTERFACE_INDEX.getId()});
   }
}
