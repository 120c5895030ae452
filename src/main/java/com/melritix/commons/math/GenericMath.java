package com.melritix.commons.math;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * A generic solution for arithmetic operations.
 * </p>
 *
 * @param <T> the Number type to operate on
 */
public abstract class GenericMath<T extends Number> {

	/**
	 * One shared instance per boxed type. Lookup is by exact class, so primitive classes such as
	 * int.class and other Number subclasses are not supported.
	 */
	private static final Map<Class<? extends Number>, GenericMath<?>> MATH_MAP;
	static {
		final Map<Class<? extends Number>,GenericMath<?>> mathMap = new HashMap<>();
		mathMap.put(Byte.class, new ByteMath());
		mathMap.put(Short.class, new ShortMath());
		mathMap.put(Integer.class, new IntegerMath());
		mathMap.put(Long.class, new LongMath());
		mathMap.put(Float.class, new FloatMath());
		mathMap.put(Double.class, new DoubleMath());
		// Filled only here in the static initializer and never modified afterwards, so concurrent
		// lookups share it without locking.
		MATH_MAP = mathMap;
	}
	
	/**
	 * Returns an arithmetic type to perform operations for a specified numeric type.
	 *
	 * @param clazz a generic Number type
	 * @param <T> the Number type
	 * @return the arithmetic for the specified type
	 * @throws IllegalArgumentException if the specified type is null or not supported
	 */
	public static <T extends Number> GenericMath<T> getMath(Class<T> clazz) {
		if (clazz == null) {
			throw new IllegalArgumentException("clazz is null");
		}
		// The unchecked cast holds because each key maps to the GenericMath of that same boxed
		// type.
		final GenericMath<T> math = (GenericMath<T>) MATH_MAP.get(clazz);
		if (math == null) {
			throw new IllegalArgumentException("unsupported number type: " + clazz);
		}
		return math;
	}

	/**
	 * Returns a zero value object for a specified numeric type.
	 *
	 * @param clazz a numeric type
	 * @param <T> the numeric type
	 * @return a non-null value if the specified type is supported
	 * @throws IllegalArgumentException if the specified type is not supported
	 */
	public static <T extends Number> T zero(Class<T> clazz) {
		return getMath(clazz).zero();
	}

	/**
	 * Returns a value as the additive inverse of a specified operand value.
	 *
	 * @param clazz a numeric type
	 * @param a a non-null value operand
	 * @param <T> the numeric type
	 * @return a non-null value if the specified type is supported
	 * @throws IllegalArgumentException if the specified type is not supported
	 */
	public static <T extends Number> T negate(Class<T> clazz, T a) {
		return getMath(clazz).negate(a);
	}

	/**
	 * Returns the sum of the specified operand values.
	 *
	 * @param clazz a numeric type
	 * @param a a non-null value operand
	 * @param b a non-null value operand
	 * @param <T> the numeric type
	 * @return a non-null value if the specified type is supported
	 */
	public static <T extends Number> T add(Class<T> clazz, T a, T b) {
		return getMath(clazz).add(a, b);
	}

	/**
	 * Returns the result of the left operand value subtracted with the right operand value.
	 *
	 * @param clazz a numeric type
	 * @param a a non-null value operand
	 * @param b a non-null value operand
	 * @param <T> the numeric type
	 * @return a non-null value if the specified type is supported
	 * @throws IllegalArgumentException if the specified type is not supported
	 */
	public static <T extends Number> T subtract(Class<T> clazz, T a, T b) {
		return getMath(clazz).subtract(a, b);
	}

	/**
	 * Returns the result of the multiplication operation between the two specified operand values.
	 *
	 * @param clazz a numeric type
	 * @param a a non-null value operand
	 * @param b a non-null value operand
	 * @param <T> the numeric type
	 * @return a non-null value if the specified type is supported
	 * @throws IllegalArgumentException if the specified type is not supported
	 */
	public static <T extends Number> T multiply(Class<T> clazz, T a, T b) {
		return getMath(clazz).multiply(a, b);
	}

