/*
 * Draws any Swing component over the top edge of another border and makes it respond to the mouse
 * by forwarding the container's mouse events to it. paintBorder shifts the wrapped border down so
 * its top line runs through the middle of the component. It renders the component with
 * SwingUtilities.paintComponent at X_OFFSET and records the painted rectangle in componentBounds.
 * The Listener attached to the container uses that rectangle to decide which events to translate
 * into the component's coordinates and dispatch, making up enter and exit events as the pointer
 * crosses it. No event is forwarded until the first paint has set componentBounds.
 */
package com.melritix.commons.ui.swing;

import com.melritix.commons.util.Log4jUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

/**
 * Wraps a border with a component.
 * <p>
 * This class is not thread-safe.
 * </p>
 */
public class ComponentBorder implements Border {

    /**
     * Left edge of the component in the container's coordinates, used both when painting and when
     * shifting mouse coordinates.
     */
    private static final int X_OFFSET = 5;

    /**
     * Etched border used when the caller gives none.
     */
    private static final Border DEFAULT_BORDER = BorderFactory.createEtchedBorder();

    private final Container container;

    private final JComponent component;

    private final Border border;

    private final Listener listener = new Listener();

    /**
     * Null until the first paintBorder; afterwards it is the last painted rectangle, always at
     * (X_OFFSET, 0) with the component's preferred size.
     */
    private Rectangle componentBounds;

    public ComponentBorder(final Container container, final JComponent component) {
        this(container, component, DEFAULT_BORDER);
    }

    /**
     * All three arguments must be non-null. The mouse listeners added here stay on the container,
     * as this class has no method that removes them.
     */
    public ComponentBorder(final Container container, final JComponent component, final Border border) {
        if (container == null) {
            throw new IllegalArgumentException("container is null");
        }
        if (component == null) {
            throw new IllegalArgumentException("component is null");
        }
        if (border == null) {
            throw new IllegalArgumentException("border is null");
        }
        this.container = container;
        this.component = component;
        this.border = border;
        this.container.addMouseListener(listener);
        this.container.addMouseMotionListener(listener);
    }

    @Override
    public void paintBorder(final Component container, final Graphics graphics, int x, int y, int width, int height) {
        // For example, if the etched border has a top inset of 2 and the component's preferred
        // height is 20, then insets.top is 20 and yOffset is (20 - 2) / 2 = 9, so the border is
        // drawn 9 pixels lower and 9 pixels shorter.
        final Insets borderInsets = border.getBorderInsets(container);
        final Insets insets = this.getBorderInsets(container);
        final int yOffset = (insets.top - borderInsets.top) / 2;
        border.paintBorder(container, graphics, x, y + yOffset, width, height - yOffset);
        // Bounds are recomputed on every paint, so a change in the component's preferred size
        // shows up at the next paint.
        final Dimension componentSize = component.getPreferredSize();
        componentBounds = new Rectangle(X_OFFSET, 0, componentSize.width, componentSize.height);
        // The component is only painted here and is never added as a child, so it gets no mouse
        // input of its own, which is why Listener exists. The cast requires the bordered component
        // to be a Container.
        SwingUtilities.paintComponent(graphics, component, (Container) container, componentBounds);
    }

    @Override
    public Insets getBorderInsets(final Component c) {
        final Insets insets = border.getBorderInsets(c);
        // The top inset grows to at least the component's height so that the container's content
        // starts below it; the other sides are unchanged.
        insets.top = Math.max(insets.top, component.getPreferredSize().height);
        return insets;
    }

    @Override
    public boolean isBorderOpaque() {
        return border.isBorderOpaque();
    }

    private void translateAndDispatchEvent(final MouseEvent event) {
        translateAndDispatchEvent(event, event.getID());
    }

    /**
     * Only x is shifted because the component is painted at y 0. For example, a container point
     * (25, 8) becomes (20, 8) in the component.
     */
    private void translateAndDispatchEvent(final MouseEvent event, final int newEventId) {
        final Point point = event.getPoint();
        point.translate(-X_OFFSET, 0);
        // Gives the component its painted size and location before dispatch, since nothing else
        // sets its bounds.
        component.setBounds(componentBounds);
        // The new event keeps the time, modifiers, click count, popup flag and button, but uses
        // the component as source and newEventId as type.
        component.dispatchEvent(new MouseEvent(component, newEventId, event.getWhen(), event.getModifiers(), point.x, point.y,
            event.getClickCount(), event.isPopupTrigger(), event.getButton()));
        // When the event has left the component invalid, the container is repainted so that the
        // next paintBorder shows its new state.
        if (!component.isValid()) {
            container.repaint();
        }
    }

