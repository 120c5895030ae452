/*
 * Renders values of one reported type as text.
 */
package com.melritix.commons.text;

public interface Formatter<T> {
	public Class<T> getType();

	public String toString(T t);
}
