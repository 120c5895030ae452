/*
 * A read-only text field whose setText also sets the tooltip to the same text. When the text's
 * pixel width exceeds three quarters of the maximum window width, the tooltip is wrapped in a
 * fixed-width HTML table. The caret is then moved to the start.
 */
package com.melritix.lanet.commons.ui;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;

import javax.swing.JTextField;
import javax.swing.text.Document;

/**
 * A non editable text status field. The text is also shown as tooltip, wrapped when it is too wide.
 */

public class TextStatusField extends JTextField {

    public TextStatusField() {
        setEditable(false);
    }


    public TextStatusField(String text) {
        super(text);
        setEditable(false);
    }


    public TextStatusField(int columns) {
        super(columns);
        setEditable(false);
    }


    public TextStatusField(String text, int columns) {
        super(text, columns);
        setEditable(false);
    }


    public TextStatusField(Document doc, String text, int columns) {
        super(doc, text, columns);
        setEditable(false);
    }


    /**
     * For example, a maximum window width of 1920 gives maxWidth 1440, so text measuring 1600
     * pixels gets a tooltip table 1440 wide. When getGraphics returns null, no measurement is
     * possible and the plain text becomes the tooltip. A null text counts as width 0.
     */
    public void setText(String text) {
        super.setText(text);
        final int maxWidth = (int) (GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getWidth() * .75);

        Graphics graphics = getGraphics();
        if (graphics != null) {
            FontMetrics metrics = graphics.getFontMetrics();

            int stringWidth = text == null ? 0 : metrics.stringWidth(text);
            // The Graphics obtained from getGraphics is released as soon as the string width has
            // been measured.
            graphics.dispose();

            if (stringWidth > maxWidth) {
                StringBuilder tooltipText = new StringBuilder();
                tooltipText.append("<html><table width=\"").append(maxWidth).append("\"><tr><td>").append(text).append("</td></tr></table></html>");
                setToolTipText(tooltipText.toString());
            } else {
                setToolTipText(text);
            }
        } else {
            setToolTipText(text);
        }
        // Putting the caret at position 0 keeps the beginning of long text in view.
        setCaretPosition(0);
    }
}
