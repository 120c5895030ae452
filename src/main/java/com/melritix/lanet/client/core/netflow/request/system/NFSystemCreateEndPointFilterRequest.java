/*
 * Request marked @Immutable that carries a filter action, an isSourceIp flag, a list of
 * IpAddressRange values and a dialog flag. The source and command type sit in a wrapped
 * NFSystemRequestImpl, and getType and getSource delegate to it. The constructor checks its inputs
 * and rejects one action and type combination before it builds the wrapper.
 */
package com.melritix.lanet.client.core.netflow.request.system;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.remote.netflow.request.system.NFSystemRequest;

import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public class NFSystemCreateEndPointFilterRequest implements NFSystemRequest {
    private final NFSystemRequestImpl request;
    private final FilterEntryAction filterAction;
    private final boolean sourceIp;
    private final List<IpAddressRange> ipRangeList;
    private final boolean displayDialog;


    public NFSystemCreateEndPointFilterRequest(Object source, NFSystemCommands type, FilterEntryAction filterAction, boolean isSourceIp, List<IpAddressRange> ipRangeList, boolean displayDialog) {

        // Source and type are checked here as well as inside NFSystemRequestImpl, so that the
        // type.equals call below cannot run on a null type.
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(filterAction);
        ValidationUtils.checkNull(ipRangeList);

        // Example: type ADD_FLOW_FILTER with action SHOW throws IllegalArgumentException. Any
        // other type, or any other action with ADD_FLOW_FILTER, passes.
        if (type.equals(NFSystemCommands.ADD_FLOW_FILTER) && filterAction.equals(FilterEntryAction.SHOW))
            throw new IllegalArgumentException("The show filter action is not currently supported for add filter operations");

        this.request = new NFSystemRequestImpl(source, type);
        this.filterAction = filterAction;
        this.sourceIp = isSourceIp;
        // The list is kept as the same reference the caller passed, and nothing here copies or
        // wraps it.
        this.ipRangeList = ipRangeList;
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

    public boolean shouldDisplayDialog() {
        return this.displayDialog;
    }

    public boolean isSourceIp() {
        return sourceIp;
    }

    public List<IpAddressRange> getIpRangeList() {
        return ipRangeList;
    }
}
