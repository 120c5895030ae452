package com.melritix.lanet.commons.domain.qos;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.RangeValidator;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * An IP type of service value, 0 to 15 ("set ip tos"). Values with a StandardIpTos show its name.
 */
@Immutable
public final class IpTos implements Labeled, Serializable {

	private static final RangeValidator<Integer> VALUE_VALIDATOR = new RangeValidator<>(0, 15);

	private static final ImmutableList<IpTos> VALUES;

	static {
		final ImmutableListBuilder<IpTos> values = new ImmutableListBuilder<>(16);
		for (int i = 0; i < 16; i++) {
			values.add(new IpTos(i));
		}
		VALUES = values.freeze();
	}

	/**
	 * @return every valid value in ascending order
	 */
	public static List<IpTos> values() {
		return VALUES;
	}

	private final int value;

	/**
	 * @throws IllegalArgumentException if the value is out of range
	 */
	public IpTos(int value) {
		ValidationUtils.validateParam("value", value, VALUE_VALIDATOR);
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	@Override
	public String getDisplayName() {
		// A standard value shows as "8 (Min Delay)", any other as the bare number.
		final StandardIpTos standardTos = StandardIpTos.getEnumOrNullForValue(value);
		return standardTos != null ? standardTos.getDisplayName() : String.valueOf(value);
	}

	@Override
	public String toString() {
		return "IpTos[value=" + value + "]";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		return (o instanceof IpTos) && (((IpTos) o).value == value);
	}

	@Override
	public int hashCode() {
		return value;
	}
}
