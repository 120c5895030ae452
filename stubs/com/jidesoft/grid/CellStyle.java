// Stand-in for JIDE Grids' CellStyle (commercial, not served by Maven Central): the look a
// CellStyleTable gives one cell; unset properties leave the renderer as it is.
package com.jidesoft.grid;

import javax.swing.Icon;
import java.awt.Color;

public class CellStyle {

    private Color foreground;
    private Color background;
    private Color selectionForeground;
    private Color selectionBackground;
    private int fontStyle = -1;
    private int horizontalAlignment = -1;
    private Icon icon;
    private String toolTipText;
    private String text;

    public Color getForeground() {
        return foreground;
    }

    public void setForeground(Color foreground) {
        this.foreground = foreground;
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    public Color getSelectionForeground() {
        return selectionForeground;
    }

    public void setSelectionForeground(Color selectionForeground) {
        this.selectionForeground = selectionForeground;
    }

    public Color getSelectionBackground() {
        return selectionBackground;
    }

    public void setSelectionBackground(Color selectionBackground) {
        this.selectionBackground = selectionBackground;
    }

    /** A java.awt.Font style (PLAIN, BOLD, ITALIC), or -1 for the renderer's own. */
    public int getFontStyle() {
        return fontStyle;
    }

    public void setFontStyle(int fontStyle) {
        this.fontStyle = fontStyle;
    }

    /** A SwingConstants alignment, or -1 for the renderer's own. */
    public int getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setHorizontalAlignment(int horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public String getToolTipText() {
        return toolTipText;
    }

    public void setToolTipText(String toolTipText) {
        this.toolTipText = toolTipText;
    }

    /** Text shown in the cell instead of the renderer's, or null for the renderer's own. */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
