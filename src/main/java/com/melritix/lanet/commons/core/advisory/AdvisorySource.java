package com.melritix.lanet.commons.core.advisory;

/**
 * Lets callers add and remove listeners that receive its advisories.
 */
public interface AdvisorySource {
    /**
     * Add the advisory listener.
     *
     * @param listener the listener to add
     */
    void addAdvisoryListener(AdvisoryListener listener);

    /**
     * Remove the advisory listener.
     *
     * @param listener the listener to remove
     */
    void removeAdvisoryListener(AdvisoryListener listener);
}
