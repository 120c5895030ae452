package com.melritix.lanet.commons.core.advisory;

/**
 * Receives each advisory from a source it was added to.
 */
public interface AdvisoryListener {
    /**
     * Notify the advisory.
     *
     * @param advisory the advisory
     */
    void advisoryReceived(Advisory advisory);
}
