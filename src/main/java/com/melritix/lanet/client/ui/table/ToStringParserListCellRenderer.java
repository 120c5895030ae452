/*
 * List renderer that keeps DefaultListCellRenderer's selection and focus styling and replaces only
 * the label text with the parser's output. If parsing throws, the item is shown as "-".
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.ValidationUtils;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Simple ListCellRenderer that renders its items as text with a <code>ToStringParser</code>
 * @param <T> item class
 */
public class ToStringParserListCellRenderer<T> extends DefaultListCellRenderer {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ToStringParser<T> parser;

    public ToStringParserListCellRenderer(ToStringParser<T> parser) {
        ValidationUtils.checkNull(parser);
        this.parser = parser;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // The super call comes first so colors, border and default text are set before the text is
        // overwritten; the cast holds because DefaultListCellRenderer is itself a JLabel.
        JLabel cellRenderer = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        try {
            // The raw cast lets any list item reach parse without a compile-time type check, and
            // any exception from parse lands in the catch below.
            cellRenderer.setText(((ToStringParser)parser).parse(value));
        } catch(Exception e) {
            cellRenderer.setText("-");
        }
        return cellRenderer;
    }

}
