/*
 * Carries a system command that asks for a flow filter built from parsed ASA syslog variables for
 * one view. The constructor checks source, type, view and parsed map, stores them, and then fills
 * filterOnSet. getSource and getType meet the NFSystemRequest contract, and the other getters
 * expose the stored values.
 */
package com.melritix.lanet.remote.netflow.request.system;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public class NFSystemCreateASAParsedSyslogFlowFilterRequest implements NFSystemRequest {
    private static final long serialVersionUID = 1L;
    private NFViewId viewId;
    /**
     * The map is stored by reference, not copied, so later changes by the caller show through
     * getParsedVars.
     */
    private Map<String, String> parsedVars;
    private Set<FilterOn> filterOnSet;

    private Object source;
    private NFSystemCommands type;

    public NFSystemCreateASAParsedSyslogFlowFilterRequest(Object source, NFSystemCommands type, NFViewId viewId, Map<String, String> parsedResults) {
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(viewId);
        ValidationUtils.checkNull(parsedResults);

        this.source = source;
        this.type = type;
        this.viewId = viewId;
        this.parsedVars = parsedResults;

        // Runs after the fields are set. The method does not read parsedVars; it always yields the
        // two values IP and PROTOCOL_APPLICATION.
        populateFilterOnSetFromParsedResults();
    }

    private void populateFilterOnSetFromParsedResults() {
        filterOnSet = EnumSet.of(FilterOn.IP, FilterOn.PROTOCOL_APPLICATION);
    }

    /**
     * Returns the EnumSet itself, so a caller that changes it changes this request.
     */
    public Set<FilterOn> getFilterOnSet() {
        return filterOnSet;
    }

    public NFViewId getViewId() {
        return viewId;
    }

    public Map<String, String> getParsedVars() {
        return parsedVars;
    }

    @Override
    public Object getSource() {
        return source;
    }

    @Override
    public NFSystemCommands getType() {
        return type;
    }

}
