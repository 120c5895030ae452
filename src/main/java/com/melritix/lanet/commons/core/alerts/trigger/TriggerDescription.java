package com.melritix.lanet.commons.core.alerts.trigger;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;

import java.io.Serializable;
import java.text.ParseException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

/**
 * <tt>TriggerDescription</tt> represents a string constant for a trigger,
 * which uses <tt>java.util.Formatter</tt>-like syntax so that a threshold-setting
 * trigger can display a meaningful phrase that includes the threshold value.
 * <p>
 * Here is an example of a format string for a threshold-based trigger:
 * <pre>
 * "High Volume For At Least %s Minute(s)"
 * </pre>
 * The "%s" conversion is represented by a <tt>TriggerDescription.ThresholdField</tt>
 * instance in the list of segments.
 * <p>
 * This is an immutable object.
 */
@Immutable
public class TriggerDescription implements Serializable {
    /**
     * Holds literal Strings and at most one ThresholdField, in template order. Adjacent literal
     * text, including "%%" escapes, is merged into one String.
     */
    private final ImmutableList<Object> segments;

    /**
     * Construct a <tt>TriggerDescription</tt> instance based upon the given <tt>String</tt>.
     * This string may contain a single "{@code %s}" conversion, represented by a
     * <tt>ThresholdField</tt> object in the resulting list.
     *
     * @param templateString the template string
     *
     * @throws IllegalArgumentException if the template is null or invalid
     *
     * @see java.util.Formatter
     */
    public TriggerDescription(String templateString) {
        if (templateString == null) {
            throw new IllegalArgumentException("templateString is null");
        }
        try {
            // Parse errors are rethrown as IllegalArgumentException, so callers only ever see that
            // unchecked type.
            segments = parseTemplate(templateString);
        }
        catch (ParseException pe) {
            throw new IllegalArgumentException("invalid template string: " + templateString, pe);
        }
    }

    /**
     * Return a flag indicating whether this trigger description is for
     * a trigger that is sample-based.
     */
    public boolean isSampleBased() {
        // A template is sample-based exactly when it contains the "%s" conversion.
        for (Object o: this.segments) {
            if (o instanceof ThresholdField) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parse the given <tt>String</tt>, which uses <tt>java.util.Formatter</tt>-like
     * syntax to generate a <tt>List</tt> containing the segments,
     * replacing a "{@code %s}" conversion with a <tt>ThresholdField</tt>.
     */
    private static ImmutableList<Object> parseTemplate(String templateString) throws ParseException {
        if (templateString == null) {
            throw new IllegalArgumentException("templateString is null");
        }
        
        // template segments
        ImmutableListBuilder<Object> list = new ImmutableListBuilder<Object>();

        // Each match is either a run of non-'%' text (group 1) or a conversion. A conversion is
        // '%', optional width digits (group 2), optional '.' plus precision digits (group 3) and
        // one conversion character (group 4). For "%5.3s" this gives width 5, precision 3 and
        // symbol 's'.
        final Matcher matcher =
                Pattern
                        .compile("(?:([^%]+)|(?:%([0-9]+)?(?:\\.([0-9]+))?(.)))")
                        .matcher(templateString);
        // used for accumulating the segment before it gets added to the list
        final StringBuilder buf = new StringBuilder();
        boolean seenThresholdField = false;
        int position = 0;
        
        while (position < templateString.length()) {
            // Any non-'%' character starts a literal match. A lone '%' at the end of the template
            // finds no match and ends up here.
            if (!matcher.find(position)) {
                throw new ParseException("parse failed", position);
            }
            String literal = matcher.group(1);
            if (literal != null) {
                buf.append(literal);
            }
            else {
                final String widthString = matcher.group(2);
                // A width or precision too large for an int makes parseInt throw
                // NumberFormatException. That is an IllegalArgumentException subclass and escapes
                // the constructor unwrapped.
                final Integer width = (widthString != null) ? Integer.parseInt(widthString) : null;
                
                final String precisionString = matcher.group(3);
                final Integer precision = (precisionString != null) ? Integer.parseInt(precisionString) : null;
                
                // When group 1 is null the conversion branch matched, so group 4 always holds
                // exactly one character.
                final char symbol = matcher.group(4).charAt(0);

                switch (symbol) {
                    case 's': {
                        if (seenThresholdField) {
                            throw new ParseException("can't have more than one threshold field", position);
                        }
                        seenThresholdField = true;
                        // Any pending literal is flushed first, so text before the field stays a
                        // separate segment that precedes it.
                        if (buf.length() > 0) {
                            list.add(buf.toString());
                            buf.setLength(0);
                        }
                        // The threshold field can be parameterized like this: 
                        // <tt>"%5.3s"</tt>.
                        list.add(new ThresholdField(width,precision));
                        break;
                    }
                    // "%%" adds a literal percent to the current text. A width or precision such
                    // as "%5%" is rejected.
                    case '%': {
                        if (width != null) {
                            throw new ParseException("width not allowed for conversion: %", position);
                        }
                        if (precision != null) {
                            throw new ParseException("precision not allowed for conversion: %", position);
                        }
                        buf.append('%');
                        break;
                    }
                    // Every conversion other than 's' and '%' is rejected, for example "%d".
                    default: {
                        throw new ParseException("parse failed", position);
                    }
                }
            }
            // The next search starts right after this match, so the matches tile the whole string.
            position = matcher.end();
        }

        // Flushes trailing text. An empty template skips the loop entirely and yields an empty
        // segment list.
        if (buf.length() > 0) {
            list.add(buf.toString());
        }
        
        // The list holds literal strings and at most one threshold field.
        return list.freeze();
    }

    /**
     * Return a <tt>List</tt> containing the segments represented by
     * this template string. If this is a sample-based trigger description,
     * there should be exactly one <tt>ThresholdField</tt> object in the list of segments.
     * If it isn't sample-based, there will be no <tt>ThresholdField</tt> objects in the list.
     */
    public List<Object> getSegments() {
        return this.segments;
    }

    /**
     * A special marker class used for user interfaces to determine which
     * field contains the threshold type and the threshold value.
     */
    public static class ThresholdField implements Serializable {
        /**
         * A bare "%s" gets width 5 and precision 0.
         */
        private static final int DEFAULT_WIDTH = 5;
        private static final int DEFAULT_PRECISION = 0;
        private final int width;
        private final int precision;
        
        public ThresholdField() {
            this(null, null);
        }
        
        public ThresholdField(Integer width, Integer precision) {
            this.width = (width != null) ? width : DEFAULT_WIDTH;
            this.precision = (precision != null) ? precision : DEFAULT_PRECISION;
        }
        
        /**
         * Return the width for this field.
         */
        public int getWidth() {
            return this.width;
        }
        
        /**
         * Return the precision for this field.
         */
        public int getPrecision() {
            return this.precision;
        }
        
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ThresholdField)) {
                return false;
            }
            ThresholdField tf = (ThresholdField)o;
            // Equality uses only the format, so any two fields with the same width and precision
            // are equal.
            return (this.width == tf.width) && (this.precision == tf.precision); 
        }
        @Override
        public int hashCode() {
            return ((Integer)this.width).hashCode() ^ ((Integer)this.precision).hashCode();
        }
    }
}
