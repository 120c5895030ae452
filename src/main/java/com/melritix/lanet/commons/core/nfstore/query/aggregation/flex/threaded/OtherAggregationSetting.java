/*
 * Abstract, immutable pairing of an info element with the value of its type T that stands for the
 * "other" key. Subclasses fix T and inherit the two accessors.
 */
package com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.threaded;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public abstract class OtherAggregationSetting<T extends Serializable> implements Serializable {

    private final InfoElement<T> infoElement;
    private final T valueOfOther;

    public OtherAggregationSetting(final InfoElement<T> infoElement, final T valueOfOther) {
        // Both arguments go to ValidationUtils.checkAllNull before they are stored.
        ValidationUtils.checkAllNull(infoElement, valueOfOther);
        this.infoElement = infoElement;
        this.valueOfOther = valueOfOther;
    }

    /**
     * Returns the infoElement field, and getOtherKey returns valueOfOther; the accessor names
     * differ from the field names.
     */
    public InfoElement<T> getKeyInfoElement() {
        return this.infoElement;
    }

    public T getOtherKey() {
        return this.valueOfOther;
    }

}
