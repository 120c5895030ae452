/*
 * Holds the port assignments, flex options and extra field mappers that are needed to read a field
 * value from a flex data entry, so that a caller only has to supply the field and the entry.
 * getValue hands all of these to FlexEntryUtil.getJsonValueAt.
 */
package com.melritix.lanet.server.rest.reports.parsers.flex;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.flexentry.util.FlexEntryUtil;
import com.melritix.lanet.commons.core.flexentry.util.FlexFieldMapper;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;

import java.util.Collections;
import java.util.List;

/**
 * Pulls the JsonValue for the relevant field out of a given dataEntry for use in Reports.
 *
 */
public class FlexDataEntryJsonValueExtractor {

    private final PortAssignmentsManager portAssignmentsManager;
    private final FlexFlowOptionsManager optionsManager;
    private final List<FlexFieldMapper> additionalMappers;

    public FlexDataEntryJsonValueExtractor(PortAssignmentsManager portAssignmentsManager,
                                           FlexFlowOptionsManager optionsManager,
                                           List<FlexFieldMapper> additionalMappers){

        this.portAssignmentsManager = portAssignmentsManager;
        // A null options manager is replaced by a freshly constructed default, so getValue always
        // has one to pass on.
        this.optionsManager = optionsManager == null ? new FlexFlowOptionsManager() : optionsManager;
        //make defensive copy of additionalMappers and ensure it's immutable
        this.additionalMappers = additionalMappers == null ? Collections.emptyList() : CollectionUtils.toImmutableList(additionalMappers);
    }

    /**
     * The field must be non-null; the entry and the port assignments manager are passed through
     * unchecked.
     */
    public Object getValue(FlexFlowTemplateField field, FlexDataEntry flexDataEntry) {
        ValidationUtils.checkNull(field);
        ValidationUtils.checkNull(field);
        return FlexEntryUtil.getJsonValueAt(field, flexDataEntry, optionsManager, additionalMappers, portAssignmentsManager);
    }
}
