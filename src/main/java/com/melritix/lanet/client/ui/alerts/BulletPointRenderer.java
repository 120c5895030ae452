/*
 * Renders a list that mixes headings and items. BulletPoint entries are drawn as fresh bold,
 * non-focusable labels; BulletValue entries use the default rendering with a four-space indent;
 * any other value shows its toString text. Both holder classes carry display text and an optional
 * payload object that callers read back through getObject.
 */
package com.melritix.lanet.client.ui.alerts;

import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

public class BulletPointRenderer extends DefaultListCellRenderer {

    /**
     * A heading entry; toString returns its text, which is what the renderer shows.
     */
    public static class BulletPoint {

        private String value;
        private Object object;

        public BulletPoint(String value) {
            this.value = value;
        }

        public BulletPoint(String value, Object object) {
            this.value = value;
            this.object = object;
        }

        public Object getObject() {
            return object;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * An item entry shown indented beneath a heading; it keeps the default renderer's selection
     * colours.
     */
    public static class BulletValue {

        private String value;
        private Object object;

        public BulletValue(String value) {
            this.value = value;
        }

        public BulletValue(String value, Object object) {
            this.value = value;
            this.object = object;
        }

        public Object getObject() {
            return object;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        JLabel listCellRendererComponent = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value instanceof BulletValue) {
            BulletValue bulletValue = (BulletValue) value;
            listCellRendererComponent.setText("    " + bulletValue.toString());
        } else if (value instanceof BulletPoint) {
            BulletPoint bulletPoint = (BulletPoint) value;
            // Using a new JLabel instead of the default component leaves out the selection colours
            // and focus border the default renderer applied, so a heading looks the same whether
            // it is selected or not.
            listCellRendererComponent = new JLabel();
            listCellRendererComponent.setText(bulletPoint.toString());
            listCellRendererComponent.setFocusable(false);
            // Headings use a bold 12-point font to stand apart from the plain item rows.
            listCellRendererComponent.setFont(new java.awt.Font("default", Font.BOLD, 12));
        } else {
            listCellRendererComponent.setText(value.toString());
        }
        return listCellRendererComponent;
    }
}