    private class Listener implements MouseListener, MouseMotionListener {

        /**
         * Whether the last move or drag was inside componentBounds; made-up enter and exit events
         * are sent only when this flips.
         */
        private boolean mouseIn;

        /**
         * Whether the current press began on the component; it decides where the release and later
         * drags are sent.
         */
        private boolean mousePressedIn;

        @Override
        public void mouseClicked(final MouseEvent event) {
        }

        @Override
        public void mousePressed(final MouseEvent event) {
            // Only presses inside the painted rectangle are forwarded; before the first paint the
            // null bounds block all forwarding.
            if (componentBounds != null && componentBounds.contains(event.getX(), event.getY())) {
                mousePressedIn = true;
                translateAndDispatchEvent(event);
            }
        }

        @Override
        public void mouseReleased(final MouseEvent event) {
            // A release is forwarded whenever the press began on the component, even if the
            // pointer has since left, so the component can finish the press.
            if (componentBounds != null && mousePressedIn) {
                translateAndDispatchEvent(event);
                if (componentBounds.contains(event.getX(), event.getY())) {
                }
                mousePressedIn = false;
            }
        }

        @Override
        public void mouseEntered(final MouseEvent event) {
        }

        @Override
        public void mouseExited(final MouseEvent event) {
            // Leaving the container sends an exit to the component only if the pointer was over
            // it.
            if (mouseIn) {
                translateAndDispatchEvent(event);
                mouseIn = false;
            }
        }

        @Override
        public void mouseDragged(final MouseEvent event) {
            // Drags go through the same path as moves, so crossing the bounds while dragging also
            // makes up enter and exit events.
            mouseMoved(event);
        }

        @Override
        public void mouseMoved(final MouseEvent event) {
            if (componentBounds != null) {
                final boolean inBounds = componentBounds.contains(event.getX(), event.getY());
                // For example, moving from outside into the bounds sends MOUSE_ENTERED, sets
                // mouseIn to true, and then forwards the move itself below.
                if (mouseIn != inBounds) {
                    if (inBounds) {
                        translateAndDispatchEvent(event, MouseEvent.MOUSE_ENTERED);
                    } else {
                        translateAndDispatchEvent(event, MouseEvent.MOUSE_EXITED);
                    }
                    mouseIn = inBounds;
                }
                if (inBounds) {
                    translateAndDispatchEvent(event);
                } else if (mousePressedIn) {
                    // Outside the bounds with the press begun inside, the event goes out as
                    // MOUSE_DRAGGED, so a slider keeps following the pointer.
                    translateAndDispatchEvent(event, MouseEvent.MOUSE_DRAGGED);
                }
            }
        }
    }

    /**
     * Demo that shows one panel framed by a check box and another framed by a slider.
     */
    public static void main(final String... args) throws Exception {
        Log4jUtils.configureConsoleAppender();
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        final JFrame frame = new JFrame("CheckBoxBorder");
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        JPanel panel = new JPanel(new MigLayout("fill", "[fill]", "[fill]"));
        frame.setContentPane(panel);
        panel.add(makeComponentBorderPanel(new JCheckBox("CheckBox Border")), "wrap");
        panel.add(makeComponentBorderPanel(new JSlider(1, 10)), "wrap");
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * The panel passed to the constructor is the one that gets the border, so the mouse
     * coordinates line up with the painted bounds.
     */
    private static JPanel makeComponentBorderPanel(final JComponent component) {
        if (component == null) {
            throw new IllegalArgumentException("component is null");
        }

        final JPanel panel = new JPanel(new MigLayout("", "", ""));
        panel.add(new JButton("OK"));
        panel.add(new JButton("Cancel"));
        final ComponentBorder border = new ComponentBorder(panel, component);
        panel.setBorder(border);
        return panel;
    }

}
