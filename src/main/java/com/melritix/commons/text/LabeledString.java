/*
 * Pairs a string value with a display name used as its label. toString returns the value, and
 * equality, hashing and ordering use only the value.
 */
package com.melritix.commons.text;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.util.Comparator;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class LabeledString implements Labeled, Comparable<LabeledString> {
	private static final Comparator<LabeledString> COMPARATOR = Comparator.comparing(LabeledString::toString);

	private final String string;
	private final String displayName;

	public LabeledString(String string, String displayName) {
		ValidationUtils.checkNull(string);
		ValidationUtils.checkNull(displayName);

		this.string = string;
		this.displayName = displayName;
	}

	public LabeledString(String string) {
		// With no label given, the value serves as its own display name.
		this(string, string);
	}

	@Override
	public String getDisplayName() {
		return this.displayName;
	}

	@Override
	public String toString() {
		return this.string;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Comparing classes rather than using instanceof means a subclass instance never equals a
		// base instance.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		LabeledString that = (LabeledString) o;
		// Two instances with the same value but different labels are equal.
		return Objects.equals(this.string, that.string);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.string);
	}

	@Override
	public int compareTo(LabeledString o) {
		return COMPARATOR.compare(this, o);
	}
}
