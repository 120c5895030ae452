/*
 * Bundles a resolved long-term config with what is used to filter flows for it. That is a template
 * filter built from the technology definition's required and must-not-have fields, a resolved flex
 * filter, a hasFilter flag given by the caller, and the exporter ids the filter applies to. All
 * fields are final and set in the single constructor.
 */
package com.melritix.lanet.server.core.tech.netflow.longterm;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.tech.flow.filter.RequiredAndMustNotHaveFieldsFilter;

import java.io.Serializable;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResolvedLongTermReportConfigFilter implements Serializable {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ResolvedLongTermReportConfig resolvedConfig;
    private final TemplateFilter templateFilter;
    private final boolean hasFilter;
    private final Filter resolvedFlexFilter;
    private final Set<ExporterId> exporterIdsForFilter;


    public ResolvedLongTermReportConfigFilter(ResolvedLongTermReportConfig resolvedLongTermConfig, Filter resolvedFlexFilter, boolean hasFilter,
                                              Set<ExporterId> exporterIdsForFilter) {
        ValidationUtils.checkNull(resolvedLongTermConfig);
        ValidationUtils.checkNull(exporterIdsForFilter);

        // Stored as a copy made by the copy constructor, so this object keeps its own config
        // instance with the same search strings and empty-search flag.
        this.resolvedConfig = new ResolvedLongTermReportConfig(resolvedLongTermConfig);

        this.templateFilter = new RequiredAndMustNotHaveFieldsFilter(resolvedConfig.getFlowTechnologyTypeDefinition().getRequiredFields(),
                resolvedConfig.getFlowTechnologyTypeDefinition().getMustNotHaveFields());
        this.hasFilter = hasFilter;
        // The flex filter is not checked for null, and hasFilter is taken as given rather than
        // derived from it.
        this.resolvedFlexFilter = resolvedFlexFilter;
        // The exporter id set, checked for null above, is stored through toImmutableSet.
        this.exporterIdsForFilter = CollectionUtils.toImmutableSet(exporterIdsForFilter);
    }

    public ResolvedLongTermReportConfig getLongTermReportConfig() {
        return resolvedConfig;
    }

    public TemplateFilter getTemplateFilter() {
        return templateFilter;
    }

    public Filter getFilter() {
        return resolvedFlexFilter;
    }

    public Set<ExporterId> getFilterExporterIds() {
        return exporterIdsForFilter;
    }

    public boolean hasFilter() {
        return hasFilter;
    }
}
