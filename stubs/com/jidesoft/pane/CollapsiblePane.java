// Stand-in for JIDE Components' CollapsiblePane (commercial, not served by Maven Central): a titled
// pane whose content collapses and expands when its title bar is clicked. Written from the callers.
package com.jidesoft.pane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.beans.PropertyVetoException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class CollapsiblePane extends JPanel {

    private final JButton titleButton = new JButton();
    private final JPanel titleBar = new JPanel(new BorderLayout());
    private final JPanel contentHolder = new JPanel(new BorderLayout());
    private final String title;
    private boolean collapsed;
    private JComponent titleComponent;

    public CollapsiblePane(String title) {
        super(new BorderLayout());
        this.title = title;
        titleButton.setHorizontalAlignment(SwingConstants.LEADING);
        titleButton.setBorderPainted(false);
        titleButton.setContentAreaFilled(false);
        titleButton.addActionListener(e -> {
            try {
                setCollapsed(!collapsed);
            } catch (PropertyVetoException vetoed) {
                // a vetoed change leaves the pane as it is
            }
        });
        titleBar.add(titleButton, BorderLayout.CENTER);
        contentHolder.setOpaque(false);
        add(titleBar, BorderLayout.NORTH);
        add(contentHolder, BorderLayout.CENTER);
        setStyle(0);
        updateTitle();
    }

    /** Collapses or expands the content; a vetoable "collapsed" property change is fired first. */
    public void setCollapsed(boolean collapsed) throws PropertyVetoException {
        if (this.collapsed == collapsed) {
            return;
        }
        fireVetoableChange("collapsed", this.collapsed, collapsed);
        this.collapsed = collapsed;
        contentHolder.setVisible(!collapsed);
        updateTitle();
        firePropertyChange("collapsed", !collapsed, collapsed);
        revalidate();
        repaint();
    }

    public void setContentPane(Container content) {
        contentHolder.removeAll();
        if (content != null) {
            contentHolder.add(content, BorderLayout.CENTER);
        }
        revalidate();
        repaint();
    }

    /** 0 draws a filled title bar; any other style an unfilled one with a line under the title. */
    public void setStyle(int style) {
        boolean filled = style == 0;
        titleBar.setOpaque(filled);
        Color line = UIManager.getColor("Separator.foreground");
        titleBar.setBorder(filled ? BorderFactory.createEmptyBorder(1, 1, 1, 1)
                : BorderFactory.createMatteBorder(0, 0, 1, 0, line == null ? Color.GRAY : line));
        if (filled) {
            Color fill = UIManager.getColor("Panel.background");
            titleBar.setBackground(fill == null ? Color.LIGHT_GRAY : fill.darker());
        }
        repaint();
    }

    public void setFocusPainted(boolean focusPainted) {
        titleButton.setFocusPainted(focusPainted);
    }

    /** A component shown at the end of the title bar, such as a button. */
    public void setTitleComponent(JComponent component) {
        if (titleComponent != null) {
            titleBar.remove(titleComponent);
        }
        titleComponent = component;
        if (component != null) {
            titleBar.add(component, BorderLayout.EAST);
        }
        titleBar.revalidate();
    }

    @Override
    public void setForeground(Color fg) {
        super.setForeground(fg);
        if (titleButton != null) {
            titleButton.setForeground(fg);
        }
    }

    private void updateTitle() {
        titleButton.setText((collapsed ? "\u25b6 " : "\u25bc ") + title);
    }
}
