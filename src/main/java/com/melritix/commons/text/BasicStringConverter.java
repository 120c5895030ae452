/*
 * Converts objects to and from strings through Stringers chosen by exact class, delegating to an
 * optional parent converter when none matches. This lets converters be chained from specific to
 * general. The Stringer table is built once in the constructor and never changed afterwards.
 */
package com.melritix.commons.text;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.ex.UnsupportedConversionException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class BasicStringConverter implements StringConverter {
	private final StringConverter parent;
	private final Map<Class<?>, Stringer<?>> stringerMap;

	public BasicStringConverter(Stringer<?>... stringers) {
		this(null, Arrays.asList(stringers));
	}

	public BasicStringConverter(List<Stringer<?>> stringers) {
		this(null, stringers);
	}

	public BasicStringConverter(StringConverter parent, Stringer<?>... stringers) {
		this(parent, Arrays.asList(stringers));
	}

	public BasicStringConverter(StringConverter parent, List<Stringer<?>> stringers) {
		if (stringers == null) {
			throw new IllegalArgumentException("stringers is null");
		}

		Map<Class<?>, Stringer<?>> stringerMap = new HashMap<Class<?>, Stringer<?>>();
		// When two stringers report the same type, the later one in the list wins; a null element
		// fails on getType.
		for (Stringer<?> stringer : stringers) {
			stringerMap.put(stringer.getType(), stringer);
		}

		this.parent = parent;
		this.stringerMap = Collections.unmodifiableMap(stringerMap);
	}

	@SuppressWarnings("unchecked")
	private <T> Stringer<T> getStringer(Class<T> type) throws UnsupportedConversionException {
		Stringer<T> stringer = (Stringer<T>) this.stringerMap.get(type);
		if (stringer == null) {
			throw new UnsupportedConversionException("unsupported type: " + type);
		}
		return stringer;
	}

	@SuppressWarnings("unchecked")
	@Override
	public String toString(Object o) throws ConversionException {
		if (o == null) {
			throw new IllegalArgumentException("o is null");
		}

		try {
			// Uses the value's runtime class, unlike the typed overload, which uses the type given
			// by the caller.
			return ((Stringer<Object>) getStringer(o.getClass())).toString(o);
		} catch (UnsupportedConversionException uce) {
			if (this.parent != null) {
				return this.parent.toString(o);
			}
			throw uce;
		}
	}

	@Override
	public <T> String toString(T t, Class<T> type) throws ConversionException {
		if (t == null) {
			throw new IllegalArgumentException("t is null");
		}
		if (type == null) {
			throw new IllegalArgumentException("type is null");
		}

		try {
			return getStringer(type).toString(t);
		} catch (UnsupportedConversionException uce) {
			if (this.parent != null) {
				return this.parent.toString(t, type);
			}
			throw uce;
		}
	}

	@Override
	public <T> T fromString(String s, Class<T> type) throws ConversionException {
		if (s == null) {
			throw new IllegalArgumentException("s is null");
		}
		if (type == null) {
			throw new IllegalArgumentException("type is null");
		}

		try {
			return getStringer(type).fromString(s);
		} catch (UnsupportedConversionException uce) {
			if (this.parent != null) {
				return this.parent.fromString(s, type);
			}
			throw uce;
		}
	}
}
