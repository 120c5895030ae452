/*
 * Builds the drill-down for a system diagnostics alert: it takes a node id and name response from
 * the caller's supplier and wraps it in a page drill-down source field of type NODE.
 */
package com.melritix.lanet.server.core.alerts2.drilldown;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.AlertDisplaySourceFieldType;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.PageDrilldownSourceField;
import com.melritix.lanet.server.rest.responses.NodeIdNameResponse;

import java.util.function.Supplier;

public class AlertSystemDiagnosticsDrilldownDefinition implements AlertDrilldownDefinition<PageDrilldownSourceField, NodeIdNameResponse> {

    @Override
    public PageDrilldownSourceField extractDrilldownSourceField(final Supplier<NodeIdNameResponse> requiredFieldsExtractor) {
        ValidationUtils.checkNull(requiredFieldsExtractor);
        // The supplier is called once, after the null check, and its result is passed on as
        // returned.
        final NodeIdNameResponse nodeIdNameResponse = requiredFieldsExtractor.get();

        return new PageDrilldownSourceField(AlertDisplaySourceFieldType.NODE, nodeIdNameResponse);
    }
}
