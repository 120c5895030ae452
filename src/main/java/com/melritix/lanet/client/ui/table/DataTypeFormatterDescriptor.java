/*
 * Lists the display formats available for table data, each pairing a ToStringParser that turns
 * values into cell text with a SwingConstants horizontal alignment. Only the plain-string and
 * time-range kinds are left aligned; all numeric, rate and DSCP kinds are right aligned. Every
 * constant hands the same "--" placeholder to its parsers.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.lang.TimeRangeToStringParser;
import com.melritix.commons.text.DefaultToStringParser;
import com.melritix.commons.text.NumberToStringParser;
import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.text.ToStringParserFixedUnitsWrapper;
import com.melritix.commons.text.ValueRangeToStringParser;
import com.melritix.lanet.commons.ui.table.FractionalMillisToSecondsToStringParser;

import javax.swing.SwingConstants;

public enum DataTypeFormatterDescriptor {
    STRING(new DefaultToStringParser("--"), SwingConstants.LEFT),
    TIME_RANGE(new TimeRangeToStringParser("--"), SwingConstants.LEFT),
    /**
     * Range kinds wrap a number parser in ValueRangeToStringParser, passing " - " as the text
     * placed between the two bounds.
     */
    LONG_RANGE(new ValueRangeToStringParser("--", " - ", new NumberToStringParser(0, true, "--")), SwingConstants.RIGHT),
    /**
     * Unit kinds wrap the whole parser, single value or range, in ToStringParserFixedUnitsWrapper
     * with the unit text, here " ms".
     */
    LATENCY_MS(new ToStringParserFixedUnitsWrapper(new NumberToStringParser(2, true, "--"), " ms"), SwingConstants.RIGHT),
    LATENCY_RANGE_MS(new ToStringParserFixedUnitsWrapper(new ValueRangeToStringParser("--", " - ", new NumberToStringParser(2, true, "--")), " ms"), SwingConstants.RIGHT),
    /**
     * Same as LATENCY_RANGE_MS, except that the inner NumberToStringParser gets 0 instead of 2 as
     * its first argument.
     */
    LATENCY_RANGE_MS_NO_DECIMAL(new ToStringParserFixedUnitsWrapper(new ValueRangeToStringParser("--", " - ", new NumberToStringParser(0, true, "--")), " ms"), SwingConstants.RIGHT),
    /**
     * Unlike the other latency kinds, this one has no units wrapper; each bound goes through
     * NumberDiv1000ParserWrapper around FractionalMillisToSecondsToStringParser.
     */
    FRACTIONAL_LATENCY_RANGE_DIV_1000_MS(new ValueRangeToStringParser("--", " - ", new NumberDiv1000ParserWrapper(new FractionalMillisToSecondsToStringParser("--"))), SwingConstants.RIGHT),
    PERCENT(new ToStringParserFixedUnitsWrapper(new NumberToStringParser(0, true, "--"), " %"), SwingConstants.RIGHT),
    PERCENT_RANGE(new ToStringParserFixedUnitsWrapper(new ValueRangeToStringParser("--", " - ", new NumberToStringParser(0, true, "--")), " %"), SwingConstants.RIGHT),
    PERCENT_DECIMAL(new ToStringParserFixedUnitsWrapper(new NumberToStringParser(2, true, "--"), " %"), SwingConstants.RIGHT),
    PERCENT_RANGE_DECIMAL(new ToStringParserFixedUnitsWrapper(new ValueRangeToStringParser("--", " - ", new NumberToStringParser(2, true, "--")), " %"), SwingConstants.RIGHT),
    /**
     * Uses UnsignedIntegerDivHundredDoubleToStringParser for the bounds in place of
     * NumberToStringParser.
     */
    PERCENT_RANGE_DIV_100_DECIMAL(new ToStringParserFixedUnitsWrapper(new ValueRangeToStringParser("--", " - ", new UnsignedIntegerDivHundredDoubleToStringParser(2, true, "--")), " %"), SwingConstants.RIGHT),
    BIT_RATE_METRIC(new BitRateMetricToStringParser(0, "--"), SwingConstants.RIGHT),
    BIT_RATE_METRIC_RANGE(new ValueRangeToStringParser("--", " - ", new BitRateMetricToStringParser(0, "--")), SwingConstants.RIGHT),
    BIT_RATE_DIV_1000_METRIC(new BitRateMetricDiv1000ToStringParser(0, "--"), SwingConstants.RIGHT),
    BIT_RATE_DIV_1000_METRIC_RANGE(new ValueRangeToStringParser("--", " - ", new BitRateMetricDiv1000ToStringParser(0, "--")), SwingConstants.RIGHT),
    MEDIA_BIT_RATE_METRIC_RANGE(new ValueRangeToStringParser("--", " - ", new BytesRateToBitRateMetricToStringParser(0, "--")), SwingConstants.RIGHT),
    DSCP_SET(new DscpSetToStringParser("--"), SwingConstants.RIGHT),
    ;

    /**
     * Enum constants are single shared instances, so each parser object is shared by every caller
     * of getToStringParser.
     */
    private final ToStringParser<?> toStringParser;
    private final int horizontalAlignment;

    DataTypeFormatterDescriptor(final ToStringParser<?> toStringParser, final int horizontalAlignment) {
        this.toStringParser = toStringParser;
        this.horizontalAlignment = horizontalAlignment;
    }

    /**
     * Returns the raw type so callers can pass values without casts; matching the value's type to
     * the constant is left to the caller.
     */
    @SuppressWarnings("unchecked")
    public ToStringParser getToStringParser() {
        return this.toStringParser;
    }

    public int getHorizontalAlignment() {
        return this.horizontalAlignment;
    }
}
