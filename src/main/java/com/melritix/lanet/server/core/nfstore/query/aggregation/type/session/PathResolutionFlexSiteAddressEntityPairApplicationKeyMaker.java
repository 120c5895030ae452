/*
 * Builds aggregation keys that group flow records by their path through an exporter (exporter,
 * input and output interface, direction), by source and destination site plus the address range
 * each endpoint matched, and by resolved application name. setServices wires the application
 * extractor and the site lookups, and until it runs every key carries the default unknown
 * application. getKeyExtractor returns a lambda that, for each record, fills one reused builder
 * under the template's field ids and returns the built record, or logs and returns null when
 * building fails. Records that carry a server-address field are handled separately, so that their
 * path and sites follow the server-to-client direction.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMaker;
import com.melritix.lanet.commons.core.site.resolver.SiteAddressLookup;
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
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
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

public class PathResolutionFlexSiteAddressEntityPairApplicationKeyMaker implements PathResolutionFlexKeyMaker {
   private static final Logger LOGGER = LogManager.getLogger();
   /**
    * Field order here defines the key layout; the extractor adds the path fields, then the four
    * site fields, then the application name under these ids.
    */
   private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
         .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
         .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
         .addFieldWithMaxLength(SnmpInfoElements.OUTPUT_SNMP)
         .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
         .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SOURCE_SITE)
         .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SOURCE_SITE_IP_MAPPING_ENTITY)
         .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DESTINATION_SITE)
         .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DESTINATION_SITE_IP_MAPPING_ENTITY)
         .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME)
         .build();

   /**
    * Id-to-element map of the key template, handed to the DataRecordBuilder so it can encode each
    * value added by id.
    */
   private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(
         SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));
   /**
    * Input and output interface ids in IPFIX numbering; a record needs both to be supported.
    */
   private static final ImmutableSet<InfoElementId> REQ_ID = CollectionUtils.toImmutableSet(SnmpInfoElements.INTERFACE_INDEX.getId(), SnmpInfoElements.OUTPUT_SNMP.getId());
   /**
    * The same ids translated to NetFlow v9 numbering, used for any record whose template is not
    * IPFIX.
    */
   private static final ImmutableSet<InfoElementId> REQ_ID_V9 = REQ_ID.stream()
         .map((id) -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id))
         .collect(ImmutableCollectors.toImmutableSet());

   /**
    * Written as the mapping-entity name when an endpoint matched no address range.
    */
   private static final String UNKNOWN = "unknown";
   /**
    * Resolves the source and destination sites; it gets its services only through setServices.
    */
   private final FlexSiteAddressPairKeyMaker siteAddressPairKeyMaker = new FlexSiteAddressPairKeyMaker(false);

   /**
    * Holds the unknown-application extractor until setServices replaces it, so keys built before
    * then, or by an instance from makeNew, name that default application.
    */
   private transient Extractor<FlexDataRecord, DerivedApplication> combinedApplicationExtractor = FlexDataRecordApplicationExtractors.UNKNOWN_APPLICATION;

   /**
    * The fresh instance has no services wired, so setServices must be called on it again.
    */
   @Override
   public PathResolutionFlexSiteAddressEntityPairApplicationKeyMaker makeNew() {
      return new PathResolutionFlexSiteAddressEntityPairApplicationKeyMaker();
   }

   public void setServices(PortAssignmentsManager portAssignmentsManager, CustomApplicationResolver customApplicationResolver, ViptelaDpiApplicationResolver viptelaDpiApplicationResolver, NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
                           Map<ByteBuffer, String> combinedNbarIdIntToNameMap, ApplicationProjectionFilter applicationProjectionFilter, UserDefinedEntityProperties userDefinedEntityProperties,
                           SiteResolver siteResolver) {
      ValidationUtils.checkNull(portAssignmentsManager);
      ValidationUtils.checkNull(customApplicationResolver);
      ValidationUtils.checkNull(viptelaDpiApplicationResolver);
      ValidationUtils.checkNull(dynamicCustomApplicationResolver);
      ValidationUtils.checkNull(combinedNbarIdIntToNameMap);
      ValidationUtils.checkNull(userDefinedEntityProperties);
      ValidationUtils.checkNull(siteResolver);

      // Folds the custom, dynamic and DPI resolvers, the port assignments and the id-to-name map
      // into one extractor whose result supplies the application name.
      this.combinedApplicationExtractor = FlexDataRecordApplicationExtractors.extractCombinedApplication(customApplicationResolver, viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, portAssignmentsManager, combinedNbarIdIntToNameMap, applicationProjectionFilter);
      // Both endpoint site lookups depend on the entity properties and the site resolver passed
      // here.
      this.siteAddressPairKeyMaker.setServices(userDefinedEntityProperties, siteResolver);
   }

   @Override
   public Template getKeyTemplate() {
      return KEY_TEMPLATE;
   }

   @Override
   public boolean isSupported(FlexDataRecord flexDataRecord) {
      // The flow version decides which numbering the required ids must be checked in.
      final FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();

      // IPFIX records are checked against REQ_ID, and records of any other version against the
      // v9-translated set.
      return flexDataRecord.hasInfoElementIds(FlowVersion.IPFIX.equals(flowVersion) ? REQ_ID : REQ_ID_V9);
   }

   @Override
   public Set<InfoElementId> getRequiredIds() {
      // Reports the IPFIX ids only, whatever version the records use.
      return REQ_ID;
   }

   @Override
   public FlexKeyMaker.KeyExtractor getKeyExtractor() {
      // Created once per getKeyExtractor call and refilled by every invocation of the returned
      // lambda.
      final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);

      return dataRecord -> {
         try {

            final FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();

            // Handle AVC export specially: the server address tells the direction of the flow
            Boolean isRegularAvcPath = null;
            // A non-null server address selects the special handling; otherwise isRegularAvcPath
            // stays null.
            final Ipv4Address avcServerAddress = dataRecord.readFieldValueOrNull(FlowVersion.IPFIX == flowVersion ? SnmpInfoElements.AVC_IPV4_SERVER_ADDRESS : SnmpInfoElementsV9.AVC_IPV4_SERVER_ADDRESS);

            if(avcServerAddress != null){
               final Ipv4Address srcAddress = dataRecord.readFieldValueOrNull(FlowVersion.IPFIX == flowVersion ? SnmpInfoElements.IPV4_SRC_ADDR : SnmpInfoElementsV9.IPV4_SRC_ADDR);
               isRegularAvcPath = avcServerAddress.equals(srcAddress);
            }

            // Non-AVC flow: regular path resolution
            if(isRegularAvcPath == null){
               // No server address: the shared helper adds the path fields straight from the
               // record.
               PathResolutionFlexKeyMakerDataRecordBuilder.addToPathResolutionAggregation(dataRecordBuilder, dataRecord);
            } else if(isRegularAvcPath){
               // Server-originated flow: the interfaces are copied unchanged and the direction is
               // forced to ingress.
               dataRecordBuilder.addFieldValue(SnmpInfoElements.EXPORTER_ID.getId(), dataRecord.getExporterId().getData());
               dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(), dataRecord.readFieldValueOrNull(FlowVersion.IPFIX == flowVersion ? SnmpInfoElements.INTERFACE_INDEX : SnmpInfoElementsV9.INTERFACE_INDEX));
               dataRecordBuilder.addFieldValue(SnmpInfoElements.OUTPUT_SNMP.getId(), dataRecord.readFieldValueOrNull(FlowVersion.IPFIX == flowVersion ? SnmpInfoElements.OUTPUT_SNMP : SnmpInfoElementsV9.OUTPUT_SNMP));
               dataRecordBuilder.addFieldValue(SnmpInfoElements.DIRECTION.getId(), new UnsignedByte(NFDataDirection.INGRESS.getFlowDataValue()));
            } else {
               // reversed AVC flow: swap interfaces so it follows path resolution semantics
               dataRecordBuilder.addFieldValue(SnmpInfoElements.EXPORTER_ID.getId(), dataRecord.getExporterId().getData());
               // Input and output are swapped, so a record with input 3 and output 7 gets
               // INTERFACE_INDEX 7 and OUTPUT_SNMP 3, and the key reads from the server side.
               dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(), dataRecord.readFieldValueOrNull(FlowVersion.IPFIX == flowVersion ? SnmpInfoElements.OUTPUT_SNMP : SnmpInfoElementsV9.OUTPUT_SNMP));
               dataRecordBuilder.addFieldValue(SnmpInfoElements.OUTPUT_SNMP.getId(), dataRecord.readFieldValueOrNull(FlowVersion.IPFIX == flowVersion ? SnmpInfoElements.INTERFACE_INDEX : SnmpInfoElementsV9.INTERFACE_INDEX));
               // Direction is forced to ingress here as well, so both server-address cases share
               // one direction value.
               dataRecordBuilder.addFieldValue(SnmpInfoElements.DIRECTION.getId(), new UnsignedByte(NFDataDirection.INGRESS.getFlowDataValue()));
            }

            SiteAddressLookup sourceSite;
            SiteAddressLookup destSite;

            // For reversed flows the server address stands in as source and the client address as
            // destination, instead of the record's own address fields.
            if(isRegularAvcPath != null && !isRegularAvcPath){ // Handle switched src & dst for AVC
               final Ipv4Address avcClientAddress = dataRecord.readFieldValueOrNull(FlowVersion.IPFIX == flowVersion ? SnmpInfoElements.AVC_IPV4_CLIENT_ADDRESS : SnmpInfoElementsV9.AVC_IPV4_CLIENT_ADDRESS);
               sourceSite = siteAddressPairKeyMaker.extractSourceSiteAddressLookup(dataRecord, (r) -> avcServerAddress);
               destSite = siteAddressPairKeyMaker.extractDestSiteAddressLookup(dataRecord, (r) -> avcClientAddress);
            } else {
               // In every other case the site key maker reads the endpoint addresses from the
               // record itself.
               sourceSite = siteAddressPairKeyMaker.extractSourceSiteAddressLookup(dataRecord);
               destSite = siteAddressPairKeyMaker.extractDestSiteAddressLookup(dataRecord);
            }


            // The address range each endpoint matched; it is null when none matched.
            IpAddressRange srcIpRangeEntityIdMatch = sourceSite.getAddressRange();
            IpAddressRange dstIpRangeEntityIdMatch = destSite.getAddressRange();

            // A matched range becomes its formatted text, and an unmatched end becomes UNKNOWN.
            String srcIpRangeEntityIdMatchName = srcIpRangeEntityIdMatch != null ? srcIpRangeEntityIdMatch.format() : UNKNOWN;
            String dstIpRangeEntityIdMatchName = dstIpRangeEntityIdMatch != null ? dstIpRangeEntityIdMatch.format() : UNKNOWN;

            // Site names are stored exactly as the lookups return them.
            dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId(), sourceSite.getSiteName());
            dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_SOURCE_SITE_IP_MAPPING_ENTITY.getId(), srcIpRangeEntityIdMatchName);
            dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId(), destSite.getSiteName());
            dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_DESTINATION_SITE_IP_MAPPING_ENTITY.getId(), dstIpRangeEntityIdMatchName);

            // Uses whichever extractor setServices installed, or the unknown default.
            final String applicationName = combinedApplicationExtractor.extract(dataRecord).getName();
            dataRecordBuilder.addFieldValue(SnmpInfoElements.APPLICATION_NAME.getId(), applicationName);

            // Encodes all the fields added above into the key record.
            return dataRecordBuilder.build();
         } catch (final InvalidDataException e) {
            // An InvalidDataException from any add or from build ends up here.
            LOGGER.error("unable to build dataRecord", e);
            // Clearing keeps partial values out of the next record's key, and the null return
            // means this record gets no key.
            dataRecordBuilder.clear();
            return null;
         }
      };
   }
}
