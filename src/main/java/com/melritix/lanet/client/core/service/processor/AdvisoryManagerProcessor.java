package com.melritix.lanet.client.core.service.processor;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.CSPAdvisoryManager;
import com.melritix.lanet.commons.core.advisory.Advisory;
import com.melritix.lanet.commons.core.advisory.AdvisoryListener;

/**
 * Adapter between remote advisory manager and CSP advisory manager. Received advisories are passed on to the local
 * advisory manager.
 */
public class AdvisoryManagerProcessor implements AdvisoryListener {

    /** The local advisory manager. */
    private final CSPAdvisoryManager advisoryManager;

    /**
     * Construct an advisory manager processor with the given advisory manager.
     *
     * @param advisoryManager advisory manager
     */
    public AdvisoryManagerProcessor(final CSPAdvisoryManager advisoryManager) {
        // Checked once here so that advisoryReceived can forward without a null check.
        ValidationUtils.checkNull(advisoryManager);

        this.advisoryManager = advisoryManager;
    }

    /**
     * Notify the manager that an advisory was received.
     *
     * @param advisory an advisory that has been received
     */
    @Override
    public void advisoryReceived(final Advisory advisory) {
        // Forwarded on the calling thread with no lock, unlike the other processors.
        ValidationUtils.checkNull(advisory);

        this.advisoryManager.fireAdvisoryReceived(advisory);
    }
}
