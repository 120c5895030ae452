/*
 * Supplies a single shared filter that rejects every template; the private constructor leaves
 * getInstance as the only way to obtain it.
 */
package com.melritix.lanet.commons.core.tech.flow.filter;

import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;

/**
 * Per-template filter that rejects everything.
 */
public final class RejectTemplateFilter implements TemplateFilter {

    private static final RejectTemplateFilter INSTANCE = new RejectTemplateFilter();

    private RejectTemplateFilter() {
    }

    public static RejectTemplateFilter getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean accept(BareTemplate template) {
        // The template is not examined, so even null is rejected without an exception.
        return false;
    }
}
