package com.melritix.lanet.commons.ui;

import com.melritix.commons.ui.ValidatorFormatter;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.RangeValidator;
import com.melritix.commons.validator.RegexValidator;
import com.melritix.commons.validator.Validator;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.DefaultFormatter;
import javax.swing.text.NumberFormatter;

/**
 * This class contains factory methods for creating various utility {@link
 * DefaultFormatter} objects.
 * <p/>
 * By default, all created formatters have the following settings:
 * <ul><li>Allow empty = true</li><li>Value class = corresponding to type
 * name</li><li>Overwrite mode = false</li><li>Allows invalid = false</li>
 * <li>Commits on valid edit = true</li></ul>
 */
public class Formatters {
	/**
	 * This class cannot be instantiated.
	 */
	private Formatters() {
	}

	//-------------------------------------------------------------------------
	// Integer formatters
	//-------------------------------------------------------------------------

	/**
	 * Returns an integer formatter with an empty range (allows any integer) and
	 * grouping enabled.
	 *
	 * @return formatter
	 */
	public static DefaultFormatter getIntegerFormatter() {
		// Defaults: empty allowed, grouping on, no validator.
		return getIntegerFormatter(true, true);
	}

	/**
	 * Returns an integer formatter with an empty range (allows any integer) and
	 * grouping enabled.
	 *
	 * @param allowEmpty flag for an empty value
	 * @return formatter
	 */
	public static DefaultFormatter getIntegerFormatter(boolean allowEmpty) {
		// A null validator means no range check; only strict parsing applies.
		return getIntegerFormatter(null, allowEmpty, true);
	}

	/**
	 * Returns an integer formatter with an empty range (allows any integer).
	 *
	 * @param allowEmpty   flag for an empty value
	 * @param groupingUsed flag indicating if grouping is used
	 * @return formatter
	 */
	public static DefaultFormatter getIntegerFormatter(boolean allowEmpty, boolean groupingUsed) {
		return getIntegerFormatter(null, allowEmpty, groupingUsed);
	}

	/**
	 * Returns an integer formatter with a given integer range and grouping
	 * enabled.
	 * <p/>
	 * See {@link RangeValidator} for range specifics.
	 *
	 * @param minValue minimum allowed value
	 * @param maxValue maximum allowed value
	 * @return formatter
	 */
	public static DefaultFormatter getIntegerFormatter(int minValue, int maxValue) {
		return getIntegerFormatter(minValue, maxValue, true);
	}

	/**
	 * Returns an integer formatter with a given integer range and grouping
	 * enabled.
	 * <p/>
	 * See {@link RangeValidator} for range specifics.
	 *
	 * @param minValue   minimum allowed value
	 * @param maxValue   maximum allowed value
	 * @param allowEmpty flag for an empty value
	 * @return formatter
	 */
	public static DefaultFormatter getIntegerFormatter(int minValue, int maxValue, boolean allowEmpty) {
		// Bound semantics, such as whether the limits are inclusive, come from RangeValidator, not
		// from this class.
		return getIntegerFormatter(new RangeValidator(minValue, maxValue), allowEmpty, true);
	}

	/**
	 * Returns an integer formatter with a given integer range.
	 * <p/>
	 * See {@link RangeValidator} for range specifics.
	 *
	 * @param minValue     minimum allowed value
	 * @param maxValue     maximum allowed value
	 * @param allowEmpty   flag for an empty value
	 * @param groupingUsed flag indicating if grouping is used
	 * @return formatter
	 */
	public static DefaultFormatter getIntegerFormatter(int minValue, int maxValue, boolean allowEmpty, boolean groupingUsed) {
		return getIntegerFormatter(new RangeValidator(minValue, maxValue), allowEmpty, groupingUsed);
	}

	/**
	 * Returns an integer formatter with a given validator with strict parsing
	 * and grouping enabled.
	 * <p/>
	 * Note that all objects are still validated as long as they are {@link
	 * Integer} objects.
	 *
	 * @param validator validator for parsed objects
	 * @return formatter
	 */
	public static DefaultFormatter getIntegerFormatter(Validator<Integer> validator) {
		return getIntegerFormatter(validator, true, true);
	}

