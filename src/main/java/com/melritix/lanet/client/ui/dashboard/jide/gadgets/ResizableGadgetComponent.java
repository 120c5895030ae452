/*
 * Lets the user resize a dashboard widget by dragging the lower right corner of a panel that holds
 * the widget in its center. One mouse listener sets a flag only when a press lands in the corner
 * grip. Drags made while the flag is set turn the pointer position into a new size, clamped
 * between a fixed minimum and the shared gadget maximum. The gadget itself is taken from the
 * wrapped component.
 */
package com.melritix.lanet.client.ui.dashboard.jide.gadgets;

import com.jidesoft.dashboard.Gadget;
import com.jidesoft.dashboard.GadgetComponent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Wraps a gadget component so the user can resize it by dragging its lower right corner, up to
 * the gadget maximum size. The wrapped component is the actual widget.
 */
public class ResizableGadgetComponent extends JPanel implements GadgetComponent {

    private static final long serialVersionUID = 1L;

    /** How close to the lower right corner, in pixels, a drag resizes. */
    private static final int GRIP_SIZE = 10;
    /**
     * Lower bound for a drag: dragging toward the top left stops at 100 by 60 pixels.
     */
    private static final Dimension MIN_SIZE = new Dimension(100, 60);

    private final GadgetComponent actualGadgetComponent;

    public ResizableGadgetComponent(GadgetComponent actualGadgetComponent) {
        super(new BorderLayout());
        // The wrapper adds the component to itself as a child, so a GadgetComponent that is not an
        // AWT component is rejected before any field is set.
        if (!(actualGadgetComponent instanceof Component)) {
            throw new IllegalArgumentException("the gadget component must be a Swing component");
        }
        this.actualGadgetComponent = actualGadgetComponent;
        add((Component) actualGadgetComponent, BorderLayout.CENTER);
        // The empty border is half the grip (5 pixels) on the right and bottom, so the child does
        // not cover that outer strip and events there reach this panel's listener.
        setBorder(BorderFactory.createEmptyBorder(0, 0, GRIP_SIZE / 2, GRIP_SIZE / 2));

        // One instance is registered for both clicks and motion, so the flag set on press is the
        // one the later drags read.
        final MouseAdapter resizer = new MouseAdapter() {
            private boolean resizing;

            @Override
            public void mousePressed(MouseEvent e) {
                // Resizing starts only when the press lands inside the grip; a press anywhere else
                // clears the flag.
                resizing = inGrip(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                resizing = false;
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                setCursor(inGrip(e) ? Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR) : Cursor.getDefaultCursor());
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (!resizing) {
                    return;
                }
                final Dimension max = GadgetConstants.MAX_SIZE;
                // Coordinates are relative to this panel, so the drag point becomes the new width
                // and height; for example x 40 is raised to the minimum width of 100.
                final Dimension size = new Dimension(
                        Math.max(MIN_SIZE.width, Math.min(max.width, e.getX())),
                        Math.max(MIN_SIZE.height, Math.min(max.height, e.getY())));
                // setSize applies the new bounds at once, and the preferred size is what the
                // parent layout reads when revalidate runs.
                setPreferredSize(size);
                setSize(size);
                revalidate();
                repaint();
            }
        };
        addMouseListener(resizer);
        addMouseMotionListener(resizer);
    }

    private boolean inGrip(MouseEvent e) {
        // Both coordinates must be within GRIP_SIZE of the far edges, so only a 10 by 10 square at
        // the lower right counts.
        return e.getX() >= getWidth() - GRIP_SIZE && e.getY() >= getHeight() - GRIP_SIZE;
    }

    public GadgetComponent getActualGadgetComponent() {
        return actualGadgetComponent;
    }

    @Override
    public Gadget getGadget() {
        // Delegates so the dashboard sees the wrapped widget's gadget rather than this wrapper.
        return actualGadgetComponent.getGadget();
    }
}
