/*
 * Accepts a template according to whether it holds the given info element identifiers, leaving the
 * check itself to the template's own hasInfoElementIds method.
 */
package com.melritix.lanet.commons.core.tech.flow.filter;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.util.Arrays;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Per-template filter that accepts only templates having all of the required info element identifiers.
 */
@Immutable
public final class RequiredFieldsTemplateFilter implements TemplateFilter {

    private final List<InfoElementId> infoElementIds;

    /**
     * The varargs form wraps the arguments with Arrays.asList and hands them to the list
     * constructor, which does the null check and stores an immutable list.
     */
    public RequiredFieldsTemplateFilter(InfoElementId... infoElementIds) {
        this(Arrays.asList(infoElementIds));
    }

    public RequiredFieldsTemplateFilter(List<InfoElementId> infoElementIds) {
        if (infoElementIds == null) {
            throw new IllegalArgumentException("infoElementIds is null");
        }
        this.infoElementIds = CollectionUtils.toImmutableList(infoElementIds);
    }

    @Override
    public boolean accept(BareTemplate template) {
        // A null template is rejected with IllegalArgumentException before any identifier is
        // looked up.
        if (template == null) {
            throw new IllegalArgumentException("template is null");
        }
        return template.hasInfoElementIds(infoElementIds);
    }
}
