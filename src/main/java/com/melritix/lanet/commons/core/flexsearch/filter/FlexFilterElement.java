package com.melritix.lanet.commons.core.flexsearch.filter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * One filter predicate: an info element, an operator and the value the element is compared with.
 * Without an operator the element must equal the value. T is the type of the value, which may
 * differ from the element's own value type, e.g. an address range for an address element.
 */
@Immutable
public final class FlexFilterElement<T> implements Serializable {

    private final InfoElement<?> infoElement;
    private final FlexFilterOperator flexFilterOperator;
    private final T value;

    public FlexFilterElement(InfoElement<?> infoElement, T value) {
        this(infoElement, FlexFilterOperator.EQUALS, value);
    }

    public FlexFilterElement(InfoElement<?> infoElement, FlexFilterOperator flexFilterOperator, T value) {
        ValidationUtils.checkNull(infoElement);
        ValidationUtils.checkNull(flexFilterOperator);
        this.infoElement = infoElement;
        this.flexFilterOperator = flexFilterOperator;
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public InfoElement<T> getInfoElement() {
        return (InfoElement<T>) infoElement;
    }

    public FlexFilterOperator getFlexFilterOperator() {
        return flexFilterOperator;
    }

    public T getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FlexFilterElement<?> that = (FlexFilterElement<?>) o;
        return infoElement.equals(that.infoElement) && flexFilterOperator == that.flexFilterOperator && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(infoElement, flexFilterOperator, value);
    }

    @Override
    public String toString() {
        return "FlexFilterElement [infoElement=" + infoElement.getName() + ", operator=" + flexFilterOperator.getOperatorString() + ", value=" + value + "]";
    }
}
