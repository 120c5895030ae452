/*
 * Base class that holds the supported report options, checked for null at construction, and hands
 * them to subclasses, which compare request values against them.
 */
package com.melritix.lanet.server.rest.reports.analytics.evaluators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.reports.analytics.AnalyticsReportSupportedOptions;

public abstract class AbstractTransparencyEvaluator implements TransparencyEvaluator {

    /**
     * Set once in the constructor and never reassigned.
     */
    private final AnalyticsReportSupportedOptions supportedOptions;

    public AbstractTransparencyEvaluator(final AnalyticsReportSupportedOptions supportedOptions) {
        ValidationUtils.checkNull(supportedOptions);

        this.supportedOptions = supportedOptions;
    }

    protected AnalyticsReportSupportedOptions getSupportedOptions() {
        return this.supportedOptions;
    }

}
