/*
 * Wraps an EtherType number, limited by the range validator to 1536–65535, and looks up the
 * matching StandardEthernetType once, in the constructor. Equality and hash code use only the
 * number, so the cached standard type never affects identity.
 */
package com.melritix.lanet.commons.domain.qos;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.RangeValidator;

import net.jcip.annotations.Immutable;

@Immutable
public class EthernetType implements Labeled {

	/**
	 * 1536 is 0x600, the lowest EtherType; smaller values in the same Ethernet header field give a
	 * frame length instead.
	 */
	private static final RangeValidator<Integer> VALUE_VALIDATOR = new RangeValidator<>(1536, 65535);

	private final int value;
	private final StandardEthernetType standardType;

	public EthernetType(int value) {

		ValidationUtils.validateParam("value", value, VALUE_VALIDATOR);

		this.value = value;
		this.standardType = StandardEthernetType.getTypeByValueOrNull(this.value);
	}

	public static RangeValidator<Integer> getValueValidator() {
		return VALUE_VALIDATOR;
	}

	public int getValue() {
		return value;
	}

	@Override
	public String getDisplayName() {
		// A matched type shows hex plus its name, e.g. 2048 prints as "0x800" followed by the
		// standard name in parentheses; an unmatched value prints in decimal only.
		return standardType != null
				? String.format("0x%x (%s)", value, standardType.getDisplayName())
				: String.valueOf(value);
	}

	public StandardEthernetType getStandardType() {
		return standardType;
	}

	/**
	 * Returns a string representation of this object.
	 */
	@Override
	public String toString() {
		return "EthernetType[value=" + value + "]";
	}

	/**
	 * Equality test based on the ethernet type value.
	 *
	 * @return True if equal.
	 */
	@Override
	public boolean equals(Object o) {

		if (this == o) {
			return true;
		}

		return (o instanceof EthernetType) && (((EthernetType) o).value == value);
	}

	/**
	 * @return Hash code.
	 */
	@Override
	public int hashCode() {
		return value;
	}
}
