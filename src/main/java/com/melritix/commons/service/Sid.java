package com.melritix.commons.service;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

/**
 * Service id: the type a service is registered and looked up under, and an optional name that
 * tells apart services of the same type. Two sids are equal when both type and name are.
 *
 * @param <T> the service type
 */
public final class Sid<T> {
	private final Class<T> type;
	private final String name;

	private Sid(Class<T> type, String name) {
		ValidationUtils.checkNull(type);

		this.type = type;
		this.name = name;
	}

	/**
	 * @return the unnamed sid of a service type
	 */
	public static <T> Sid<T> of(Class<? super T> type) {
		return of(type, null);
	}

	/**
	 * A raw class can name a generic service type, as in
	 * {@code Sid<Map<String, String>> sid = Sid.of(Map.class, "x")}.
	 *
	 * @return the sid of a service type with a name, or unnamed if name is null
	 */
	@SuppressWarnings("unchecked")
	public static <T> Sid<T> of(Class<? super T> type, String name) {
		return new Sid<>((Class<T>) type, name);
	}

	public Class<T> getType() {
		return type;
	}

	/**
	 * @return the name, or null if unnamed
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the type's simple name, with the name in brackets if named, e.g. "Map[x]"
	 */
	public String getSimpleDisplayName() {
		return type.getSimpleName() + (name != null ? "[" + name + "]" : "");
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Sid)) {
			return false;
		}
		Sid<?> sid = (Sid<?>) o;
		return type.equals(sid.type) && Objects.equals(name, sid.name);
	}

	@Override
	public int hashCode() {
		return type.hashCode() * 31 + Objects.hashCode(name);
	}

	@Override
	public String toString() {
		return "Sid[" + type.getName() + (name != null ? ", " + name : "") + "]";
	}
}
