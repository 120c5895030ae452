// Stand-in for JIDE Docking Framework's DockingManager (commercial, not served by Maven Central): lays
// the DockableFrames of a holder out around its Workspace. Written from the callers: frames dock to
// the north, south, east or west side (stacked by index, with draggable dividers) or into the
// workspace, float in their own window, auto-hide to a button on their side, or are unavailable.
package com.jidesoft.docking;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

import com.jidesoft.swing.JideSplitPane;

/**
 * Keeps frames by key in the order they were added and records each mode change in the frame's
 * DockContext. Relayout rebuilds the whole dock area from those contexts, doing nothing until
 * loadLayoutData has run and while beginLoadLayoutData holds it back. Unlike JIDE's docking
 * manager, this stub never saves or restores a layout and offers no dragging of frames.
 */
public class DockingManager implements LayoutPersistence {

    private static final int[] SIDES = {DockContext.DOCK_SIDE_NORTH, DockContext.DOCK_SIDE_SOUTH,
            DockContext.DOCK_SIDE_EAST, DockContext.DOCK_SIDE_WEST};
    private static final String[] BORDER_SIDES = {BorderLayout.NORTH, BorderLayout.SOUTH, BorderLayout.EAST, BorderLayout.WEST};

    private final Window holder;
    private final JPanel dockArea = new JPanel(new BorderLayout());
    private final Workspace workspace = new Workspace();
    private final Map<String, DockableFrame> frames = new LinkedHashMap<>();
    private final Map<DockableFrame, JDialog> floating = new HashMap<>();
    private boolean loaded;
    private boolean loading;
    private int allowedDockSides = 15;
    private int initSplitPriority;
    private int outlineMode;
    private DockableFrame maximized;
    private String layoutDirectory;
    private String profileKey;
    private boolean usePref;

    DockingManager(Window holder) {
        this.holder = holder;
        dockArea.add(workspace, BorderLayout.CENTER);
    }

    JComponent getDockArea() {
        return dockArea;
    }

    public Workspace getWorkspace() {
        return workspace;
    }

    /**
     * The directory, profile key and preference flag are only stored in this stub and read
     * nowhere, whereas JIDE uses them to decide where layouts are saved to and loaded from.
     */
    @Override
    public void setLayoutDirectory(String directory) {
        layoutDirectory = directory;
    }

    @Override
    public void setProfileKey(String key) {
        profileKey = key;
    }

    @Override
    public void setUsePref(boolean usePref) {
        this.usePref = usePref;
    }

    /** How a frame being dragged is outlined; kept for the callers, frames are not dragged here. */
    public void setOutlineMode(int mode) {
        outlineMode = mode;
    }

    /** The sides (or-ed DockContext.DOCK_SIDE_* values) that dockFrame accepts besides the center. */
    public void setAllowedDockSides(int sides) {
        allowedDockSides = sides;
    }

    /** 0: east and west frames take the full height; otherwise north and south frames take the full width. */
    public void setInitSplitPriority(int priority) {
        initSplitPriority = priority;
        relayout();
    }

    public void addFrame(DockableFrame frame) {
        frames.put(frame.getKey(), frame);
        frame.setDockingManager(this);
        if (loaded && !loading) {
            applyInitialLayout(frame);
            relayout();
        }
    }

    public void removeFrame(String key) {
        DockableFrame frame = frames.remove(key);
        if (frame != null) {
            closeFloatingWindow(frame);
            if (frame.getParent() != null) {
                frame.getParent().remove(frame);
            }
            if (maximized == frame) {
                maximized = null;
            }
            relayout();
        }
    }

    public DockableFrame getFrame(String key) {
        return frames.get(key);
    }

    /** Holds back the layout until loadLayoutData(). */
    public void beginLoadLayoutData() {
        loading = true;
    }

    /** Places every frame where its DockContext says it starts, and shows the layout. */
    public void loadLayoutData() {
        for (DockableFrame frame : frames.values()) {
            applyInitialLayout(frame);
        }
        loading = false;
        loaded = true;
        relayout();
    }