	/**
	 * Returns the result of the divide operation between the two specified operand values.
	 *
	 * @param clazz a numeric type
	 * @param a a non-null value operand
	 * @param b a non-null value operand
	 * @param <T> the numeric type
	 * @return a non-null value if the specified type is supported
	 * @throws IllegalArgumentException if the specified type is not supported
	 */
	public static <T extends Number> T divide(Class<T> clazz, T a, T b) {
		return getMath(clazz).divide(a, b);
	}

	/**
	 * Returns the average value of the two specified operand values.
	 *
	 * @param clazz a numeric type
	 * @param a a non-null value operand
	 * @param b a non-null value operand
	 * @param <T> the numeric type
	 * @return a non-null value if the specified type is supported
	 * @throws IllegalArgumentException if the specified type is not supported
	 */
	public static <T extends Number> T average(Class<T> clazz, T a, T b) {
		return getMath(clazz).average(a, b);
	}
	
	/**
	 * Returns a numeric object converted from a specified numeric value.
	 *
	 * @param clazz the numeric type to convert to
	 * @param a a non-null value operand
	 * @param <T> the numeric type
	 * @return a non-null value if the specified type is supported
	 * @throws IllegalArgumentException if the specified type is not supported
	 */
	public static <T extends Number, U extends Number> T convert(Class<T> clazz, U a) {
		// clazz names the target type; a may be any Number and is narrowed through the target's
		// xxxValue method.
		return getMath(clazz).convert(a);
	}

	// To prevent instantiation
	private GenericMath() {
	}

	/**
	 * Returns a zero value object for the numeric type.
	 *
	 * @return a non-null value
	 */
	public abstract T zero();

	/**
	 * Returns a value as the additive inverse of the specified operand value.
	 *
	 * @param a a non-null value operand
	 * @return a non-null value
	 */
	public abstract T negate(T a);

	/**
	 * Returns the sum of the two specified operand values.
	 *
	 * @param a a non-null value operand
	 * @param b a non-null value operand
	 * @return a non-null value
	 */
	public abstract T add(T a, T b);

	/**
	 * Returns the result of the left operand value subtracted with the right operand value.
	 *
	 * @param a a non-null value operand
	 * @param b a non-null value operand
	 * @return a non-null value
	 */
	public T subtract(T a, T b) { return add(a, negate(b)); }

	/**
	 * Returns the result of the multiplication operation between the two specified operand values.
	 *
	 * @param a a non-null value operand
	 * @param b a non-null value operand
	 * @return a non-null value
	 */
	public abstract T multiply(T a, T b);

	/**
	 * Returns the result of the divide operation between the two specified operand values.
	 *
	 * @param a a non-null value operand
	 * @param b a non-null value operand
	 * @return a non-null value
	 */
	public abstract T divide(T a, T b);

	/**
	 * Returns the result of the divide operation between the specified operand value and an int divisor.
	 *
	 * @param a a non-null value operand
	 * @param b the int divisor
	 * @return a non-null value operand
	 */
	public abstract T divide(T a, int b);

	/**
	 * Returns the average value of the two specified operand values.
	 *
	 * @param a a non-null value operand
	 * @param b a non-null value operand
	 * @return a non-null value
	 */
	public abstract T average(T a, T b);
	
	/**
	 * Returns a numeric object converted from a specified numeric value.
	 *
	 * @param a a non-null value operand
	 * @return a non-null value
	 */
	public abstract <U extends Number> T convert(U a);

	/**
	 * <p>
	 * A arithmetic type for Byte objects
	 * </p>
	 */
	private static final class ByteMath extends GenericMath<Byte> {

		/**
		 * Arithmetic is done in int and narrowed to byte, so results wrap: 100 + 100 gives -56.
		 */
		@Override
		public Byte zero() { return (byte) 0; }

		/**
		 * Null stays null; -(-128) wraps back to -128.
		 */
		@Override
		public Byte negate(Byte a) { return (a != null) ? (byte) -a : null; }

		@Override
		public Byte add(Byte a, Byte b) {
			// A null operand counts as zero in add, multiply and divide.
			final int v1 = (a == null) ? 0 : a;
			final int v2 = (b == null) ? 0 : b;
			return (byte) (v1 + v2);
		}

		@Override
		public Byte multiply(Byte a, Byte b) {
			final int v1 = (a == null) ? 0 : a;
			final int v2 = (b == null) ? 0 : b;
			return (byte) (v1 * v2);
		}

