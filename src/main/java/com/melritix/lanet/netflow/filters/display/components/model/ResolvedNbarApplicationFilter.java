/*
 * Holds an NBAR application values filter of Long values, built either from an existing
 * NbarApplicationFilter or from a values string. The list and text are read directly from the
 * inner filter.
 */
package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public class ResolvedNbarApplicationFilter implements ResolvedValuesFilter<Long>, Serializable {

    /**
     * Inner filter that both getters read; it is always created by
     * NbarApplicationFilter.newInstance.
     */
    private final ValuesFilter<Long> settings;

    private ResolvedNbarApplicationFilter(ValuesFilter<Long> settings) {
        this.settings = settings;
    }

    public static ResolvedNbarApplicationFilter newInstance(NbarApplicationFilter filter) {
        ValidationUtils.checkNull(filter);

        // A new filter is built from the argument rather than keeping the argument itself.
        NbarApplicationFilter copy = NbarApplicationFilter.newInstance(filter);
        return new ResolvedNbarApplicationFilter(copy);
    }

    public static ResolvedNbarApplicationFilter newInstance(String valuesString) {
        ValidationUtils.checkNull(valuesString);

        // The string is parsed into a new filter; null is rejected first.
        NbarApplicationFilter copy = NbarApplicationFilter.newInstance(valuesString);
        return new ResolvedNbarApplicationFilter(copy);
    }

    @Override
    public List<Long> getValuesList() {
        return settings.getValuesList();
    }

    @Override
    public String getValuesString() {
        return settings.getValuesString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !getClass().equals(obj.getClass())) {
            return false;
        }
        final ResolvedNbarApplicationFilter other = (ResolvedNbarApplicationFilter) obj;
        // Equality is by the Long value lists, in order.
        return this.getValuesList().equals(other.getValuesList());
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // The hash comes only from the inner filter's hashCode.
        hash = 29 * hash + (this.settings != null ? this.settings.hashCode() : 0);
        return hash;
    }

}
