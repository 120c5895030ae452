package com.melritix.lanet.netflow.filters.display;

import com.melritix.commons.util.AbstractValueMatcher;
import com.melritix.commons.util.ReturnObjectValueMatcher;
import com.melritix.commons.util.ValueMatcher;
import com.melritix.commons.validator.Validator;

import java.io.Serializable;

/**
 * Utility to create common types of ValueMatchers.
 *
 * @param <V> The type of Value for objects this can match against
 */
public class ValueMatchers<V> implements Serializable {

	
	/**
	 * Create a ValueMatcher that will never match.
	 * @return The ValueMatcher.
	 */
	public ValueMatcher<V> matchNone() {
		return new AbstractValueMatcher<V>() {

			@Override
			public boolean matches(V valueObject) {
				return false;
			}
		};
	}
	
	
	/**
	 * Create a ValueMatcher that will match any value.
	 * @return The ValueMatcher.
	 */
	public ValueMatcher<V> matchAll() {
		return new AbstractValueMatcher<V>() {

			@Override
			public boolean matches(V valueObject) {
				return true;
			}
		};
	}
	
	
	/**
	 * Wrap a validator in a ValueMatcher.
	 * @param validator The validator.
	 * @return The ValueMatcher.
	 * @throws IllegalArgumentException If the validator is null.
	 */
	public ValueMatcher<V> validatorMatcher(final Validator<V> validator) {
		// The check runs when the matcher is built, so a null validator fails here rather than on
		// the first match.
		if(validator == null) {
			throw new IllegalArgumentException("validator is null");
		}
		return new AbstractValueMatcher<V>() {

			@Override
			public boolean matches(V valueObject) {
				// A null value never reaches the validator and never matches.
				if(valueObject != null) {
					return validator.validate(valueObject);
				} else {
					return false;
				}
			}
		};
	}
	
	
	/**
	 * Wrap a ReturnObjectValueMatcher in a ValueMatcher.
	 * @param returnObjectValueMatcher The ReturnObjectValueMatcher to wrap.
	 * If null, then the returned ValueMatcher will match everything.
	 * @return The ValueMatcher.
	 */
	public ValueMatcher<V> getWrappedReturnObjectValueMatcher(
		final ReturnObjectValueMatcher<V, ?> returnObjectValueMatcher) {
		
		// A null wrapped matcher gives a matcher that accepts every value, including null.
		if(returnObjectValueMatcher == null) {
			return matchAll();
		}
		return new AbstractValueMatcher<V>() {

			@Override
			public boolean matches(V valueObject) {
				if(valueObject != null) {
					// Any non-null result counts as a match, whatever object it is. A null value
					// never matches and is never passed to the wrapped matcher.
					if(returnObjectValueMatcher.matches(valueObject) != null) {
						return true;
					}
				}
				return false;
			}
		};
	}
	

}
