package com.melritix.lanet.client.ui.netflow.reporting.drilldowns;

import java.awt.Component;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * A drilldown submenu that stays within a maximum height: when its items do not fit, only as
 * many as fit are shown, between a "more above" and a "more below" arrow, and the mouse wheel or
 * holding the mouse over an arrow scrolls through the rest.
 */
public class FlexDrilldownScrollMenu extends JMenu {

    private static final long serialVersionUID = 1L;

    private final List<Component> entries = new ArrayList<>();
    private final JMenuItem upArrow = new JMenuItem("\u25b2");
    private final JMenuItem downArrow = new JMenuItem("\u25bc");
    private double maximumHeight = Double.MAX_VALUE;
    private int firstShown;

    public FlexDrilldownScrollMenu(String title) {
        super(title);
        for (JMenuItem arrow : new JMenuItem[] { upArrow, downArrow }) {
            arrow.setHorizontalAlignment(CENTER);
        }
        // Arrows scroll when armed (mouse over them) instead of closing the menu on a click.
        upArrow.addChangeListener(e -> {
            if (upArrow.isArmed()) {
                scroll(-1);
            }
        });
        downArrow.addChangeListener(e -> {
            if (downArrow.isArmed()) {
                scroll(1);
            }
        });
        getPopupMenu().addMouseWheelListener((MouseWheelEvent e) -> scroll(e.getWheelRotation()));
        addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                firstShown = 0;
                layoutEntries();
            }

            @Override
            public void menuDeselected(MenuEvent e) {
                firstShown = 0;
            }

            @Override
            public void menuCanceled(MenuEvent e) {
                firstShown = 0;
            }
        });
    }

    /** The tallest the open submenu may be, in pixels. */
    public void setMaximumHeight(double maximumHeight) {
        this.maximumHeight = maximumHeight;
        layoutEntries();
    }

    @Override
    public JMenuItem add(JMenuItem menuItem) {
        entries.add(menuItem);
        layoutEntries();
        return menuItem;
    }

    @Override
    public void addSeparator() {
        entries.add(new JPopupMenu.Separator());
        layoutEntries();
    }

    private void scroll(int steps) {
        final int visible = visibleCount();
        final int newFirst = Math.max(0, Math.min(entries.size() - visible, firstShown + steps));
        if (newFirst != firstShown) {
            firstShown = newFirst;
            layoutEntries();
        }
    }

    /** How many entries fit when scrolling is needed, leaving room for the two arrows. */
    private int visibleCount() {
        double total = 0;
        for (Component entry : entries) {
            total += entry.getPreferredSize().height;
        }
        if (total <= maximumHeight) {
            return entries.size();
        }
        final double available = maximumHeight - upArrow.getPreferredSize().height - downArrow.getPreferredSize().height;
        int count = 0;
        double used = 0;
        for (Component entry : entries) {
            used += entry.getPreferredSize().height;
            if (used > available) {
                break;
            }
            count++;
        }
        return Math.max(1, count);
    }

    private void layoutEntries() {
        final JPopupMenu popup = getPopupMenu();
        popup.removeAll();
        final int visible = visibleCount();
        final boolean scrolling = visible < entries.size();
        if (scrolling) {
            upArrow.setEnabled(firstShown > 0);
            popup.add(upArrow);
        }
        for (int i = firstShown; i < Math.min(entries.size(), firstShown + visible); i++) {
            popup.add(entries.get(i));
        }
        if (scrolling) {
            downArrow.setEnabled(firstShown + visible < entries.size());
            popup.add(downArrow);
        }
        popup.pack();
        popup.revalidate();
        popup.repaint();
    }
}
