// Stand-in for JIDE Action Framework's CommandBar (commercial, not served by Maven Central): a
// menu/tool bar holding the callers' buttons, menus, separators and expansions. Written from the
// callers: items are laid out left to right, an Expansion takes the spare width, and items that do
// not fit are reached through a chevron button at the end.
package com.jidesoft.action;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class CommandBar extends JMenuBar {

    private static final int GRIPPER_WIDTH = 6;

    private boolean menuBar;
    private boolean stretch;
    private boolean floatable = true;
    private boolean chevronAlwaysVisible = true;
    private final JButton chevron = new JButton("\u00bb");
    private final List<Component> hidden = new ArrayList<>();

    public CommandBar() {
        setLayout(new BarLayout());
        chevron.setMargin(new Insets(0, 2, 0, 2));
        chevron.setFocusable(false);
        chevron.addActionListener(e -> showHiddenItems());
        updateBorder();
    }

    /** A filler that takes the spare width of the bar, pushing the items after it to the end. */
    public static class Expansion extends JComponent {
    }

    public void setMenuBar(boolean menuBar) {
        this.menuBar = menuBar;
        updateBorder();
    }

    /** Whether the bar takes all the width its container offers rather than its preferred width. */
    public void setStretch(boolean stretch) {
        this.stretch = stretch;
        revalidate();
    }

    /** Whether a gripper is drawn at the start of the bar. */
    public void setFloatable(boolean floatable) {
        // In this stub a floatable bar only gets the painted gripper and a wider left border;
        // nothing lets the user drag it off into a floating window, unlike JIDE, where a floatable
        // command bar can be torn off and floated.
        this.floatable = floatable;
        updateBorder();
    }

    public void setPaintBackground(boolean paintBackground) {
        setOpaque(paintBackground);
        repaint();
    }

    /** Whether the chevron shows even when every item fits. */
    public void setChevronAlwaysVisible(boolean alwaysVisible) {
        this.chevronAlwaysVisible = alwaysVisible;
        revalidate();
    }

    public void addSeparator() {
        JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
        separator.setPreferredSize(new Dimension(6, 16));
        add(separator);
    }

    public void addExpansion() {
        add(new Expansion());
    }

    @Override
    public Dimension getMaximumSize() {
        return stretch ? new Dimension(Short.MAX_VALUE, getPreferredSize().height) : getPreferredSize();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (floatable && !menuBar) {
            g.setColor(Color.GRAY);
            for (int y = 4; y < getHeight() - 4; y += 3) {
                g.fillRect(2, y, 2, 1);
            }
        }
    }

    private void updateBorder() {
        int left = floatable && !menuBar ? GRIPPER_WIDTH + 2 : 2;
        setBorder(BorderFactory.createEmptyBorder(menuBar ? 0 : 2, left, menuBar ? 0 : 2, 2));
        revalidate();
        repaint();
    }

    private void showHiddenItems() {
        JPopupMenu popup = new JPopupMenu();
        for (Component c : hidden) {
            if (c instanceof AbstractButton) {
                AbstractButton button = (AbstractButton) c;
                JMenuItem item = new JMenuItem(button.getText(), button.getIcon());
                item.setEnabled(button.isEnabled());
                item.addActionListener(e -> button.doClick());
                popup.add(item);
            } else if (c instanceof JLabel) {
                popup.add(new JMenuItem(((JLabel) c).getText())).setEnabled(false);
            }
        }
        popup.show(chevron, 0, chevron.getHeight());
    }

    /** Lays the items out left to right at their preferred widths, sharing spare width among Expansions. */
    private class BarLayout implements LayoutManager {

        @Override
        public void addLayoutComponent(String name, Component comp) {
        }

        @Override
        public void removeLayoutComponent(Component comp) {
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            Insets in = parent.getInsets();
            int width = 0;
            int height = 0;
            for (Component c : parent.getComponents()) {
                if (c.isVisible() && c != chevron) {
                    Dimension d = c.getPreferredSize();
                    width += d.width;
                    height = Math.max(height, d.height);
                }
            }
            return new Dimension(width + in.left + in.right, Math.max(height, 16) + in.top + in.bottom);
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            Insets in = parent.getInsets();
            return new Dimension(in.left + in.right + chevron.getPreferredSize().width, preferredLayoutSize(parent).height);
        }

        @Override
        public void layoutContainer(Container parent) {
            Insets in = parent.getInsets();
            int height = parent.getHeight() - in.top - in.bottom;
            int available = parent.getWidth() - in.left - in.right;
            List<Component> items = new ArrayList<>();
            int expansions = 0;
            int needed = 0;
            for (Component c : parent.getComponents()) {
                if (c != chevron && c.isVisible()) {
                    items.add(c);
                    needed += c.getPreferredSize().width;
                    expansions += c instanceof Expansion ? 1 : 0;
                }
            }
            boolean overflow = needed > available;
            boolean showChevron = overflow || chevronAlwaysVisible;
            if (showChevron && chevron.getParent() != parent) {
                parent.add(chevron);
            } else if (!showChevron && chevron.getParent() == parent) {
                parent.remove(chevron);
            }
            int chevronWidth = showChevron ? chevron.getPreferredSize().width : 0;
            int room = available - chevronWidth;
            int spare = Math.max(0, room - needed);
            int x = in.left;
            hidden.clear();
            for (Component c : items) {
                int w = c.getPreferredSize().width;
                if (c instanceof Expansion) {
                    w = spare / expansions;
                }
                if (x + w > in.left + room) {
                    c.setBounds(0, 0, 0, 0);
                    hidden.add(c);
                    continue;
                }
                c.setBounds(x, in.top, w, height);
                x += w;
            }
            if (showChevron) {
                chevron.setEnabled(!hidden.isEmpty());
                chevron.setBounds(in.left + room, in.top, chevronWidth, height);
            }
        }
    }
}
