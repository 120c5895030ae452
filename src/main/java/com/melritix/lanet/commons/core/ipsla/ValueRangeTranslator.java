package com.melritix.lanet.commons.core.ipsla;

import com.melritix.commons.lang.ValueRange;

import java.util.List;

/**
 * This interface is used to describe a set of methods for classes that generate
 * numerical ranges from List&lt;T&gt; value and List&lt;U extends ValueRange<T>&gt;
 * range list values including the translation between values and ranges.
 *
 * @see com.melritix.lanet.commons.core.ipsla.UnsignedShortRangeTranslator
 */
public interface ValueRangeTranslator<T extends Comparable<T>, U extends ValueRange<T>> {
	/**
	 * Gets a sorted List&lt;T&gt; values for this class.
	 *
	 * @return a sorted List&lt;T&gt; value
	 */
    List<T> getValues();

    /**
	 * Gets a sorted List&lt;U&gt; range list values for this class.
     *
	 * @return a sorted List&lt;U&gt; range values
	 */
    List<U> getRangeValues();
}
