// Stand-in for JIDE Docking Framework's DockableFrame (commercial, not served by Maven Central): a
// titled frame that a DockingManager docks to a side of its holder, floats or auto-hides. Written
// from the callers. Like a JInternalFrame it has a root pane: add() and setLayout() go to its content
// pane, and it can carry a menu bar.
package com.jidesoft.docking;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;
import javax.swing.UIManager;

/**
 * A titled component that keeps its own root pane, so children and layouts given to it go to the
 * content pane. Its title bar sends the float, close, auto-hide and maximize commands to its
 * DockingManager, or to actions the caller sets. In this stub a frame cannot be dragged to another
 * side or out into a window, unlike JIDE's DockableFrame, which users drag between sides and
 * floating windows.
 */
public class DockableFrame extends JComponent implements RootPaneContainer {

    /** Title bar buttons, as or-ed into setAvailableButtons. */
    public static final int BUTTON_CLOSE = 1;
    public static final int BUTTON_FLOATING = 8;

    private final String key;
    private final DockContext context = new DockContext();
    private final JRootPane rootPane = new JRootPane();
    private final JPanel titleBar = new JPanel(new BorderLayout());
    private final JPanel titleButtons = new JPanel();
    private boolean rootPaneChecking;
    private DockingManager dockingManager;
    private int availableButtons = BUTTON_CLOSE | BUTTON_FLOATING;
    private boolean showContextMenu = true;
    private boolean available = true;
    private boolean dockable = true;
    private boolean floatable = true;
    private boolean autohidable = true;
    private boolean maximizable = true;
    private Action closeAction;
    private Action floatingAction;

    public DockableFrame() {
        this("");
    }

    public DockableFrame(String key) {
        this(key, null);
    }

