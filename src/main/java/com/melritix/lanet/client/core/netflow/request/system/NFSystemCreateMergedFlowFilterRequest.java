package com.melritix.lanet.client.core.netflow.request.system;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.remote.netflow.request.system.NFSystemRequest;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.jcip.annotations.Immutable;

/**
 * This request is sent to the client when filters are to be created for multiple/merged flows.
 * <p/>
 * The filters are based on the provided flowIds and the filter action specified.
 * If the provided filter action is {@code FilterEntryAction.ADD},
 * then clients must get the details of the given flows and add entries to the filter list for each flowId.
 */
@Immutable
public class NFSystemCreateMergedFlowFilterRequest implements NFSystemRequest {
    private final NFSystemRequestImpl request;
    private final FilterEntryAction filterAction;
    private final Set<UUID> flowIdList;
    private final boolean displayDialog;


    public NFSystemCreateMergedFlowFilterRequest(Object source, NFSystemCommands type,
                                           FilterEntryAction filterAction, Set<UUID> flowIdList, boolean displayDialog) {
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(filterAction);
        // An empty set passes this check, so a request with no flow ids can be built.
        ValidationUtils.checkNull(flowIdList);

        // The SHOW action is refused for ADD_FLOW_FILTER, as in the other filter requests.
        if (type.equals(NFSystemCommands.ADD_FLOW_FILTER) && filterAction.equals(FilterEntryAction.SHOW))
            throw new IllegalArgumentException("The show filter action is not currently supported for add filter operations");

        this.request = new NFSystemRequestImpl(source, type);
        this.filterAction = filterAction;
        // The LinkedHashSet copy keeps the caller's iteration order, so entries can be handled in
        // the order given. The unmodifiable view stops callers of getFlowIdList from changing it.
        this.flowIdList = Collections.unmodifiableSet(new LinkedHashSet<UUID>(flowIdList));
        this.displayDialog = displayDialog;
    }

    @Override public NFSystemCommands getType() {
        return this.request.getType();
    }

    @Override public Object getSource() {
        return this.request.getSource();
    }

    public FilterEntryAction getFilterAction() {
        return this.filterAction;
    }

    public Set<UUID> getFlowIdList() {
        return flowIdList;
    }

    public boolean shouldDisplayDialog() {
        return this.displayDialog;
    }
}