    public void setFrameAvailable(String key) {
        DockableFrame frame = frames.get(key);
        if (frame != null) {
            frame.setAvailable(true);
        }
    }

    public void setFrameUnavailable(String key) {
        DockableFrame frame = frames.get(key);
        if (frame != null) {
            closeFloatingWindow(frame);
            frame.setAvailable(false);
        }
    }

    /** Docks the frame to a side, or into the workspace for DOCK_SIDE_CENTER when the workspace accepts frames. */
    public void dockFrame(String key, int side, int index) {
        DockableFrame frame = frames.get(key);
        if (frame == null || !frame.isDockable()) {
            return;
        }
        boolean center = side == DockContext.DOCK_SIDE_CENTER;
        if (center ? !workspace.isAcceptDockableFrame() : (allowedDockSides & side) == 0) {
            return;
        }
        closeFloatingWindow(frame);
        setMode(frame, DockContext.STATE_FRAMEDOCKED, side, index);
        relayout();
    }

    /** Shows the frame in its own window, at these screen bounds or at its preferred size. */
    public void floatFrame(String key, Rectangle bounds, boolean active) {
        DockableFrame frame = frames.get(key);
        if (frame == null || !frame.isFloatable() || !frame.isAvailable()) {
            return;
        }
        DockContext context = frame.getContext();
        setMode(frame, DockContext.STATE_FLOATING, context.currentSide, context.currentIndex);
        relayout();
        JDialog window = floating.get(frame);
        if (window == null) {
            window = new JDialog(holder, frame.getKey());
            window.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            window.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    hideFrame(frame.getKey());
                }
            });
            floating.put(frame, window);
        }
        window.getContentPane().add(frame, BorderLayout.CENTER);
        if (bounds != null) {
            window.setBounds(bounds);
        } else {
            window.pack();
        }
        frame.highlightTitleBar(active);
        window.setVisible(true);
    }

    /** Takes the frame off the layout, leaving a button on this side that docks it back. */
    public void autohideFrame(String key, int side, int index) {
        DockableFrame frame = frames.get(key);
        if (frame == null || !frame.isAutohidable()) {
            return;
        }
        closeFloatingWindow(frame);
        setMode(frame, DockContext.STATE_AUTOHIDE, side, index);
        relayout();
    }

    void hideFrame(String key) {
        DockableFrame frame = frames.get(key);
        if (frame != null) {
            closeFloatingWindow(frame);
            DockContext context = frame.getContext();
            setMode(frame, DockContext.STATE_HIDDEN, context.currentSide, context.currentIndex);
            relayout();
        }
    }

    void toggleMaximized(DockableFrame frame) {
        maximized = maximized == frame ? null : frame;
        relayout();
    }

    private void applyInitialLayout(DockableFrame frame) {
        DockContext context = frame.getContext();
        setMode(frame, context.getInitMode(), context.getInitSide(), context.getInitIndex());
        if (context.getInitMode() == DockContext.STATE_FLOATING) {
            floatFrame(frame.getKey(), null, false);
        }
    }

    private static void setMode(DockableFrame frame, int mode, int side, int index) {
        DockContext context = frame.getContext();
        context.currentMode = mode;
        context.currentSide = side;
        context.currentIndex = index;
    }

    private void closeFloatingWindow(DockableFrame frame) {
        JDialog window = floating.remove(frame);
        if (window != null) {
            window.getContentPane().remove(frame);
            window.dispose();
        }
    }

    /** Rebuilds the docking area from the frames' modes, sides and indexes. */
    void relayout() {
        if (!loaded || loading) {
            return;
        }
        dockArea.removeAll();
        List<DockableFrame> centered = new ArrayList<>();
        Map<Integer, List<DockableFrame>> docked = new HashMap<>();
        Map<Integer, JPanel> hiddenBars = new HashMap<>();
        for (DockableFrame frame : frames.values()) {
            DockContext context = frame.getContext();
            boolean shown = frame.isAvailable() && context.currentMode == DockContext.STATE_FRAMEDOCKED;
            if (frame.getParent() == workspace && !(shown && context.currentSide == DockContext.DOCK_SIDE_CENTER)) {
                workspace.remove(frame);
            }
            if (!frame.isAvailable()) {
                closeFloatingWindow(frame);
            } else if (context.currentMode == DockContext.STATE_AUTOHIDE) {
                JButton button = new JButton(frame.getKey());
                button.addActionListener(e -> dockFrame(frame.getKey(), context.currentSide, context.currentIndex));
                hiddenBars.computeIfAbsent(context.currentSide, s -> barFor(s)).add(button);
            } else if (shown && context.currentSide == DockContext.DOCK_SIDE_CENTER) {
                centered.add(frame);
            } else if (shown) {
                docked.computeIfAbsent(context.currentSide, s -> new ArrayList<>()).add(frame);
            }
        }
        for (DockableFrame frame : centered) {
            if (frame.getParent() != workspace) {
                workspace.add(frame, workspace.getLayout() instanceof BorderLayout ? BorderLayout.CENTER : null);
            }
        }
        if (maximized != null && maximized.isAvailable() && docked.values().stream().anyMatch(l -> l.contains(maximized))) {
            dockArea.add(maximized, BorderLayout.CENTER);
        } else {
            JComponent[] sides = new JComponent[SIDES.length];
            for (int i = 0; i < SIDES.length; i++) {
                sides[i] = stack(SIDES[i], docked.get(SIDES[i]));
            }
            JComponent root;
            if (initSplitPriority == 0) {
                root = split(JideSplitPane.HORIZONTAL_SPLIT, sides[3], split(JideSplitPane.VERTICAL_SPLIT, sides[0], workspace, sides[1]), sides[2]);
            } else {
                root = split(JideSplitPane.VERTICAL_SPLIT, sides[0], split(JideSplitPane.HORIZONTAL_SPLIT, sides[3], workspace, sides[2]), sides[1]);
            }
            dockArea.add(root, BorderLayout.CENTER);
        }
        for (int i = 0; i < SIDES.length; i++) {
            if (hiddenBars.containsKey(SIDES[i])) {
                dockArea.add(hiddenBars.get(SIDES[i]), BORDER_SIDES[i]);
            }
        }
        dockArea.revalidate();
        dockArea.repaint();
    }

    private static JPanel barFor(int side) {
        JPanel bar = new JPanel();
        boolean vertical = side == DockContext.DOCK_SIDE_EAST || side == DockContext.DOCK_SIDE_WEST;
        bar.setLayout(new BoxLayout(bar, vertical ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
        return bar;
    }

    /** The frames docked to one side, in index order, stacked across that side. */
    private static JComponent stack(int side, List<DockableFrame> sideFrames) {
        if (sideFrames == null || sideFrames.isEmpty()) {
            return null;
        }
        sideFrames.sort(Comparator.comparingInt(f -> f.getContext().currentIndex));
        boolean northOrSouth = side == DockContext.DOCK_SIDE_NORTH || side == DockContext.DOCK_SIDE_SOUTH;
        for (DockableFrame frame : sideFrames) {
            int height = frame.getContext().getDockedHeight();
            if (northOrSouth && height > 0) {
                frame.setPreferredSize(new Dimension(frame.getPreferredSize().width, height));
            }
        }
        return split(northOrSouth ? JideSplitPane.HORIZONTAL_SPLIT : JideSplitPane.VERTICAL_SPLIT,
                sideFrames.toArray(new JComponent[0]));
    }

    private static JComponent split(int orientation, JComponent... parts) {
        List<JComponent> present = new ArrayList<>();
        for (JComponent part : parts) {
            if (part != null) {
                present.add(part);
            }
        }
        if (present.size() == 1) {
            return present.get(0);
        }
        JideSplitPane pane = new JideSplitPane(orientation);
        for (Component part : present) {
            pane.addPane(part);
        }
        return pane;
    }
}
