package com.melritix.lanet.commons.topology.colormapping;

import com.melritix.commons.collection.IntRangeSet;
import com.melritix.commons.collection.tuple.ImmutablePair;

import java.awt.Color;
import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Iterator;

/**
 * Encapsulates a rate color mapping.
 */
public class RateColorMapping extends AbstractColorMapping<IntRangeSet, Float> implements Serializable {
	
	/**
	 * Shared by all instances and uses the default locale, so grouping separators follow the JVM
	 * locale.
	 */
	private static final NumberFormat nf = NumberFormat.getInstance();
	
	/**
	 * Constructor.
	 * @param rateValues
	 * @param color
	 */
	public RateColorMapping(IntRangeSet rateValues, Color color) {
		super(ColorMappingType.RATE, rateValues, color);
	}
	
	/**
	 * Returns rateValues as a display string.  As the number of displayed rates
	 * might be large, grouping (i.e. commas) is used here.
	 * @return
	 */
	@Override
	public String getDisplayString() {
		IntRangeSet rateValues = getValue();
		if (rateValues == null) return "";
		nf.setGroupingUsed(true);
		Iterator<ImmutablePair<Integer,Integer>>rangeIterator = rateValues.rangeIterator();
		StringBuffer buf = new StringBuffer();
		while (rangeIterator.hasNext()) {
			ImmutablePair<Integer,Integer> range = rangeIterator.next();
			Integer rangeFr = range.getFirst();
			Integer rangeTo = range.getSecond();
			// For example, 1000000 to 2000000 shows as "1,000,000-2,000,000" in an English locale.
			buf.append(nf.format(rangeFr));
			if (!rangeFr.equals(rangeTo)) {
				buf.append("-");
				buf.append(nf.format(rangeTo));
			}
			buf.append(" ");
		}
		return buf.toString().trim();
	}
	
	/**
	 * Returns true if the bit rate matches one of the values in rateValues.
	 * Bit rates are truncated (converted to integers).  No rounding
	 * is performed.
	 * @param bitRate
	 * @return
	 */
	@Override
	public boolean matches(Float bitRate) {
		IntRangeSet rateValues = getValue();
		if (rateValues == null) return false;
		// The cast truncates toward zero, so 99.9 becomes 99. Values above int range become
		// Integer.MAX_VALUE, NaN becomes 0, and a null bitRate throws NullPointerException.
		return (rateValues.containsRange((int) bitRate.floatValue(), (int) bitRate.floatValue()));
	}
	
}
