/*
 * Turns one field of a flow record into a display string. The info element id is first resolved to
 * a template field from the shared template configuration, falling back to the undefined template
 * field for that id. The field, the flow and every collaborator held by the instance are then
 * passed to NFEntryUtil.getStringValueAt, which does the actual formatting. All collaborators are
 * fixed at construction and reused on every call; only the options manager varies per call.
 */
package com.melritix.lanet.common.core.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.util.NFEntryUtil;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateFieldProcessing;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.Locale;

public class ClientDrillDownStringValueExtractor implements DrillDownStringValueExtractor {
    private final ClientPreferences clientPreferences;
    /**
     * One field-processing helper is created per extractor and handed to every extraction call, so
     * all calls on this instance share it.
     */
    private final FlexFlowTemplateFieldProcessing flexTemplateProcessor = new FlexFlowTemplateFieldProcessing();
    private final CustomApplicationResolver customApplicationResolver;
    private final PortAssignmentsManager portAssignmentsManager;
    private final FlexFlowTemplateConfiguration allTemplateConfiguration;
    private final IpAddressProperties ipAddressProperties;

    public ClientDrillDownStringValueExtractor(ClientPreferences clientPreferences, CustomApplicationResolver customApplicationResolver, PortAssignmentsManager portAssignmentsManager, FlexFlowTemplateConfiguration allTemplateConfiguration, IpAddressProperties ipAddressProperties) {
        this.clientPreferences = clientPreferences;
        this.customApplicationResolver = customApplicationResolver;
        this.portAssignmentsManager = portAssignmentsManager;
        this.allTemplateConfiguration = allTemplateConfiguration;
        this.ipAddressProperties = ipAddressProperties;
    }

    /**
     * Both infoElementId and flow must be non-null, as ValidationUtils.checkNull enforces. A null
     * optionsManager is replaced by a fresh FlexFlowOptionsManager for this call only and is not
     * stored. Formatting uses the JVM default locale read at call time, so the same flow can
     * render differently on hosts with different default locales.
     */
    @Override
    public String extractString(InfoElementId infoElementId, NetFlowEntry flow, FlexFlowOptionsManager optionsManager) {
        ValidationUtils.checkNull(infoElementId);
        ValidationUtils.checkNull(flow);
        final FlexFlowTemplateField templateField = getFlexFlowTemplateField(infoElementId);
        optionsManager = optionsManager != null ? optionsManager : new FlexFlowOptionsManager();
        return NFEntryUtil.getStringValueAt(Locale.getDefault(), templateField, flow, optionsManager, flexTemplateProcessor, allTemplateConfiguration, customApplicationResolver, portAssignmentsManager, clientPreferences, ipAddressProperties);
    }

    /**
     * Looks the id up in the shared template configuration. When the configuration has no field
     * for it, the undefined template field for that same id is returned instead of null, so
     * extraction still proceeds for unknown ids.
     */
    private FlexFlowTemplateField getFlexFlowTemplateField(InfoElementId infoElementId) {
        ValidationUtils.checkNull(infoElementId);
        final FlexFlowTemplateField templateField = allTemplateConfiguration.getFlexFlowTemplateField(infoElementId);
        if (templateField != null) {
            return templateField;
        }

        new FlexFlowTemplateConfigurationManager();
        return FlexFlowTemplateConfigurationManager.getUndefinedTemplateField(infoElementId);
    }
}
