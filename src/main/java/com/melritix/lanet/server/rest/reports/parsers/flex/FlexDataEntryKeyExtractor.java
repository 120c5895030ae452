/*
 * Builds an aggregation key for one flex data entry by walking the requested info element ids in
 * their iteration order. Each id that the template configuration defines adds a pair of its
 * resource id and the value the injected JSON value extractor reads from the entry. The no-key
 * element from SnmpInfoElements adds its resource id with an empty string. Any other id is logged
 * and left out of the key.
 */
package com.melritix.lanet.server.rest.reports.parsers.flex;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.entry.FlexFlowEntryFlowRecordImpl;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.report.AggregationKey;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.rest.controllers.InfoElementsController;

import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexDataEntryKeyExtractor {
  private static final Logger LOGGER = LogManager.getLogger();
  private final FlexDataEntryJsonValueExtractor jsonValueExtractor;

  /**
   * The extractor is null-checked here, so createKey can use it without checking again.
   */
  public FlexDataEntryKeyExtractor(FlexDataEntryJsonValueExtractor jsonValueExtractor) {
    ValidationUtils.checkNull(jsonValueExtractor);
    this.jsonValueExtractor = jsonValueExtractor;
  }

  public AggregationKey createKey(
      final Collection<InfoElementId> keyInfoElementIds,
      final FlexFlowTemplateConfiguration config,
      final FlexDataEntry entry) {
    ValidationUtils.checkNull(keyInfoElementIds);
    ValidationUtils.checkNull(config);
    ValidationUtils.checkNull(entry);

    AggregationKey aggregationKey = new AggregationKey();
    for (InfoElementId infoElementId : keyInfoElementIds) {
      // A null field means the template does not define this id. The id is then either the no-key
      // element or gets skipped.
      final FlexFlowTemplateField field = config.getFlexFlowTemplateField(infoElementId);
      if (field != null) {
        // The entry is wrapped by makeNetFlowEntry again on every matching id, so each key field
        // reads from its own wrapper.
        final Object jsonObject =
            jsonValueExtractor.getValue(
                field, FlexFlowEntryFlowRecordImpl.makeNetFlowEntry(entry));
        // The resource id comes from the field's own info element id, not the loop variable.
        String resourceId =
            InfoElementsController.getResourceIdFromInfoElementId(field.getInfoElementId());
        aggregationKey.addInfoElementResourceIdValuePair(resourceId, jsonObject);
      } else if (SnmpInfoElements.LIVEACTION_NO_KEY_ELEMENT.getId().equals(infoElementId)) {
        String resourceId = InfoElementsController.getResourceIdFromInfoElementId(infoElementId);
        aggregationKey.addInfoElementResourceIdValuePair(resourceId, "");
      } else {
        // Skipped ids leave the key with fewer pairs than requested ids. An empty id collection
        // returns an empty key.
        LOGGER.warn("Unable to generate key for info element " + infoElementId);
      }
    }
    return aggregationKey;
  }
}
