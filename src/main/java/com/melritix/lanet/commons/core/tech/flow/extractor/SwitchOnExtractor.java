package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.Objects;

/**
 * Extractor that will select another extractor to fetch a value based on another value.
 *
 * @param <S> Object type used as the base of the extraction.
 * @param <V> Type of the value extracted.
 */
class SwitchOnExtractor<S, V> extends PortableExtractor<S, V> {
    protected final PortableExtractor<? super S, ? extends Number> caseSelector;
    /**
     * Case order is significant because the selector's value is a position in this list.
     * Reordering the cases changes which extractor runs.
     */
    protected final ImmutableList<? extends PortableExtractor<? super S, ? extends V>> cases;

    /**
     * SwitchOnExtractor constructor where the value extracted depends on another value. The value returned by the case
     * selector is the index of the selected extractor in the list.
     *
     * @param caseSelector An extractor that will fetch the index of the case to use.
     * @param cases        List of all cases that can be extracted.
     */
    public SwitchOnExtractor(PortableExtractor<? super S, ? extends Number> caseSelector,
                             ImmutableList<? extends PortableExtractor<? super S, ? extends V>> cases) {
        ValidationUtils.checkNull(caseSelector);
        // An empty cases list is accepted, and every extraction then returns null.
        ValidationUtils.checkNull(cases);

        this.caseSelector = caseSelector;
        this.cases = cases;
    }

    @Override
    public V extract(S source) {
        Number selection = caseSelector.extract(source);

        // A null selection yields null without consulting any case.
        if (selection == null) {
            return null;
        }
        // intValue truncates and narrows: 1.9 selects case 1, -0.5 selects case 0, and the long
        // 4294967297 wraps to 1.
        int index = selection.intValue();
        // Out-of-range indexes return null instead of throwing. With three cases, -1 and 3 both
        // give null.
        if (index < 0 || index >= cases.size()) {
            return null;
        }
        return cases.get(index).extract(source);
    }

    @Override
    public PortableExtractor<S, V> optimize() {
        // Each case is optimized into a new immutable list in the same order, so existing indexes
        // keep selecting the same case.
        return ExtractorClassUtils.getOptimizedCopy(this,
                OptimizedSwitchOnExtractor.class,
                () -> Arrays.asList(caseSelector, cases),
                () -> Arrays.asList(PortableExtractor.class, ImmutableList.class),
                () -> Arrays.asList(caseSelector.optimize(),
                        cases.stream().map(PortableExtractor::optimize).collect(ImmutableCollectors.toImmutableList())));
    }

    protected PortableExtractor<S, V> wrapInOriginalOptimizedClass() {
        return new OptimizedSwitchOnExtractor<>(caseSelector, cases);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SwitchOnExtractor)) return false;
        SwitchOnExtractor<?, ?> soe = (SwitchOnExtractor<?, ?>) o;
        return Objects.equals(caseSelector, soe.caseSelector)
                && Objects.equals(cases, soe.cases);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(caseSelector, cases);
    }

    @Override
    public final String toString() {
        return "SwitchOnExtractor[caseSelector=" + caseSelector + ",cases=" + cases + ']';
    }
}
