package com.melritix.lanet.common.core.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.util.NFEntryUtil;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateFieldProcessing;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

/**
 * Utility class for extracting information from a {@link NetFlowEntry} corresponding to a given {@link InfoElementId},
 * in a processed form (a resolved form, for instance)
 * <p>
 */
public class DrillDownValueExtractor {

    /**
     * Returns the resolved value as an object, unlike ClientDrillDownStringValueExtractor, which
     * returns a localized string. It uses no client preferences or IP properties.
     */
    private final FlexFlowTemplateFieldProcessing flexTemplateProcessor = new FlexFlowTemplateFieldProcessing();

    private final CustomApplicationResolver customApplicationResolver;
    private final PortAssignmentsManager portAssignmentsManager;

    private final FlexFlowTemplateConfiguration allTemplateConfiguration;

    /**
     * Arguments are stored without checks. allTemplateConfiguration must be non-null, because
     * every extraction dereferences it.
     */
    public DrillDownValueExtractor(CustomApplicationResolver customApplicationResolver, PortAssignmentsManager portAssignmentsManager, FlexFlowTemplateConfiguration allTemplateConfiguration) {
        this.customApplicationResolver = customApplicationResolver;
        this.portAssignmentsManager = portAssignmentsManager;
        this.allTemplateConfiguration = allTemplateConfiguration;
    }

    /**
     * Extracts the processed information from a specified field of a given {@link NetFlowEntry}.
     *
     * @param flowEntry     The {@link NetFlowEntry} to process
     * @param infoElementId The field of the provided {@link NetFlowEntry} that is to be processed.
     * @return The processed information of the provided {@link InfoElementId}
     */
    public Object extractValue(NetFlowEntry flowEntry, InfoElementId infoElementId, FlexFlowOptionsManager optionsManager) {
        ValidationUtils.checkNull(flowEntry);
        ValidationUtils.checkNull(infoElementId);

        final FlexFlowTemplateField templateField = getFlexFlowTemplateField(infoElementId);
        // A null options manager is replaced by a fresh default one on each call, so NFEntryUtil
        // never receives null here.
        optionsManager = optionsManager != null ? optionsManager : new FlexFlowOptionsManager();

        final Object extractedValue = NFEntryUtil.getValueAt(templateField, flowEntry, optionsManager, allTemplateConfiguration,
                flexTemplateProcessor, customApplicationResolver, portAssignmentsManager);
        return extractedValue;
    }

    /**
     * Never returns null. An id unknown to the configuration gets the undefined-field placeholder,
     * so extraction still goes ahead for it.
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
