/*
 * Builds aggregation keys that pair a wireless SSID with an application name, for records that
 * carry an SSID field and an application id. Two helpers hold the lookups: the SSID helper, set up
 * by the first setServices overload, and the combined application helper, set up by the second;
 * the extractor reads from both. The function from getKeyExtractor reads the SSID first and
 * resolves the application only when the SSID is non-empty. It then writes both into a reused
 * builder. A record without an SSID, or whose key fails to build, maps to null.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DerivedApplication;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.server.core.nfstore.query.filter.ApplicationProjectionFilter;
import com.melritix.lanet.server.core.tech.flow.filter.OptionsQueryScope;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexSsidApplicationIdKeyMaker implements FlexKeyMaker, SsidKeyExtractorServiceSetter, CombinedApplicationKeyExtractorServiceSetter {
   private static final Logger LOGGER = LogManager.getLogger();
   /**
    * Two-field key, SSID then application name, each at maximum length.
    */
   private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1).addFieldWithMaxLength(SnmpInfoElements.WIRELESS_SSID).addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME).build();
   private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPATE_MAP;
   private static final ImmutableSet<InfoElementId> SSID_IDS;
   private static final ImmutableSet<InfoElementId> SSID_IDS_V9;
   private static final InfoElementId APPLICATION_ID_V9_ID;
   private final SsidKeyExtractorHelper ssidKeyExtractorHelper = new SsidKeyExtractorHelper();
   private final CombinedApplicationKeyExtractorHelper applicationKeyExtractorHelper = new CombinedApplicationKeyExtractorHelper();

   public Template getKeyTemplate() {
      return KEY_TEMPLATE;
   }

   /**
    * Empty, because no single id is mandatory; isSupported decides, and either SSID id suffices
    * there.
    */
   public Set<InfoElementId> getRequiredIds() {
      return CollectionUtils.emptyImmutableSet();
   }

   public boolean isSupported(FlexDataRecord flexDataRecord) {
      ValidationUtils.checkNull(new Object[]{flexDataRecord});
      FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
      boolean isIpfix = FlowVersion.IPFIX.equals(flowVersion);
      // Needs at least one of the two SSID ids plus the application id, all in v9 numbering unless
      // the template is IPFIX; for example, a v9 record with only the v9 WLAN SSID id and the v9
      // application id passes.
      return flexDataRecord.hasAnyInfoElementIds(isIpfix ? SSID_IDS : SSID_IDS_V9) && flexDataRecord.hasInfoElementId(isIpfix ? SnmpInfoElements.APPLICATION_ID.getId() : APPLICATION_ID_V9_ID);
   }

   public FlexKeyMaker makeNew() {
      return new FlexSsidApplicationIdKeyMaker();
   }

   public void setServices(OptionsQueryScope optionsQueryScope, ServerNodeDistributionService serverNodeDistributionService) {
      this.ssidKeyExtractorHelper.setServices(optionsQueryScope, serverNodeDistributionService);
   }

   public void setServices(CustomApplicationResolver customApplicationResolver, ViptelaDpiApplicationResolver viptelaDpiApplicationResolver, NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver, PortAssignmentsManager portAssignmentsManager, Map<ByteBuffer, String> combinedNbarIdIntToNameMap, ApplicationProjectionFilter applicationProjectionFilter) {
      this.applicationKeyExtractorHelper.setServices(customApplicationResolver, viptelaDpiApplicationResolver, dynamicCustomApplicationResolver, portAssignmentsManager, combinedNbarIdIntToNameMap, applicationProjectionFilter);
   }

   public FlexKeyMaker.KeyExtractor getKeyExtractor() {
      // Created once per call of getKeyExtractor and shared by every invocation of the returned
      // function.
      DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPATE_MAP, true);
      return (dataRecord) -> {
         // Without an SSID extractor every record yields null, and the warning below is logged
         // once per record, not once per extractor.
         if (this.ssidKeyExtractorHelper.hasExtractor()) {
            String ssid = this.ssidKeyExtractorHelper.getExtractor().extract(dataRecord.getDataRecord());
            // Null or empty SSIDs are skipped before the application is resolved, so no
            // application lookup is made for records that cannot form a key.
            if (!StringUtils.isNullOrEmptyString(ssid)) {
               DerivedApplication derivedApplication = this.applicationKeyExtractorHelper.getExtractor().extract(dataRecord);
               // Only the derived application's name enters the key, so records whose different
               // application ids resolve to the same name, under the same SSID, share one key.
               String applicationName = derivedApplication.getName();

               try {
                  dataRecordBuilder.addFieldValue(SnmpInfoElements.WIRELESS_SSID.getId(), ssid);
                  dataRecordBuilder.addFieldValue(SnmpInfoElements.APPLICATION_NAME.getId(), applicationName);
                  return dataRecordBuilder.build();
               } catch (InvalidDataException e) {
                  LOGGER.error("unable to build dataRecord", e);
                  // Clearing drops the SSID or name already added so they do not leak into the
                  // next record's key; control then falls through to the null return.
                  dataRecordBuilder.clear();
               }
            }
         } else {
            LOGGER.warn("SSID extractor not defined. Key extractor will not return any data.");
         }

         return null;
      };
   }

   static {
      KEY_TEMPATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));
      // Ordered set of the IPFIX ids for the SSID text and the WLAN SSID id.
      SSID_IDS = CollectionUtils.toOrderedImmutableSet(new InfoElementId[]{SnmpInfoElements.WIRELESS_SSID.getId(), SnmpInfoElements.WLAN_SSID_ID.getId()});
      // Each IPFIX id is translated to its NetFlow v9 counterpart, so both sets name the same
      // fields, each in its own numbering.
      SSID_IDS_V9 = (ImmutableSet)SSID_IDS.stream().map((id) -> {
         return SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id);
      }).collect(ImmutableCollectors.toImmutableSet());
      // The application id translated the same way, used by isSupported for non-IPFIX records.
      APPLICATION_ID_V9_ID = SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, SnmpInfoElements.APPLICATION_ID.getId());
   }
}
