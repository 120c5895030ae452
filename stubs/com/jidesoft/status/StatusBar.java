// Stand-in for JIDE Components' StatusBar (commercial, not served by Maven Central): a bar of status
// items laid out left to right. Written from the callers: with auto separators on, a separator is put
// between each item added.
package com.jidesoft.status;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import com.jidesoft.swing.JideBoxLayout;

public class StatusBar extends JPanel {

    private boolean autoAddSeparator;

    public StatusBar() {
        setLayout(new JideBoxLayout(this, JideBoxLayout.X_AXIS));
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    }

    public void setAutoAddSeparator(boolean autoAddSeparator) {
        this.autoAddSeparator = autoAddSeparator;
    }

    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        if (autoAddSeparator && !(comp instanceof Separator) && getComponentCount() > 0) {
            boolean boxLayout = getLayout() instanceof JideBoxLayout;
            super.addImpl(new Separator(), boxLayout ? JideBoxLayout.FIX : null, index);
            if (index >= 0) {
                index++;
            }
        }
        super.addImpl(comp, constraints, index);
    }

    private static class Separator extends JSeparator {
        Separator() {
            super(SwingConstants.VERTICAL);
            setPreferredSize(new Dimension(6, 16));
        }
    }
}
