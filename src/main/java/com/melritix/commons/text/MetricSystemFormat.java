/*
 * Formats a number in three steps. It first multiplies the number by the configurable scale
 * factor. It then steps through the prefix table until the magnitude lies between 1 and the power
 * scale factor. Finally it prints the result with a locale NumberFormat, followed by the prefix
 * symbol and the unit. Fraction digits come from fixed bounds, or are widened to reach a minimum
 * count of significant digits. The single NumberFormat is reconfigured on every call.
 */
package com.melritix.commons.text;

import com.melritix.commons.math.SiPrefix;

import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

/**
 * Formats numbers with an SI prefix (yocto through yotta) and a unit, rescaling the value by powers of 1000, or of
 * 1024 when powerOfTwo is set in the constructor.
 *
 * Zero, infinite and NaN values are not rescaled and use the null prefix.
 */
@NotThreadSafe
public class MetricSystemFormat extends Format {
	/**
	 * Ordered from smallest to largest power, so moving the index up or down changes the magnitude
	 * by one step. The null prefix must stay at NULL_PREFIX_INDEX.
	 */
	private static final SiPrefix[] PREFIXES = new SiPrefix[]{
			SiPrefix.YOCTO,
			SiPrefix.ZEPTO,
			SiPrefix.ATTO,
			SiPrefix.FEMTO,
			SiPrefix.PICO,
			SiPrefix.NANO,
			SiPrefix.MICRO,
			SiPrefix.MILLI,
			SiPrefix.NULL,
			SiPrefix.KILO,
			SiPrefix.MEGA,
			SiPrefix.GIGA,
			SiPrefix.TERA,
			SiPrefix.PETA,
			SiPrefix.EXA,
			SiPrefix.ZETTA,
			SiPrefix.YOTTA
	};

	private static final int NULL_PREFIX_INDEX = 8;

	/**
	 * Holds the symbols at the same indices as PREFIXES; all instances without custom symbols
	 * share this array.
	 */
	private static final String[] DEFAULT_PREFIX_SYMBOLS = new String[PREFIXES.length];
	static {
		for (int i = 0; i < PREFIXES.length; i++) {
			DEFAULT_PREFIX_SYMBOLS[i] = PREFIXES[i].getSymbol();
		}
	}

	private final NumberFormat format;
	private final String unit;
	private final double powerScaleFactor;
	private double scaleFactor = 1.0;
	private final String[] prefixSymbols;
	private int minimumFractionDigits = 0;
	private int maximumFractionDigits = 3;
	private int minimumSignificantDigits = 0;

	public MetricSystemFormat(String unit, boolean powerOfTwo, Map<SiPrefix, String> customPrefixSymbols) {
		this(unit, powerOfTwo, customPrefixSymbols, Locale.getDefault());
	}

	public MetricSystemFormat(String unit, boolean powerOfTwo, Map<SiPrefix, String> customPrefixSymbols, Locale locale) {
		if (locale == null) {
			throw new IllegalArgumentException("locale is null");
		}
		if (unit == null) {
			throw new IllegalArgumentException("unit is null");
		}

		this.format = NumberFormat.getInstance(locale);
		this.unit = unit;
		this.powerScaleFactor = powerOfTwo ? 1024. : 1000.;

		if (customPrefixSymbols == null) {
			this.prefixSymbols = DEFAULT_PREFIX_SYMBOLS;
		} else {
			this.prefixSymbols = new String[PREFIXES.length];
			for (int i = 0; i < PREFIXES.length; i++) {
				SiPrefix prefix = PREFIXES[i];
				String symbol = customPrefixSymbols.get(prefix);
				if (symbol == null) {
					symbol = DEFAULT_PREFIX_SYMBOLS[i];
				}
				this.prefixSymbols[i] = symbol;
			}
		}
	}

	public MetricSystemFormat(String unit, boolean powerOfTwo) {
		this(unit, powerOfTwo, null, Locale.getDefault());
	}

	@Override
	public StringBuffer format(Object obj, StringBuffer buf, FieldPosition pos) {
		if (buf == null) {
			throw new IllegalArgumentException("buf is null");
		}
		if (pos == null) {
			throw new IllegalArgumentException("pos is null");
		}

		if (!(obj instanceof Number)) {
			// Non-numbers, including null, print a question mark before the unit instead of
			// failing.
			buf.append("? " + this.unit);
			return buf;
		}
		double value = this.scaleFactor * ((Number) obj).doubleValue();
		int prefixIndex = NULL_PREFIX_INDEX;
		if (Double.isInfinite(value) || Double.isNaN(value) || value == 0) {
			// ok; no adjustment needed for these values
		} else {
			// Example with a factor of 1000: 1,500,000 goes to index 9 as 1500, then to index 10
			// as 1.5. Likewise 0.002 steps down to index 7 as 2. At either end of the table the
			// loops stop, leaving the value outside that range.
			while (prefixIndex < this.prefixSymbols.length - 1 && Math.abs(value) >= this.powerScaleFactor) {
				prefixIndex++;
				value = value / this.powerScaleFactor;
			}
			while (prefixIndex > 0 && Math.abs(value) < 1) {
				prefixIndex--;
				value = value * this.powerScaleFactor;
			}
		}
		this.format.setMinimumFractionDigits(calculateMinimumFractionDigits(value));
		this.format.setMaximumFractionDigits(calculateMaximumFractionDigits(value));
		buf.append(this.format.format(value));
		// The space and suffix are left out only when both the prefix symbol and the unit are
		// empty.
		if (!"".equals(this.prefixSymbols[prefixIndex]) || !"".equals(this.unit)) {
			buf.append(' ').append(this.prefixSymbols[prefixIndex]).append(this.unit);
		}
		return buf;
	}

	private int calculateMinimumFractionDigits(double value) {
		if (this.minimumSignificantDigits == 0) {
			return this.minimumFractionDigits;
		}

		// Counts integer digits: 12.3 gives log10 of about 1.09, truncated to 1, so 2 digits. With
		// 4 significant digits wanted, at least 2 fraction digits are shown.
		int digits = 1 + (int) Math.log10(Math.abs(value));
		int minimumMinFractionDigits = Math.max(0, this.minimumSignificantDigits - digits);
		return Math.max(this.minimumFractionDigits, minimumMinFractionDigits);
	}

	private int calculateMaximumFractionDigits(double value) {
		if (this.minimumSignificantDigits == 0) {
			return this.maximumFractionDigits;
		}

		// Raised by the same amount as the minimum, so the maximum never cuts off the
		// significant-digit requirement.
		int digits = 1 + (int) Math.log10(Math.abs(value));
		int minimumMaxFractionDigits = Math.max(0, minimumSignificantDigits - digits);
		return Math.max(this.maximumFractionDigits, minimumMaxFractionDigits);
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Zero turns off significant-digit mode, leaving the fixed fraction bounds in use.
	 */
	public void setMinimumSignificantDigits(int digits) {
		this.minimumSignificantDigits = digits;
	}

	public void setMinimumFractionDigits(int digits) {
		this.minimumFractionDigits = digits;
	}

	public void setMaximumFractionDigits(int digits) {
		this.maximumFractionDigits = digits;
	}

	public double getScaleFactor() {
		return scaleFactor;
	}

	/**
	 * Multiplies every input before prefix selection; for example, 0.001 turns 5000 into 5.
	 */
	public void setScaleFactor(double scaleFactor) {
		this.scaleFactor = scaleFactor;
	}
}
