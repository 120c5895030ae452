/*
 * Turns one field of a flow record into display text. It looks up the template field for the info
 * element in the configuration given at construction, and uses the manager's undefined template
 * field when the configuration has none. It then reads the value from the flow with FlexEntryUtil
 * and the port assignments manager, and formats it with that field's display formatter.
 */
package com.melritix.lanet.common.core.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.flexentry.util.FlexEntryUtil;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.Locale;

public class ServerDrillDownStringValueExtractor implements DrillDownStringValueExtractor {
  private final PortAssignmentsManager portAssignmentsManager;
  private final FlexFlowTemplateConfiguration allTemplateConfiguration;

  public ServerDrillDownStringValueExtractor(PortAssignmentsManager portAssignmentsManager, FlexFlowTemplateConfiguration allTemplateConfiguration) {
    this.portAssignmentsManager = portAssignmentsManager;
    this.allTemplateConfiguration = allTemplateConfiguration;
  }

  @Override
  public String extractString(InfoElementId infoElementId, NetFlowEntry flow, FlexFlowOptionsManager optionsManager) {
    ValidationUtils.checkNull(infoElementId);
    ValidationUtils.checkNull(flow);
    FlexFlowTemplateField templateField = getFlexFlowTemplateField(infoElementId);
    // A null options manager is replaced by a new, empty one on each call.
    optionsManager = optionsManager != null ? optionsManager : new FlexFlowOptionsManager();
    FlexFlowFieldValue<?, ?> flexFlowValue = FlexEntryUtil.getValueAt(templateField, flow, optionsManager, this.portAssignmentsManager);
    // The default locale is used, so the same value can format differently on JVMs with different
    // locale settings.
    String displayString = templateField.getViewComponents().getDisplayFormatter().getDisplayString(flexFlowValue, Locale.getDefault());
    return displayString;
  }

  private FlexFlowTemplateField getFlexFlowTemplateField(InfoElementId infoElementId) {
    ValidationUtils.checkNull(infoElementId);
    FlexFlowTemplateField templateField = this.allTemplateConfiguration.getFlexFlowTemplateField(infoElementId);
    // A field found in the configuration always takes priority over the undefined fallback.
    if (templateField != null) {
      return templateField;
    } else {
      new FlexFlowTemplateConfigurationManager();
      // Returns the undefined template field for this ID instead of null, so extractString always
      // has a field to read and format.
      return FlexFlowTemplateConfigurationManager.getUndefinedTemplateField(infoElementId);
    }
  }
}