    public DockableFrame(String key, Icon icon) {
        this.key = key;
        setLayout(new BorderLayout());
        JLabel title = new JLabel(key, icon, JLabel.LEADING);
        title.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        titleBar.add(title, BorderLayout.CENTER);
        titleButtons.setOpaque(false);
        titleBar.add(titleButtons, BorderLayout.EAST);
        titleBar.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showMenu(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showMenu(e);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && maximizable && dockingManager != null) {
                    dockingManager.toggleMaximized(DockableFrame.this);
                }
            }
        });
        add(titleBar, BorderLayout.NORTH);
        add(rootPane, BorderLayout.CENTER);
        rootPaneChecking = true;
        highlightTitleBar(false);
        updateTitleButtons();
    }

    public String getKey() {
        return key;
    }

    public DockContext getContext() {
        return context;
    }

    /** The mode the frame starts in (a DockContext STATE_ constant); short for getContext().setInitMode. */
    public void setInitMode(int mode) {
        context.setInitMode(mode);
    }

    public DockingManager getDockingManager() {
        return dockingManager;
    }

    void setDockingManager(DockingManager manager) {
        dockingManager = manager;
    }

    /**
     * Only the close and floating bits draw buttons in this stub, and any other bit is ignored,
     * unlike JIDE, whose DockableFrame also draws auto-hide and maximize buttons for their bits.
     */
    public void setAvailableButtons(int buttons) {
        availableButtons = buttons;
        updateTitleButtons();
    }

    /** Whether right-clicking the title bar offers the frame's commands. */
    public void setShowContextMenu(boolean show) {
        showContextMenu = show;
    }

    public void setShowTitleBar(boolean show) {
        titleBar.setVisible(show);
    }

    /** An unavailable frame is shown nowhere. */
    public void setAvailable(boolean available) {
        this.available = available;
        if (dockingManager != null) {
            dockingManager.relayout();
        }
    }

    boolean isAvailable() {
        return available;
    }

    /** Whether the frame may be docked to a side. */
    public void setDockable(boolean dockable) {
        this.dockable = dockable;
    }

    boolean isDockable() {
        return dockable;
    }

    public void setFloatable(boolean floatable) {
        this.floatable = floatable;
        updateTitleButtons();
    }

    boolean isFloatable() {
        return floatable;
    }

    public void setAutohidable(boolean autohidable) {
        this.autohidable = autohidable;
    }

    boolean isAutohidable() {
        return autohidable;
    }

    /** Whether double-clicking the title bar lets the frame fill the docking area. */
    public void setMaximizable(boolean maximizable) {
        this.maximizable = maximizable;
    }

    /** Highlights the title bar of the active frame (not public API: subclasses may own a setActiveState). */
    void highlightTitleBar(boolean active) {
        Color color = UIManager.getColor(active ? "textHighlight" : "control");
        titleBar.setBackground(color == null ? (active ? Color.LIGHT_GRAY : getBackground()) : color);
        titleBar.repaint();
    }

    /** Run by the close button instead of hiding the frame. */
    public void setCloseAction(Action action) {
        closeAction = action;
    }

    /** Run by the floating button instead of floating the frame. */
    public void setFloatingAction(Action action) {
        floatingAction = action;
    }

    public void setJMenuBar(JMenuBar menuBar) {
        rootPane.setJMenuBar(menuBar);
    }

    /** Takes the frame out of its docking manager. */
    public void dispose() {
        if (dockingManager != null && dockingManager.getFrame(key) == this) {
            dockingManager.removeFrame(key);
        }
    }

    @Override
    public Container getContentPane() {
        return rootPane.getContentPane();
    }

    @Override
    public void setContentPane(Container contentPane) {
        rootPane.setContentPane(contentPane);
    }

    @Override
    public JRootPane getRootPane() {
        return rootPane;
    }

    @Override
    public javax.swing.JLayeredPane getLayeredPane() {
        return rootPane.getLayeredPane();
    }

    @Override
    public void setLayeredPane(javax.swing.JLayeredPane layeredPane) {
        rootPane.setLayeredPane(layeredPane);
    }

    @Override
    public Component getGlassPane() {
        return rootPane.getGlassPane();
    }

    @Override
    public void setGlassPane(Component glassPane) {
        rootPane.setGlassPane(glassPane);
    }

    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        if (rootPaneChecking) {
            getContentPane().add(comp, constraints, index);
        } else {
            super.addImpl(comp, constraints, index);
        }
    }

    @Override
    public void setLayout(LayoutManager manager) {
        if (rootPaneChecking) {
            getContentPane().setLayout(manager);
        } else {
            super.setLayout(manager);
        }
    }

    private void updateTitleButtons() {
        titleButtons.removeAll();
        if ((availableButtons & BUTTON_FLOATING) != 0 && floatable) {
            titleButtons.add(titleButton("\u25a1", "Float", floatCommand()));
        }
        if ((availableButtons & BUTTON_CLOSE) != 0) {
            titleButtons.add(titleButton("\u00d7", "Close", closeCommand()));
        }
        titleBar.revalidate();
    }

    private static JButton titleButton(String text, String tip, Action action) {
        JButton button = new JButton(action);
        button.setText(text);
        button.setToolTipText(tip);
        button.setMargin(new java.awt.Insets(0, 2, 0, 2));
        button.setFocusable(false);
        return button;
    }

    private Action floatCommand() {
        return new AbstractAction("Float") {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (floatingAction != null) {
                    floatingAction.actionPerformed(e);
                } else if (dockingManager != null) {
                    dockingManager.floatFrame(key, null, true);
                }
            }
        };
    }

    private Action closeCommand() {
        return new AbstractAction("Close") {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (closeAction != null) {
                    closeAction.actionPerformed(e);
                } else if (dockingManager != null) {
                    dockingManager.hideFrame(key);
                }
            }
        };
    }

    private void showMenu(MouseEvent e) {
        if (!showContextMenu || !e.isPopupTrigger()) {
            return;
        }
        JPopupMenu menu = new JPopupMenu();
        if (floatable) {
            menu.add(floatCommand());
        }
        if (autohidable && dockingManager != null) {
            menu.add(new AbstractAction("Auto Hide") {
                @Override
                public void actionPerformed(ActionEvent ev) {
                    dockingManager.autohideFrame(key, context.currentSide, context.currentIndex);
                }
            });
        }
        menu.add(closeCommand());
        menu.show(titleBar, e.getX(), e.getY());
    }
}