		@Override
		public Byte divide(Byte a, Byte b) {
			final int v1 = (a == null) ? 0 : a;
			final int v2 = (b == null) ? 0 : b;
			// A zero or null divisor throws ArithmeticException from int division.
			return (byte) (v1 / v2);
		}

		@Override
		public Byte divide(Byte a, int b) {
			final int v1 = (a == null) ? 0 : a;
			return (byte) (v1 / b);
		}

		@Override
		public Byte average(Byte a, Byte b) {
			// If one operand is null the other is returned, so two nulls give null.
			if (a == null) return b;
			else if (b == null) return a;
			// The sum is taken in int, so it cannot overflow before halving; division truncates
			// toward zero, so 5 and 6 give 5.
			return (byte) ((a + b)/2);
		}
		
		@Override
		public <U extends Number> Byte convert(U a) {
			// Narrowing keeps the low 8 bits: 300 becomes 44.
			return (a == null) ? null : a.byteValue();
		}
	}

	/**
	 * <p>
	 * A arithmetic type for Short objects
	 * </p>
	 */

	private static final class ShortMath extends GenericMath<Short> {

		@Override
		public Short zero() { return (short) 0; }

		@Override
		public Short negate(Short a) { return (a != null) ? (short) -a : null; }

		/**
		 * Computed in int and narrowed, so 30000 + 30000 wraps to -5536.
		 */
		@Override
		public Short add(Short a, Short b) {
			final int v1 = (a == null) ? 0 : a;
			final int v2 = (b == null) ? 0 : b;
			return (short) (v1 + v2);
		}

		@Override
		public Short multiply(Short a, Short b) {
			final int v1 = (a == null) ? 0 : a;
			final int v2 = (b == null) ? 0 : b;
			return (short) (v1 * v2);
		}

		@Override
		public Short divide(Short a, Short b) {
			final int v1 = (a == null) ? 0 : a;
			final int v2 = (b == null) ? 0 : b;
			// A zero or null divisor throws ArithmeticException.
			return (short) (v1 / v2);
		}

		@Override
		public Short divide(Short a, int b) {
			final int v1 = (a == null) ? 0 : a;
			return (short) (v1 / b);
		}

		@Override
		public Short average(Short a, Short b) {
			if (a == null) return b;
			else if (b == null) return a;
			return (short) ((a + b)/2);
		}

		@Override
		public <U extends Number> Short convert(U a) {
			return (a == null) ? null : a.shortValue();
		}
	}

	/**
	 * <p>
	 * A arithmetic type for Integer objects
	 * </p>
	 */
	private static final class IntegerMath extends GenericMath<Integer> {

		@Override
		public Integer zero() { return 0; }

		@Override
		public Integer negate(Integer a) { return (a != null) ? -a : null; }

		/**
		 * int addition and multiplication wrap silently on overflow.
		 */
		@Override
		public Integer add(Integer a, Integer b) {
			final int v1 = (a == null) ? 0 : a;
			final int v2 = (b == null) ? 0 : b;
			return v1 + v2;
		}

		@Override
		public Integer multiply(Integer a, Integer b) {
			final int v1 = (a == null) ? 0 : a;
			final int v2 = (b == null) ? 0 : b;
			return v1 * v2;
		}

		@Override
		public Integer divide(Integer a, Integer b) {
			final int v1 = (a == null) ? 0 : a;
			final int v2 = (b == null) ? 0 : b;
			// A zero or null divisor throws ArithmeticException.
			return v1 / v2;
		}

		@Override
		public Integer divide(Integer a, int b) {
			final int v1 = (a == null) ? 0 : a;
			return v1 / b;
		}

		/**
		 * Example: 7 and 9 give 3 + 4 + (1 + 1)/2 = 8; two Integer.MAX_VALUE operands give
		 * Integer.MAX_VALUE without overflowing.
		 */
		@Override
		public Integer average(Integer a, Integer b) {
			if (a == null) return b;
			else if (b == null) return a;

			// halves are added separately to avoid overflow; the remainders keep the sign of the operands
			return (a/2 + b/2 + ((a%2) + (b%2))/2);
		}

		@Override
		public <U extends Number> Integer convert(U a) {
			// Fractions are truncated: 2.9 becomes 2.
			return (a == null) ? null : a.intValue();
		}
	}