	/**
	 * Returns an integer formatter with a given validator with strict parsing.
	 * <p/>
	 * Note that all objects are still validated as long as they are {@link
	 * Integer} objects.
	 *
	 * @param validator    validator for parsed objects
	 * @param allowEmpty   flag for an empty value
	 * @param groupingUsed flag indicating if grouping is used
	 * @return formatter
	 */
	public static DefaultFormatter getIntegerFormatter(Validator<Integer> validator, boolean allowEmpty, boolean groupingUsed) {
		// The value class makes the NumberFormatter convert parsed numbers to Integer before they
		// are committed.
		return getIntegralFormatter(validator, allowEmpty, groupingUsed, Integer.class);
	}

	//-------------------------------------------------------------------------
	// Long formatters
	//-------------------------------------------------------------------------

	/**
	 * Returns a long formatter with an empty range (allows any long) and
	 * grouping enabled.
	 *
	 * @return formatter
	 */
	public static DefaultFormatter getLongFormatter() {
		return getLongFormatter(true);
	}

	/**
	 * Returns a long formatter with an empty range (allows any long) and
	 * grouping enabled.
	 *
	 * @param allowEmpty flag for an empty value
	 * @return formatter
	 */
	public static DefaultFormatter getLongFormatter(boolean allowEmpty) {
		// Grouping stays on here; use the three-argument overload to turn it off.
		return getLongFormatter(null, allowEmpty);
	}

	/**
	 * Returns a long formatter with an empty range (allows any long).
	 *
	 * @param allowEmpty   flag for an empty value
	 * @param groupingUsed flag indicating if grouping is used
	 * @return formatter
	 */
	public static DefaultFormatter getLongFormatter(boolean allowEmpty, boolean groupingUsed) {
		return getLongFormatter(null, allowEmpty, groupingUsed);
	}

	/**
	 * Returns a long formatter with a given long range and grouping enabled.
	 * <p/>
	 * See {@link RangeValidator} for range specifics.
	 *
	 * @param minValue minimum allowed value
	 * @param maxValue maximum allowed value
	 * @return formatter
	 */
	public static DefaultFormatter getLongFormatter(long minValue, long maxValue) {
		return getLongFormatter(minValue, maxValue, true);
	}

	/**
	 * Returns a long formatter with a given long range and grouping enabled.
	 * <p/>
	 * See {@link RangeValidator} for range specifics.
	 *
	 * @param minValue   minimum allowed value
	 * @param maxValue   maximum allowed value
	 * @param allowEmpty flag for an empty value
	 * @return formatter
	 */
	public static DefaultFormatter getLongFormatter(long minValue, long maxValue, boolean allowEmpty) {
		// This overload has no groupingUsed parameter, so grouping is always on.
		return getLongFormatter(new RangeValidator(minValue, maxValue), allowEmpty);
	}

	/**
	 * Returns a long formatter with a given validator with strict parsing and
	 * grouping enabled.
	 * <p/>
	 * Note that all objects are still validated as long as they are {@link
	 * Long} objects.
	 *
	 * @param validator validator for parsed objects
	 * @return formatter
	 */
	public static DefaultFormatter getLongFormatter(Validator<Long> validator) {
		return getLongFormatter(validator, true);
	}

	/**
	 * Returns a long formatter with a given validator and grouping enabled.
	 * <p/>
	 * Note that all objects are still validated as long as they are {@link
	 * Long} objects.
	 *
	 * @param validator  validator for parsed objects
	 * @param allowEmpty flag for an empty value
	 * @return formatter
	 */
	public static DefaultFormatter getLongFormatter(Validator<Long> validator, boolean allowEmpty) {
		return getIntegralFormatter(validator, allowEmpty, true, Long.class);
	}

	/**
	 * Returns a long formatter with a given validator with strict parsing.
	 * <p/>
	 * Note that all objects are still validated as long as they are {@link
	 * Long} objects.
	 *
	 * @param validator    validator for parsed objects
	 * @param allowEmpty   flag for an empty value
	 * @param groupingUsed flag indicating if grouping is used
	 * @return formatter
	 */
	public static DefaultFormatter getLongFormatter(Validator<Long> validator, boolean allowEmpty, boolean groupingUsed) {
		return getIntegralFormatter(validator, allowEmpty, groupingUsed, Long.class);
	}

	//-------------------------------------------------------------------------
	// Float and double formatters
	//-------------------------------------------------------------------------

