/*
 * Builds single-field aggregation keys that hold a record's wireless SSID. isSupported admits
 * records that carry either SSID id in the numbering of their flow version. The SSID helper, set
 * up through setServices, supplies the extractor that reads the value. The function from
 * getKeyExtractor returns a one-field key per record, or null when the SSID is missing or empty,
 * when no extractor is set, or when the key cannot be built.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.tech.flow.filter.OptionsQueryScope;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexSsidKeyMaker implements FlexKeyMaker, SsidKeyExtractorServiceSetter {
   private static final Logger LOGGER = LogManager.getLogger();
   private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1).addFieldWithMaxLength(SnmpInfoElements.WIRELESS_SSID).build();
   private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP;
   private static final ImmutableSet<InfoElementId> SSID_IDS;
   private static final ImmutableSet<InfoElementId> SSID_IDS_V9;
   private final SsidKeyExtractorHelper ssidKeyExtractorHelper = new SsidKeyExtractorHelper();

   public Template getKeyTemplate() {
      return KEY_TEMPLATE;
   }

   /**
    * Empty, because no single id is mandatory; isSupported accepts either SSID id.
    */
   public Set<InfoElementId> getRequiredIds() {
      return CollectionUtils.emptyImmutableSet();
   }

   public boolean isSupported(FlexDataRecord flexDataRecord) {
      ValidationUtils.checkNull(new Object[]{flexDataRecord});
      FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
      // IPFIX records are matched against the IPFIX ids and any other version against their v9
      // translations; one matching id is enough.
      return flexDataRecord.hasAnyInfoElementIds(FlowVersion.IPFIX.equals(flowVersion) ? SSID_IDS : SSID_IDS_V9);
   }

   /**
    * The new instance gets its own SSID helper with no services set.
    */
   public FlexKeyMaker makeNew() {
      return new FlexSsidKeyMaker();
   }

   public void setServices(OptionsQueryScope optionsQueryScope, ServerNodeDistributionService serverNodeDistributionService) {
      this.ssidKeyExtractorHelper.setServices(optionsQueryScope, serverNodeDistributionService);
   }

   public FlexKeyMaker.KeyExtractor getKeyExtractor() {
      // One builder per extractor, reused across every record the returned function handles.
      DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
      return (dataRecord) -> {
         // With no extractor configured, every call logs a warning and returns null.
         if (this.ssidKeyExtractorHelper.hasExtractor()) {
            String ssid = this.ssidKeyExtractorHelper.getExtractor().extract(dataRecord.getDataRecord());
            if (!StringUtils.isNullOrEmptyString(ssid)) {
               try {
                  // Added without an id, which lines up with the template's only field.
                  dataRecordBuilder.addFieldValue(ssid);
                  return dataRecordBuilder.build();
               } catch (InvalidDataException e) {
                  LOGGER.error("unable to build dataRecord", e);
                  // Clears any value left from the failed build so the next record starts empty,
                  // then falls through to return null.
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
      KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));
      SSID_IDS = CollectionUtils.toOrderedImmutableSet(new InfoElementId[]{SnmpInfoElements.WIRELESS_SSID.getId(), SnmpInfoElements.WLAN_SSID_ID.getId()});
      // Translates each IPFIX SSID id into its NetFlow v9 id for use by isSupported.
      SSID_IDS_V9 = (ImmutableSet)SSID_IDS.stream().map((id) -> {
         return SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id);
      }).collect(ImmutableCollectors.toImmutableSet());
   }
}
