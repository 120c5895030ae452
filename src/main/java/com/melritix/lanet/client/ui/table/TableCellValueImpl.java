/*
 * Wraps one raw cell value and derives from it the displayed text, icon, colors and sort order.
 * Text comes from the ToStringParser. The icon and colors are delegated to optional resolvers,
 * with no icon and system text colors used when a resolver is null. compareTo orders by raw value
 * rather than displayed text, placing null values first. release forwards to whichever resolvers
 * are present.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.text.Formatter;
import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.text.ToStringParserFormatterWrapper;
import com.melritix.commons.util.ValidationUtils;

import java.awt.Color;
import java.awt.SystemColor;
import java.util.Objects;

import javax.swing.Icon;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Simple table cell value that can :
 * -parse its raw value to a text shown in the table
 * -customize text color and/or background
 * -add an Icon to the text
 * @param <T> the raw value class
 */
public class TableCellValueImpl<T extends Comparable<T>> implements TableCellValue<T> {

    private static final Logger LOGGER = LogManager.getLogger();

    private final T rawValue;
    private final Class<T> rawValueClass;
    private final ToStringParser<T> toStringParser;
    
    private final TableCellIconResolver<T> iconResolver;
    private final TableCellColorResolver<T> colorResolver;

    private final int horizontalAlignment;

    public TableCellValueImpl(T rawValue, Class<T> rawValueClass, ToStringParser<T> toStringParser, TableCellIconResolver<T> iconResolver,
                              TableCellColorResolver<T> colorResolver, int horizontalAlignment) {
        ValidationUtils.checkNull(rawValueClass);
        ValidationUtils.checkNull(toStringParser);
        this.rawValue = rawValue;
        this.rawValueClass = rawValueClass;
        this.toStringParser = toStringParser;
        this.iconResolver = iconResolver;
        this.colorResolver = colorResolver;
        this.horizontalAlignment = horizontalAlignment;
    }

    public TableCellValueImpl(T rawValue, Class<T> rawValueClass, Formatter<T> stringFormatter, String nullValueString,
                              TableCellIconResolver<T> iconResolver, TableCellColorResolver<T> colorResolver, int horizontalAlignment) {
        // The formatter and its null placeholder are wrapped into a
        // ToStringParserFormatterWrapper, and the main constructor does the rest.
        this(rawValue, rawValueClass, new ToStringParserFormatterWrapper<>(stringFormatter, nullValueString),
             iconResolver, colorResolver, horizontalAlignment);
    }

    @Override
    public String getText() {
        // If parsing fails, the error is logged and the parser's null-value string is shown
        // instead, so one bad value displays a placeholder rather than propagating out of
        // rendering.
        try {
            return toStringParser.parse(rawValue);
        } catch(Exception e) {
            LOGGER.error("", e);
            return toStringParser.getNullValueString();
        }
    }

    @Override
    public void release() {
        // Both resolvers are optional, so each one is released only if it was supplied.
        if(iconResolver != null) {
            iconResolver.release();
        }
        if(colorResolver != null) {
            colorResolver.release();
        }
    }

    @Override
    public Class<T> getRawValueClass() {
        return rawValueClass;
    }

    @Override
    public T getRawValue() {
        return rawValue;
    }

    @Override
    public Icon getIcon() {
        // The resolver receives the raw value, which may be null, so any null handling is up to
        // it.
        if(iconResolver != null) {
            return iconResolver.getIcon(rawValue);
        } else {
            return null;
        }
    }

    public TableCellIconResolver<T> getIconResolver() {
        return iconResolver;
    }

    @Override
    public Color getForegroundColor(boolean isSelected) {
        if(colorResolver != null) {
            return colorResolver.getForegroundColor(rawValue, isSelected);
        } else {
            // With no resolver, the system highlight colors are used when selected and plain text
            // colors otherwise, matching TableCellColorImpl's default instance.
            return isSelected ? SystemColor.textHighlightText : SystemColor.textText;
        }
    }

    @Override
    public Color getBackgroundColor(boolean isSelected) {
        if(colorResolver != null) {
            return colorResolver.getBackgroundColor(rawValue, isSelected);
        } else {
            return isSelected ? SystemColor.textHighlight : SystemColor.text;
        }
    }

    public TableCellColorResolver<T> getColorResolver() {
        return colorResolver;
    }

    @Override
    public int getHorizontalAlignment() {
        return horizontalAlignment;
    }

    @Override
    public String toString() {
        return getText();
    }

    /**
     * Results by case: a null argument gives 1, so a missing cell sorts before this one; a null
     * own value against a non-null one gives -1; non-null against null gives 1; two nulls or equal
     * values give 0; otherwise the raw values' natural order applies, so raw 3 against raw 7
     * returns a negative number.
     */
    @Override
    public int compareTo(TableCellValue<T> o) {
        T thisRawValue  = getRawValue();
        // The other value is read only when o is non-null, so the null-argument case below never
        // dereferences it.
        T otherRawValue = o != null ? o.getRawValue() : null;

        if(o == null) {
            return 1;
        } else if(thisRawValue == null && otherRawValue != null) {
            return -1;
        } else if(thisRawValue != null && otherRawValue == null) {
            return 1;
        } else if(Objects.equals(thisRawValue, otherRawValue)) {
            return 0;
        } else {
            return thisRawValue.compareTo(otherRawValue);
        }
    }

}