	/**
	 * Returns a formatter for floating-point numbers with a given number of
	 * fractional digits and grouping enabled.
	 * <p/>
	 * Unlimited range is allowed.
	 *
	 * @param minFractionDigits minimum number of fractional digits
	 * @param maxFractionDigits maximum number of fractional digits
	 * @return formatter
	 */
	public static DefaultFormatter getFloatFormatter(int minFractionDigits, int maxFractionDigits) {
		// The float and double variants differ only in the value class passed down. Both use the
		// same regex and number format.
		return getDecimalFormatter(minFractionDigits, maxFractionDigits, null, true, true, Float.class);
	}

	/**
	 * Returns a formatter for floating-point numbers with a given number of
	 * fractional digits and grouping enabled.
	 * <p/>
	 * See {@link RangeValidator} for range specifics.
	 *
	 * @param minFractionDigits minimum number of fractional digits
	 * @param maxFractionDigits maximum number of fractional digits
	 * @param minValue          minimum allowed value
	 * @param maxValue          maximum allowed value
	 * @return formatter
	 */
	public static DefaultFormatter getFloatFormatter(int minFractionDigits, int maxFractionDigits, float minValue, float maxValue) {
		return getDecimalFormatter(minFractionDigits, maxFractionDigits, new RangeValidator(minValue, maxValue), true, true, Float.class);
	}

	/**
	 * Returns a formatter for floating-point numbers with a given number of
	 * fractional digits and grouping enabled.
	 * <p/>
	 * Unlimited range is allowed.
	 *
	 * @param minFractionDigits minimum number of fractional digits
	 * @param maxFractionDigits maximum number of fractional digits
	 * @param allowEmpty        flag for an empty value
	 * @return formatter
	 */
	public static DefaultFormatter getFloatFormatter(int minFractionDigits, int maxFractionDigits, boolean allowEmpty) {
		return getDecimalFormatter(minFractionDigits, maxFractionDigits, null, allowEmpty, true, Float.class);
	}

	/**
	 * Returns a formatter for floating-point numbers with a given number of
	 * fractional digits.
	 * <p/>
	 * Unlimited range is allowed.
	 *
	 * @param minFractionDigits minimum number of fractional digits
	 * @param maxFractionDigits maximum number of fractional digits
	 * @param allowEmpty        flag for an empty value
	 * @param groupingUsed      flag indicating if grouping is used
	 * @return formatter
	 */
	public static DefaultFormatter getFloatFormatter(int minFractionDigits, int maxFractionDigits, boolean allowEmpty, boolean groupingUsed) {
		return getDecimalFormatter(minFractionDigits, maxFractionDigits, null, allowEmpty, groupingUsed, Float.class);
	}

	/**
	 * Returns a formatter for floating-point numbers with a given number of
	 * fractional digits and grouping enabled.
	 * <p/>
	 * Unlimited range is allowed.
	 *
	 * @param minFractionDigits minimum number of fractional digits
	 * @param maxFractionDigits maximum number of fractional digits
	 * @return formatter
	 */
	public static DefaultFormatter getDoubleFormatter(int minFractionDigits, int maxFractionDigits) {
		return getDecimalFormatter(minFractionDigits, maxFractionDigits, null, true, true, Double.class);
	}

	/**
	 * Returns a formatter for floating-point numbers with a given number of
	 * fractional digits and grouping enabled.
	 * <p/>
	 * See {@link RangeValidator} for range specifics.
	 *
	 * @param minFractionDigits minimum number of fractional digits
	 * @param maxFractionDigits maximum number of fractional digits
	 * @param minValue          minimum allowed value
	 * @param maxValue          maximum allowed value
	 * @return formatter
	 */
	public static DefaultFormatter getDoubleFormatter(int minFractionDigits, int maxFractionDigits, double minValue, double maxValue) {
		return getDecimalFormatter(minFractionDigits, maxFractionDigits, new RangeValidator(minValue, maxValue), true, true, Double.class);
	}

	/**
	 * Returns a formatter for floating-point numbers with a given number of
	 * fractional digits and grouping enabled.
	 * <p/>
	 * Unlimited range is allowed.
	 *
	 * @param minFractionDigits minimum number of fractional digits
	 * @param maxFractionDigits maximum number of fractional digits
	 * @param allowEmpty        flag for an empty value
	 * @return formatter
	 */
	public static DefaultFormatter getDoubleFormatter(int minFractionDigits, int maxFractionDigits, boolean allowEmpty) {
		return getDecimalFormatter(minFractionDigits, maxFractionDigits, null, allowEmpty, true, Double.class);
	}

