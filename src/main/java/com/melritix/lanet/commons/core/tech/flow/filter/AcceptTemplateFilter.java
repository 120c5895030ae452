/*
 * Supplies a single shared filter that accepts every template; the private constructor leaves
 * getInstance as the only way to obtain it.
 */
package com.melritix.lanet.commons.core.tech.flow.filter;

import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;

/**
 * Per-template filter that accepts everything.
 */
public final class AcceptTemplateFilter implements TemplateFilter {

    private static final AcceptTemplateFilter INSTANCE = new AcceptTemplateFilter();

    private AcceptTemplateFilter() {
    }

    public static AcceptTemplateFilter getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean accept(BareTemplate template) {
        // The template is not examined, so even null is accepted without an exception.
        return true;
    }
}
