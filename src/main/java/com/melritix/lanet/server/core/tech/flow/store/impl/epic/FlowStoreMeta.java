/*
 * Describes the metadata kept for a band's stored flow data: template and record counts for flow
 * and options data, and filter-based template checks whose boxed Boolean and Integer results may
 * be null.
 */
package com.melritix.lanet.server.core.tech.flow.store.impl.epic;

import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;

public interface FlowStoreMeta {
    boolean isOptionsRecordCountReliable();

    int getFlowTemplateCount();
    int getFlowRecordCount();
    int getOptionsTemplateCount();
    int getOptionsRecordCount();

    boolean isTemplatesIndexed();
    Boolean hasTemplateRecord(TemplateFilter filter);
    Boolean hasDataRecord(TemplateFilter filter);
    Integer getTemplateRecordCount(TemplateFilter filter);
    Integer getDataRecordCount(TemplateFilter filter);
}
