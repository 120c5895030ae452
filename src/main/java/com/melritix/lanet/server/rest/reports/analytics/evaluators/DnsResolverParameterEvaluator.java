/*
 * Checks the wait-for-DNS-resolution flag against whether the supported options allow waiting. The
 * flag may be anything when they do, and must be false when they do not.
 */
package com.melritix.lanet.server.rest.reports.analytics.evaluators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.reports.analytics.AnalyticsReportSupportedOptions;

public final class DnsResolverParameterEvaluator extends AbstractSingleParameterEvaluator<Boolean> {

    public DnsResolverParameterEvaluator(AnalyticsReportSupportedOptions supportedOptions) {
        super(supportedOptions);
    }

    @Override
    protected QueryParameterType<Boolean> getEvaluatingParameterType() {
        return QueryParameterType.SHOULD_WAIT_FOR_DNS_RESOLUTION;
    }

    @Override
    protected boolean evaluateParameter(String requestingUserId, Boolean waitForDnsResolution) {
        ValidationUtils.checkNull(requestingUserId);
        // The Boolean is checked for null here, before the unboxing in the negation below.
        ValidationUtils.checkNull(waitForDnsResolution);

        final boolean dnsResolutionSupported = this.getSupportedOptions().supportWaitForDnsResolution();

        // If DNS resolution is supported, any value of the parameter is accepted.
        if (dnsResolutionSupported) {
            return true;
        }
        // If DNS resolution is not supported, the parameter must be "false".
        else {
            // Example: with options lacking DNS support, a flag of true gives false (rejected) and
            // a flag of false gives true.
            return !waitForDnsResolution;
        }
    }
}