	/**
	 * Returns a formatter for floating-point numbers with a given number of
	 * fractional digits.
	 * <p/>
	 * Unlimited range is allowed.
	 *
	 * @param minFractionDigits minimum number of fractional digits
	 * @param maxFractionDigits maximum number of fractional digits
	 * @param allowEmpty        flag for an empty value
	 * @param groupingUsed      flag indicating if grouping is used
	 * @return formatter
	 */
	public static DefaultFormatter getDoubleFormatter(int minFractionDigits, int maxFractionDigits, boolean allowEmpty, boolean groupingUsed) {
		return getDecimalFormatter(minFractionDigits, maxFractionDigits, null, allowEmpty, groupingUsed, Double.class);
	}

	/**
	 * Returns a formatter for floating-point numbers with a given number of
	 * fractional digits and grouping enabled.
	 *
	 * @param minFractionDigits minimum number of fractional digits
	 * @param maxFractionDigits maximum number of fractional digits
	 * @param validator         validator for parsed objects
	 * @param allowEmpty        flag for an empty value
	 * @return formatter
	 */
	public static DefaultFormatter getDoubleFormatter(int minFractionDigits, int maxFractionDigits, Validator<Double> validator, boolean allowEmpty) {
		return getDecimalFormatter(minFractionDigits, maxFractionDigits, validator, allowEmpty, true, Double.class);
	}

	/**
	 * Builds the chain from the inside out: StrictNumberFormatter, RegexFormatterWrapper, optional
	 * ValidatorFormatter, optional AllowEmptyFormatterWrapper. Only the outermost formatter is
	 * configured and returned.
	 */
	private static <T extends Number> DefaultFormatter getDecimalFormatter(int minFractionDigits, int maxFractionDigits,
																		   Validator<T> validator, boolean allowEmpty, boolean groupingUsed, Class<T> valueClass) {
		// Checked first because the class is applied to the whole chain at the end.
		if (valueClass == null) {
			throw new IllegalArgumentException("valueClass is null");
		}
		// The number instance takes its grouping and decimal symbols from the default locale.
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setGroupingUsed(groupingUsed);
		// The raw counts go to the NumberFormat, which uses zero for negatives. The clamping below
		// only feeds the regex.
		format.setMinimumFractionDigits(minFractionDigits);
		format.setMaximumFractionDigits(maxFractionDigits);
		// Innermost layer: it receives the text only after the outer layers have let it through.
		DefaultFormatter formatter = new StrictNumberFormatter(format);
		// Clamped so a negative count falls into the no-fraction branch instead of building the
		// invalid quantifier \d{0,-1}.
		minFractionDigits = Math.max(0, minFractionDigits);
		maxFractionDigits = Math.max(0, maxFractionDigits);
		// Regex structure
		// -> optionally any number of non-decimal-separator characters (i.e. to allow "-" for negative numbers)
		// -> optionally:
		//      -> a single decimal separator of the default locale,
		//      -> up to maxFractionDigits digits
		// NOTE: You will see that the non-separator class is used in the below String format. That's one way
		// you can allow negative numbers with our formatter setup.
		String decimalSeparator = Pattern.quote(String.valueOf(DecimalFormatSymbols.getInstance().getDecimalSeparator()));
		String regex = (maxFractionDigits == 0) ? "[^" + decimalSeparator + "]*"
				: "[^" + decimalSeparator + "]*(" + decimalSeparator + "\\d{0," + (maxFractionDigits) + "})?";
		// With a "." separator and maxFractionDigits 2 the regex matches like "[^\.]*(\.\d{0,2})?". "-12", "3." and "3.14" pass,
		// while "3.141" and "1.2.3" fail. Grouping commas are non-dot characters, so they pass
		// here and are left to the number parser.
		formatter = new RegexFormatterWrapper(formatter, Pattern.compile(regex));
		// the regex filter is applied before the validator
		if (validator != null) {
			formatter = new ValidatorFormatter(validator, formatter);
		}
		// Outermost, so empty text becomes null before the regex, validator or parser see it.
		// Without this wrapper, "" reaches StrictNumberFormatter and fails to parse.
		if (allowEmpty) {
			formatter = new AllowEmptyFormatterWrapper(formatter);
		}
		// The wrappers in this class forward the value class to their delegates, so the innermost
		// NumberFormatter converts to Float or Double.
		formatter.setValueClass(valueClass);
		// Set only on the outer formatter. Typing inserts rather than replaces, edits whose text
		// fails stringToValue are refused, and each valid edit commits the value.
		formatter.setOverwriteMode(false);
		formatter.setAllowsInvalid(false);
		formatter.setCommitsOnValidEdit(true);
		return formatter;
	}

