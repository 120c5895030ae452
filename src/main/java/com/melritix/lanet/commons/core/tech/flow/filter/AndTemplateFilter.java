/*
 * Combines template filters with logical AND: a template is accepted only if each held filter
 * accepts it, checked in list order.
 */
package com.melritix.lanet.commons.core.tech.flow.filter;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;

import java.util.Arrays;
import java.util.List;

public final class AndTemplateFilter implements TemplateFilter {

    private final List<TemplateFilter> filters;

    public AndTemplateFilter(TemplateFilter... filters) {
        this(Arrays.asList(filters));
    }

    public AndTemplateFilter(List<TemplateFilter> filters) {
        if (filters == null) {
            throw new IllegalArgumentException("filters is null");
        }
        this.filters = CollectionUtils.toImmutableList(filters);
    }

    @Override
    public boolean accept(BareTemplate template) {
        if (template == null) {
            throw new IllegalArgumentException("template is null");
        }
        // Stops at the first rejecting filter, so later filters are not called. With an empty list
        // the loop never runs and every non-null template is accepted.
        for (TemplateFilter filter : filters) {
            if (!filter.accept(template)) {
                return false;
            }
        }
        return true;
    }
}
