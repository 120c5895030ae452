package com.melritix.lanet.client.core.netflow.request.system;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.remote.netflow.request.system.NFSystemRequest;

/**
 * This request is sent to the client when a filter is to be created based on a specific subnet.
 * <p/>
 * The filters are based on the subnet address/mask and the filter action specified.
 * If the provided filter action is {@code FilterEntryAction.ADD},
 * then clients must add an entry to the filter list for the configured subnet.
 */
public class NFSystemCreateSubnetFilterRequest implements NFSystemRequest {
    private final NFSystemRequestImpl request;
    private final FilterEntryAction filterAction;
    /**
     * This boolean field has the same name as the Object constructor parameter. Inside the
     * constructor, a plain "source" means the parameter, and this.source means the flag.
     */
    private final boolean source;
    private final Ipv4Subnet subnet;
    private final boolean displayDialog;


    public NFSystemCreateSubnetFilterRequest(Object source, NFSystemCommands type, FilterEntryAction filterAction,
                                             boolean isSource, Ipv4Subnet subnet, boolean displayDialog) {

        // Here source is the Object parameter, not the boolean field.
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(filterAction);
        ValidationUtils.checkNull(subnet);

        // The SHOW action is refused for ADD_FLOW_FILTER, as in the other filter requests.
        if (type.equals(NFSystemCommands.ADD_FLOW_FILTER) && filterAction.equals(FilterEntryAction.SHOW))
            throw new IllegalArgumentException("The show filter action is not currently supported for add filter operations");

        // The Object source goes into the holder; getSource returns it, and isSource returns the
        // flag.
        this.request = new NFSystemRequestImpl(source, type);
        this.filterAction = filterAction;
        this.source = isSource;
        this.subnet = subnet;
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

    public boolean isSource() {
        return source;
    }

    public Ipv4Subnet getSubnet() {
        return subnet;
    }

    public boolean shouldDisplayDialog() {
        return this.displayDialog;
    }
}
