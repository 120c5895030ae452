package com.melritix.lanet.commons.core.routing.forwardingtable;

import java.util.Date;

/**
 * Expected results from a forwarding table to be sent back to the UI.
 */
public class ForwardingTableResults extends AbstractForwardingTableResults {

    /** Raw forwarding table */
    private final ForwardingTable forwardingTable;

    /**
     * Constructor with results
     * @param insertionTime of the forwarding table
     * @param forwardingTable updated entry list
     */
    public ForwardingTableResults(Date insertionTime, ForwardingTable forwardingTable) {
        // A result holds either a table or an error message. This variant passes a null error up
        // and requires a non-null table.
        super(insertionTime, null);

        if (forwardingTable == null) {
            throw new IllegalArgumentException("forwardingTable is null");
        }

        this.forwardingTable = forwardingTable;
    }

    /**
     * Constructor with error
     * @param insertionTime of the forwarding table
     * @param errorMessage error message
     */
    public ForwardingTableResults(Date insertionTime, String errorMessage) {
        // In the error variant, getForwardingTable returns null. The null check comes after super
        // because super must be the first statement.
        super(insertionTime, errorMessage);

        if (errorMessage == null) {
            throw new IllegalArgumentException("errorMessage is null");
        }

        this.forwardingTable = null;
    }

    /**
     * @return the raw forwarding table
     */
    public ForwardingTable getForwardingTable() {
        return forwardingTable;
    }
}
