/*
 * A border that draws a check box across the top edge of an etched border and forwards that check
 * box's events as its own. Painting and insets are handed to a ComponentBorder built around an
 * internal JCheckBox, which also routes mouse clicks on the painted check box to it. Item and
 * change events from the check box are re-fired to this border's own listeners with this border as
 * the source. Selection and enabled state live only on the check box and are read and written
 * straight through. A main method shows two demo panels.
 */
package com.melritix.commons.ui.swing;

import com.melritix.commons.util.Log4jUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wraps a border with a checkbox.
 * <p>
 * This class is not thread-safe.
 * </p>
 */
public class CheckBoxBorder implements Border, ItemSelectable {

    private static final Logger LOGGER = LogManager.getLogger();

    private final Border border;
    private final JCheckBox check;

    /**
     * Copy-on-write lists let a listener add or remove listeners while events are being fired,
     * because iteration runs over a snapshot. Duplicates are kept, so a listener added twice is
     * notified twice.
     */
    private final List<ChangeListener> changeListeners = new CopyOnWriteArrayList<>();
    private final List<ItemListener> itemListeners = new CopyOnWriteArrayList<>();

    /**
     * One ChangeEvent is reused for every change notification, and its source is this border
     * rather than the check box.
     */
    private final ChangeEvent changeEvent = new ChangeEvent(this);

    /**
     * A single Listener receives both the item and the change events of the check box.
     */
    private final Listener listener = new Listener();

    public CheckBoxBorder(final Container container, final String text) {
        this(container, text, false);
    }

    /**
     * Null container or text throws IllegalArgumentException. The container receives
     * ComponentBorder's mouse listeners, so the check box reacts to clicks only when this border
     * is set on that same container.
     */
    public CheckBoxBorder(final Container container, final String text, final boolean selected) {
        if (container == null) {
            throw new IllegalArgumentException("container is null");
        }
        if (text == null) {
            throw new IllegalArgumentException("text is null");
        }
        check = new JCheckBox(text, selected);
        border = new ComponentBorder(container, check);
        // The initial selection is given to the JCheckBox constructor before these listeners are
        // attached, so constructing with selected true fires no events.
        check.addItemListener(listener);
        check.addChangeListener(listener);
    }

    /**
     * Null is rejected. The listener is called with events whose source is this border.
     */
    @Override
    public void addItemListener(final ItemListener itemListener) {
        if (itemListener == null) {
            throw new IllegalArgumentException("itemListener is null");
        }
        itemListeners.add(itemListener);
    }

    /**
     * Removing a listener that was never added leaves the list unchanged.
     */
    @Override
    public void removeItemListener(final ItemListener itemListener) {
        if (itemListener == null) {
            throw new IllegalArgumentException("itemListener is null");
        }
        itemListeners.remove(itemListener);
    }

    public void addChangeListener(final ChangeListener changeListener) {
        if (changeListener == null) {
            throw new IllegalArgumentException("changeListener is null");
        }
        changeListeners.add(changeListener);
    }

    public void removeChangeListener(final ChangeListener changeListener) {
        if (changeListener == null) {
            throw new IllegalArgumentException("changeListener is null");
        }
        changeListeners.remove(changeListener);
    }

    public boolean isSelected() {
        return check.isSelected();
    }

    /**
     * If selected is <code>true</code>, then select the check box, otherwise deselect the check box.
     */
    public void setSelected(final boolean selected) {
        // The check box fires events only when the state actually changes, and they reach this
        // border's listeners through Listener.
        check.setSelected(selected);
    }

    public boolean isEnabled() {
        return check.isEnabled();
    }

    /**
     * Nothing here keeps its own copy of the enabled state; the check box holds it.
     */
    public void setEnabled(final boolean enabled) {
        check.setEnabled(enabled);
    }

    @Override
    public void paintBorder(final Component c, final Graphics g, final int x, final int y, final int width, final int height) {
        // Painting is fully delegated to the ComponentBorder, which draws the check box at its
        // top-left corner.
        border.paintBorder(c, g, x, y, width, height);
    }

    @Override
    public Insets getBorderInsets(final Component c) {
        return border.getBorderInsets(c);
    }

    @Override
    public boolean isBorderOpaque() {
        return border.isBorderOpaque();
    }

    @Override
    public Object[] getSelectedObjects() {
        // This is the check box's own answer, which is null while it is unselected.
        return check.getSelectedObjects();
    }

    /**
     * Re-fires each check box event to this border's listeners, catching failures per listener.
     */
    private class Listener implements ItemListener, ChangeListener {

        @Override
        public void itemStateChanged(final ItemEvent event) {
            // No new event is created when nobody is listening.
            if (!itemListeners.isEmpty()) {
                // The copy keeps the id, item and state change but swaps in this border as source,
                // so getItemSelectable returns the border.
                final ItemEvent newEvent = new ItemEvent(CheckBoxBorder.this, event.getID(), event.getItem(), event.getStateChange());
                for (final ItemListener itemListener : itemListeners) {
                    // An exception from one listener is logged, and the remaining listeners are
                    // still called.
                    try {
                        itemListener.itemStateChanged(newEvent);
                    } catch (final Exception e) {
                        LOGGER.error("exception in item listener", e);
                    }
                }
            }
        }

        @Override
        public void stateChanged(final ChangeEvent event) {
            if (!changeListeners.isEmpty()) {
                for (final ChangeListener changeListener : changeListeners) {
                    try {
                        // The shared changeEvent is passed instead of the incoming event so that
                        // listeners see this border as the source.
                        changeListener.stateChanged(changeEvent);
                    } catch (final Exception e) {
                        LOGGER.error("exception in change listener", e);
                    }
                }
            }
        }

    }

    /**
     * Demo that shows two panels, each framed by a check box border.
     */
    public static void main(final String... args) throws Exception {
        Log4jUtils.configureConsoleAppender();
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        final JFrame frame = new JFrame("CheckBoxBorder");
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        final JPanel panel = new JPanel(new MigLayout("fill", "[fill]", "[fill]"));
        frame.setContentPane(panel);
        panel.add(makeCheckBorderPanel("CheckBox Border 1"), "wrap");
        panel.add(makeCheckBorderPanel("CheckBox Border 2"), "wrap");
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * Builds a panel with two buttons and frames it with a check box border. The panel is passed
     * both as the border's container and as the component that gets the border.
     */
    private static JPanel makeCheckBorderPanel(final String text) {
        if (text == null) {
            throw new IllegalArgumentException("text is null");
        }

        final JPanel panel = new JPanel(new MigLayout("", "", ""));
        panel.add(new JButton("OK"));
        panel.add(new JButton("Cancel"));
        final CheckBoxBorder border = new CheckBoxBorder(panel, text);
        border.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(final ItemEvent e) {
                // Checking the box gives SELECTED, which logs checkbox "CheckBox Border 1"
                // selected; unchecking it logs deselected.
                final boolean selected = e.getStateChange() == ItemEvent.SELECTED;
                LOGGER.info(String.format("checkbox \"%s\" %s", text, selected ? "selected" : "deselected"));
            }
        });
        panel.setBorder(border);
        return panel;
    }

}
