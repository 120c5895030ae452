/*
 * Builds a one-field aggregation key holding the exporter site name, resolved from each flow
 * record by an extractor backed by a WanService. setServices must run before the closure from
 * getKeyExtractor is used, since it sets the transient site extractor that the closure calls.
 * makeNew returns a fresh instance without that extractor. isSupported demands the output
 * interface and interface index ids, in IPFIX or V9 numbering by the template's flow version,
 * though the key itself holds neither value.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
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

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.collection.CollectionUtils.toImmutableMap;
import static com.melritix.commons.collection.CollectionUtils.toImmutableSet;
import static com.melritix.commons.util.ValidationUtils.checkAllNull;
import static com.melritix.lanet.commons.core.tech.flow.store.FlowVersion.IPFIX;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.INTERFACE_INDEX;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.LIVEACTION_EXPORTER_SITE;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.OUTPUT_SNMP;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.getInfoElementMap;

public class FlexExporterSiteKeyMaker implements FlexKeyMaker {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Single-field key template, so each key is just the site name.
   */
  private static final Template KEY_TEMPLATE = new Template.Builder(IPFIX, 1)
    .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_EXPORTER_SITE)
    .build();

  private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = toImmutableMap(getInfoElementMap(KEY_TEMPLATE));
  /**
   * Used by isSupported for IPFIX templates and returned by getRequiredIds; REQ_ID_V9 covers every
   * other flow version in isSupported.
   */
  private static final ImmutableSet<InfoElementId> REQ_ID = toImmutableSet(OUTPUT_SNMP.getId(), INTERFACE_INDEX.getId());
  private static final ImmutableSet<InfoElementId> REQ_ID_V9 = toImmutableSet(
          SnmpInfoElementsV9.OUTPUT_SNMP.getId(), SnmpInfoElementsV9.INTERFACE_INDEX.getId());

  /**
   * Null until setServices runs.
   */
  private transient Extractor<DataRecord, String> exporterSiteExtractor;

  @Override
  public FlexExporterSiteKeyMaker makeNew() {
    // No services are copied, so setServices must be called on the new instance.
    return new FlexExporterSiteKeyMaker();
  }

  public void setServices(WanService wanService) {
    checkAllNull(wanService);
    // The extractor maps each data record to a site name through the given WanService.
    exporterSiteExtractor = DataRecordExtractors.extractExporterSiteName(wanService);
  }

  @Override
  public Template getKeyTemplate() {
    return KEY_TEMPLATE;
  }

  @Override
  public boolean isSupported(FlexDataRecord flexDataRecord) {
    FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
    return flexDataRecord.hasInfoElementIds(FlowVersion.IPFIX.equals(flowVersion) ?
      REQ_ID : REQ_ID_V9);
  }

  @Override
  public Set<InfoElementId> getRequiredIds() {
    return REQ_ID;
  }

  @Override
  public KeyExtractor getKeyExtractor() {
    // One builder per returned extractor, reused by every call of the lambda.
    DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
    return flexDataRecord -> {
      try {
        // The string returned by the extractor goes to the builder without any null check here.
        String exporterSite = exporterSiteExtractor.extract(flexDataRecord.getDataRecord());

        dataRecordBuilder.addFieldValue(LIVEACTION_EXPORTER_SITE.getId(), exporterSite);
        return dataRecordBuilder.build();
      } catch (InvalidDataException e) {
        LOGGER.error("Unable to build data record", e);
        // Clearing discards a partly filled record so the next call starts from an empty builder.
        dataRecordBuilder.clear();
      }

      // Reached only after a caught InvalidDataException, since a successful build returns
      // directly.
      return null;
    };
  }
}
