package com.melritix.lanet.commons.core.routing.forwardingtable;

import java.io.Serializable;
import java.util.Date;

/**
 * Contains the abstract information for forwarding table results. Includes the insertion time and
 * error message.
 */
abstract class AbstractForwardingTableResults implements Serializable {

    /**
     * The time when the forwarding table was inserted into the database.
     */
    private final Date insertionTime;

    /**
     * An error message associated with the forwarding table if one could not be obtained from the
     * device, null if no error.
     */
    private final String errorMessage;

    /**
     * Creates new forwarding table results.
     *
     * @param insertionTime the time when the forwarding table was inserted into the database;
     *                      cannot be null
     * @param errorMessage  the error message, or null if the forwarding table was successfully
     *                      retrieved
     */
    public AbstractForwardingTableResults(Date insertionTime, String errorMessage) {
        // Checked before copying, since getTime on null would throw NullPointerException instead
        // of this message.
        if (insertionTime == null) {
            throw new IllegalArgumentException("insertionTime is null");
        }

        // Defensive copy, so a later setTime on the caller's Date does not change these results;
        // getInsertionTime copies again on the way out.
        this.insertionTime = new Date(insertionTime.getTime());
        this.errorMessage = errorMessage;
    }

    /**
     * Returns true if the forwarding table data could not be retrieved for some reason, false if it
     * was successfully retrieved.
     *
     * @return true if the forwarding table data could not be retrieved for some reason, false if it
     *         was successfully retrieved
     */
    public boolean isErrored() {
        // Any non-null message, even an empty one, marks the results as errored.
        return errorMessage != null;
    }

    /**
     * Returns the time when the forwarding table was inserted into the database.
     *
     * @return a copy of the time when the forwarding table was inserted into the database
     */
    public Date getInsertionTime() {
        Date insertionTime = new Date(this.insertionTime.getTime());
        return insertionTime;
    }

    /**
     * Returns the error message to be displayed to the user if some problem occurred which
     * prevented retrieving the forwarding table. Will be null if no error occurred.
     *
     * @return the error message to be displayed to the user if some problem occurred which
     *         prevented retrieving the forwarding table, null if no error occurred
     */
    public String errorMessage() {
        return errorMessage;
    }
}