	/**
	 * <p>
	 * A arithmetic type for Long objects
	 * </p>
	 */
	private static final class LongMath extends GenericMath<Long> {

		@Override
		public Long zero() { return 0L; }

		@Override
		public Long negate(Long a) { return (a != null) ? -a : null; }

		@Override
		public Long add(Long a, Long b) {
			final long v1 = (a == null) ? 0 : a;
			final long v2 = (b == null) ? 0 : b;
			return v1 + v2;
		}

		@Override
		public Long multiply(Long a, Long b) {
			final long v1 = (a == null) ? 0 : a;
			final long v2 = (b == null) ? 0 : b;
			return v1 * v2;
		}

		@Override
		public Long divide(Long a, Long b) {
			final long v1 = (a == null) ? 0 : a;
			final long v2 = (b == null) ? 0 : b;
			// A zero or null divisor throws ArithmeticException.
			return v1 / v2;
		}

		@Override
		public Long divide(Long a, int b) {
			final long v1 = (a == null) ? 0 : a;
			// The int divisor is widened to long before dividing.
			return v1 / b;
		}

		@Override
		public Long average(Long a, Long b) {
			if (a == null) return b;
			else if (b == null) return a;

			// halves are added separately to avoid overflow; the remainders keep the sign of the operands
			return (a/2 + b/2 + ((a%2) + (b%2))/2);
		}
		
		@Override
		public <U extends Number> Long convert(U a) {
			return (a == null) ? null : a.longValue();
		}
	}


	/**
	 * <p>
	 * A arithmetic type for Float objects
	 * </p>
	 */
	private static final class FloatMath extends GenericMath<Float> {

		@Override
		public Float zero() { return 0F; }

		@Override
		public Float negate(Float a) { return (a != null) ? -a : null; }

		@Override
		public Float add(Float a, Float b) {
			final float v1 = (a == null) ? 0 : a;
			final float v2 = (b == null) ? 0 : b;
			return v1 + v2;
		}

		@Override
		public Float multiply(Float a, Float b) {
			final float v1 = (a == null) ? 0 : a;
			final float v2 = (b == null) ? 0 : b;
			return v1 * v2;
		}

		@Override
		public Float divide(Float a, Float b) {
			final float v1 = (a == null) ? 0 : a;
			final float v2 = (b == null) ? 0 : b;
			// Float division never throws; a zero or null divisor yields Infinity or NaN.
			return v1 / v2;
		}

		@Override
		public Float divide(Float a, int b) {
			final float v1 = (a == null) ? 0 : a;
			return v1 / b;
		}

		@Override
		public Float average(Float a, Float b) {
			if (a == null) return b;
			else if (b == null) return a;

			return (a + b)/2;
		}

		@Override
		public <U extends Number> Float convert(U a) {
			// floatValue can lose precision for large long or double values.
			return (a == null) ? null : a.floatValue();
		}
	}

	/**
	 * <p>
	 * A arithmetic type for Double objects
	 * </p>
	 */
	private static final class DoubleMath extends GenericMath<Double> {

		@Override
		public Double zero() { return 0D; }

		@Override
		public Double negate(Double a) { return (a != null) ? -a : null; }

		@Override
		public Double add(Double a, Double b) {
			final double v1 = (a == null) ? 0 : a;
			final double v2 = (b == null) ? 0 : b;
			return v1 + v2;
		}

		@Override
		public Double multiply(Double a, Double b) {
			final double v1 = (a == null) ? 0 : a;
			final double v2 = (b == null) ? 0 : b;
			return v1 * v2;
		}

		@Override
		public Double divide(Double a, Double b) {
			final double v1 = (a == null) ? 0 : a;
			final double v2 = (b == null) ? 0 : b;
			// Double division never throws; a zero or null divisor yields Infinity or NaN.
			return v1 / v2;
		}

		@Override
		public Double divide(Double a, int b) {
			final double v1 = (a == null) ? 0 : a;
			return v1 / b;
		}

		@Override
		public Double average(Double a, Double b) {
			if (a == null) return b;
			else if (b == null) return a;

			return (a + b)/2;
		}

		@Override
		public <U extends Number> Double convert(U a) {
			return (a == null) ? null : a.doubleValue();
		}
	}
}