	/**
	 * Same chain as getDecimalFormatter without the regex layer. Fractional input is refused by
	 * the integer parser instead.
	 */
	private static <T extends Number> DefaultFormatter getIntegralFormatter(Validator<T> validator, boolean allowEmpty,
																		   boolean groupingUsed, Class<T> valueClass) {
		if (valueClass == null) {
			throw new IllegalArgumentException("valueClass is null");
		}
		// The integer instance parses integers only. "1.5" stops at the dot with index 1, and
		// StrictNumberFormatter then rejects the leftover ".5".
		NumberFormat format = NumberFormat.getIntegerInstance();
		format.setGroupingUsed(groupingUsed);
		DefaultFormatter formatter = new StrictNumberFormatter(format);
		if (validator != null) {
			formatter = new ValidatorFormatter(validator, formatter);
		}
		if (allowEmpty) {
			formatter = new AllowEmptyFormatterWrapper(formatter);
		}
		formatter.setValueClass(valueClass);
		formatter.setOverwriteMode(false);
		formatter.setAllowsInvalid(false);
		formatter.setCommitsOnValidEdit(true);
		return formatter;
	}

	//-------------------------------------------------------------------------
	// String formatters
	//-------------------------------------------------------------------------

	/**
	 * Returns a string formatter that allows any string.
	 *
	 * @return formatter
	 */
	public static DefaultFormatter getStringFormatter() {
		// No AllowEmpty wrapper is used here; the empty string is itself a valid String value.
		DefaultFormatter formatter = new DefaultFormatter();
		formatter.setValueClass(String.class);
		formatter.setOverwriteMode(false);
		formatter.setAllowsInvalid(false);
		formatter.setCommitsOnValidEdit(true);
		return formatter;
	}

	/**
	 * Returns a string formatter with a given validator.
	 * <p/>
	 * Note that all objects are still validated as long as they are {@link
	 * String} objects.
	 *
	 * @param validator validator for parsed objects
	 * @return formatter
	 */
	public static DefaultFormatter getStringFormatter(Validator<String> validator) {
		return getStringFormatter(validator, true);
	}

	/**
	 * Returns a string formatter with a given validator.
	 * <p/>
	 * Note that all objects are still validated as long as they are {@link
	 * String} objects.
	 *
	 * @param validator  validator for parsed objects
	 * @param allowEmpty flag for an empty value
	 * @return formatter
	 */
	public static DefaultFormatter getStringFormatter(Validator<String> validator, boolean allowEmpty) {
		DefaultFormatter formatter = new DefaultFormatter();
		// Wrapped even when allowEmpty is false, so every non-empty text goes through the
		// validator.
		formatter = new ValidatorFormatter(validator, formatter);
		// With allowEmpty, empty text commits as null and the validator is not consulted.
		if (allowEmpty) {
			formatter = new AllowEmptyFormatterWrapper(formatter);
		}
		formatter.setValueClass(String.class);
		formatter.setOverwriteMode(false);
		formatter.setAllowsInvalid(false);
		formatter.setCommitsOnValidEdit(true);
		return formatter;
	}

	//-------------------------------------------------------------------------
	// Miscs
	//-------------------------------------------------------------------------

	/**
	 * Returns an IPv4 address formatter.
	 *
	 * @return formatter
	 */
	public static DefaultFormatter getIpv4AddressFormatter() {
		return getStringFormatter((Validator<String>) new RegexValidator(
				"\\d{1,3}(?:\\.(?:\\d{1,3}(?:\\.(?:\\d{1,3}(?:\\.(?:\\d{1,3})?)?)?)?)?)?", true));
	}

