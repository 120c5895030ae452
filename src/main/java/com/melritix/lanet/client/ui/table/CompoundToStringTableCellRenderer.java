/*
 * Renders a table cell by choosing a ToStringParserTableCellRenderer from a fixed class-keyed map,
 * after unwrapping ComparatorValueWrapper values. Values with no matching renderer get the
 * standard DefaultTableCellRenderer output. Null values and renderer exceptions show the
 * null-value string "-". parse uses the same class lookup to build text, falling back to toString,
 * and to "-" for null.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.util.ValidationUtils;

import java.awt.Component;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A table cell renderer that delegates to a ToStringParserTableCellRenderer chosen by the value's class.
 * Values without a matching renderer are rendered by the default table cell renderer.
 */
public class CompoundToStringTableCellRenderer extends DefaultTableCellRenderer implements ToStringParserTableCellRenderer {
    private static final Logger LOGGER = LogManager.getLogger();

    private final Map<Class<?>, ToStringParserTableCellRenderer> rendererMap;

    @SuppressWarnings("unchecked")
    public CompoundToStringTableCellRenderer(final Map<Class<?>, ToStringParserTableCellRenderer> rendererMap) {
        ValidationUtils.checkNull(rendererMap);
        // Copies the caller's map, so later changes to it do not alter renderer lookup.
        this.rendererMap = Collections.unmodifiableMap(new HashMap<Class<?>, ToStringParserTableCellRenderer>(rendererMap));
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if (value != null) {
            try {
                Class<? extends Object> valueClass = value.getClass();
                if (value instanceof ComparatorValueWrapper) {
                    // Look up the renderer by the wrapped value's actual class
                    valueClass = ((ComparatorValueWrapper) value).getActualClass();

                    // Also un-wrap value now :)
                    value = ((ComparatorValueWrapper) value).getValue();
                }
                // Lookup uses the exact class, so a subclass of a registered class gets default
                // rendering.
                ToStringParserTableCellRenderer renderer = this.rendererMap.get(valueClass);
                if (renderer != null) {
                    return renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                } else {
                    return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                }
            } catch (final Exception e) {
                // A failing renderer is logged, and the cell falls through to show the null-value
                // string instead.
                LOGGER.error("Unable to parse \"" + value + "\"", e);
            }
        }
        return super.getTableCellRendererComponent(table, getNullValueString(), isSelected, hasFocus, row, column);
    }

    @Override
    public String getNullValueString() {
        return "-";
    }

    @Override
    public String parse(final Object object) throws Exception {
        if (object != null) {
            // Unlike rendering, parse does not unwrap ComparatorValueWrapper, so a wrapped value
            // is matched by the wrapper's own class.
            ToStringParserTableCellRenderer renderer = this.rendererMap.get(object.getClass());
            if (renderer != null) {
                return renderer.parse(object);
            } else {
                return object.toString();
            }
        } else {
            return getNullValueString();
        }
    }
}
