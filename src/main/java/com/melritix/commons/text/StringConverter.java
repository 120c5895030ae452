/*
 * Two-way conversion between objects and strings, using either an object's own class or an
 * explicitly given type.
 */
package com.melritix.commons.text;

import com.melritix.commons.ex.ConversionException;

public interface StringConverter {
	public String toString(Object o) throws ConversionException;

	public <T> String toString(T t, Class<T> type) throws ConversionException;

	public <T> T fromString(String s, Class<T> type) throws ConversionException;
}