	/**
	 * Returns a formatter where the string matches a Regular Expression.
	 *
	 * @param regex the regular expression against which parsed objects are
	 *              matched
	 * @return formatter
	 */
	public static DefaultFormatter getRegexFormatter(String regex) {
		ValidationUtils.checkNull(regex);
		// The regex must also accept every partial text typed on the way to a full value, since
		// invalid edits are refused as they are typed.
		return getStringFormatter((Validator<String>) new RegexValidator(regex, true));
	}

	//-------------------------------------------------------------------------
	// Inner classes
	//-------------------------------------------------------------------------

	/**
	 * A {@link DefaultFormatter} wrapper that allows empty values.
	 */
	private static class AllowEmptyFormatterWrapper extends DefaultFormatter {
		/**
		 * Null or empty text maps to null, and a null value maps to "". Everything else goes to
		 * the delegate unchanged.
		 */
		private final DefaultFormatter delegate;

		public AllowEmptyFormatterWrapper(DefaultFormatter delegate) {
			super();
			if (delegate == null) {
				throw new IllegalArgumentException("delegate is null");
			}
			this.delegate = delegate;
		}

		@Override
		public void setValueClass(Class<?> valueClass) {
			super.setValueClass(valueClass);
			// Forwarded because the delegate does the actual conversion and needs the same value
			// class.
			delegate.setValueClass(valueClass);
		}

		@Override
		public String valueToString(Object value) throws ParseException {
			return (value == null) ? "" : delegate.valueToString(value);
		}

		@Override
		public Object stringToValue(String text) throws ParseException {
			// Only the exact empty string counts as empty; text such as "  " still goes to the
			// delegate.
			return ((text == null) || text.equals("")) ? null : delegate.stringToValue(text);
		}
	}

	/**
	 * A {@link DefaultFormatter} wrapper that passes the text to its delegate
	 * only if it matches a supplied Regular Expression, otherwise throws a
	 * ParseException.
	 */
	private static class RegexFormatterWrapper extends DefaultFormatter {
		private final DefaultFormatter delegate;
		/**
		 * A Matcher holds state and is reset on each call, so one formatter instance must not be
		 * used from several threads at once.
		 */
		private final Matcher matcher;

		public RegexFormatterWrapper(DefaultFormatter delegate, Pattern pattern) {
			super();
			if (delegate == null) {
				throw new IllegalArgumentException("formatter is null");
			}
			if (pattern == null) {
				throw new IllegalArgumentException("pattern is null");
			}
			this.delegate = delegate;
			matcher = pattern.matcher("");
		}

		@Override
		public void setValueClass(Class<?> valueClass) {
			super.setValueClass(valueClass);
			delegate.setValueClass(valueClass);
		}

		@Override
		public String valueToString(Object value) throws ParseException {
			// Output is not checked against the pattern.
			return delegate.valueToString(value);
		}

		@Override
		public Object stringToValue(String text) throws ParseException {
			if (text == null) {
				// Null raises IllegalArgumentException, not ParseException. An outer
				// AllowEmptyFormatterWrapper keeps null from getting here.
				throw new IllegalArgumentException("text is null");
			}
			matcher.reset(text);
			if (!matcher.matches()) {
				// The error offset is always 0, whatever position the mismatch is at.
				throw new ParseException(text, 0);
			}
			return delegate.stringToValue(text);
		}
	}

	/**
	 * A {@link NumberFormatter} that ensures that all the provided text is
	 * parsed.
	 */
	private static class StrictNumberFormatter extends NumberFormatter {
		public StrictNumberFormatter() {
			super();
		}

		public StrictNumberFormatter(NumberFormat format) {
			super(format);
		}

		/**
		 * NumberFormat.parseObject accepts a leading number and ignores the rest, so "12abc"
		 * parses as 12 with index 2. This pass only checks positions and discards its result;
		 * super then parses the text again and converts it.
		 */
		@Override
		public Object stringToValue(String text) throws ParseException {
			ParsePosition pos = new ParsePosition(0);
			getFormat().parseObject(text, pos);
			// Scan for error indication and throws the exception if any
			if (pos.getErrorIndex() != -1) {
				// Set when nothing parses, e.g. "" or "abc", giving offset 0.
				throw new ParseException(text, pos.getErrorIndex());
			}
			// Check for remaining (non-parsed) text and throws an exception on first non-parsed char
			if (pos.getIndex() != text.length()) {
				// The offset points at the first unparsed character.
				throw new ParseException(text, pos.getIndex());
			}
			return super.stringToValue(text);
		}
	}
}
