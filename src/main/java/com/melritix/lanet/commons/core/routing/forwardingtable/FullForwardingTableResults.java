package com.melritix.lanet.commons.core.routing.forwardingtable;

import com.melritix.commons.util.ValidationUtils;

import java.util.Date;

/**
 * This has the same either-a-table-or-an-error shape as ForwardingTableResults. The argument is
 * checked with ValidationUtils.checkNull after the super call.
 */
public class FullForwardingTableResults extends AbstractForwardingTableResults {

    private final FullForwardingTable forwardingTable;

    /**
     * Constructor with results
     * @param insertionTime the insert time
     * @param forwardingTable the entries to put in this forwarding table
     */
    public FullForwardingTableResults(Date insertionTime, FullForwardingTable forwardingTable) {
        super(insertionTime, null);
        ValidationUtils.checkNull(forwardingTable);
        this.forwardingTable = forwardingTable;
    }

    /**
     * Constructor with error
     * @param insertionTime the insert time
     * @param errorMessage error message
     */
    public FullForwardingTableResults(Date insertionTime, String errorMessage) {
        super(insertionTime, errorMessage);
        ValidationUtils.checkNull(errorMessage);
        // In the error variant, getForwardingTable returns null.
        this.forwardingTable = null;
    }

    public FullForwardingTable getForwardingTable() {
        return forwardingTable;
    }
}
