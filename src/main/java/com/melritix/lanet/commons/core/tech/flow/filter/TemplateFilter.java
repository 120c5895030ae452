package com.melritix.lanet.commons.core.tech.flow.filter;

import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;

import java.io.Serializable;

/**
 * Per-template filter.
 */
public interface TemplateFilter extends Serializable {

    /**
     * Determines whether or not the given template must be retained.
     *
     * @param template the template
     * @return {@code true} if the template must be retained, {@code false} otherwise
     */
    boolean accept(BareTemplate template);
}
