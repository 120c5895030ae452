/*
 * Immutable holder for four cell colors: background and foreground, each in an unselected and a
 * selected form. The two-color constructor reuses one pair for both states, so selecting a cell
 * does not change how it looks. A shared default instance is built from the platform's system text
 * colors.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.util.ValidationUtils;

import java.awt.Color;
import java.awt.SystemColor;

import net.jcip.annotations.Immutable;

@Immutable
public class TableCellColorImpl implements TableCellColor {

    /**
     * The arguments follow the four-color constructor's order: background, selected background,
     * foreground, selected foreground. These are the same system colors TableCellValueImpl falls
     * back to when it has no color resolver.
     */
    private static final TableCellColor DEFAULT_INSTANCE = new TableCellColorImpl(SystemColor.text,
                                                                                  SystemColor.textHighlight,
                                                                                  SystemColor.textText,
                                                                                  SystemColor.textHighlightText);

    private final Color backgroundColor;
    private final Color selectedBackgroundColor;
    private final Color foregroundColor;
    private final Color selectedForegroundColor;

    /**
     * Construct with the same sub-cell colors for non-selected and selected states
     * @param backgroundColor sub-cell background color
     * @param foregroundColor sub-cell foreground color
     */
    public TableCellColorImpl(Color backgroundColor, Color foregroundColor) {
        ValidationUtils.checkNull(backgroundColor);
        ValidationUtils.checkNull(foregroundColor);
        this.backgroundColor = backgroundColor;
        // The selected colors copy the unselected ones, so a cell built this way shows no
        // selection highlight.
        this.selectedBackgroundColor = backgroundColor;
        this.foregroundColor = foregroundColor;
        this.selectedForegroundColor = foregroundColor;
    }

    public TableCellColorImpl(Color backgroundColor, Color selectedBackgroundColor,
                              Color foregroundColor, Color selectedForegroundColor) {
        ValidationUtils.checkNull(backgroundColor);
        ValidationUtils.checkNull(selectedBackgroundColor);
        ValidationUtils.checkNull(foregroundColor);
        ValidationUtils.checkNull(selectedForegroundColor);
        this.backgroundColor = backgroundColor;
        this.selectedBackgroundColor = selectedBackgroundColor;
        this.foregroundColor = foregroundColor;
        this.selectedForegroundColor = selectedForegroundColor;
    }

    /**
     * Every call returns the same instance, which callers can share because all of its fields are
     * final.
     */
    public static TableCellColor getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public Color getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public Color getSelectedBackgroundColor() {
        return selectedBackgroundColor;
    }

    @Override
    public Color getForegroundColor() {
        return foregroundColor;
    }

    @Override
    public Color getSelectedForegroundColor() {
        return selectedForegroundColor;
    }

}
