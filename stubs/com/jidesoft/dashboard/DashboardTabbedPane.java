// Stand-in for JIDE Dashboard's DashboardTabbedPane (commercial, not served by Maven Central): shows the
// dashboards of a GadgetManager as tabs (titles editable, right-click to close), with a tool bar and a
// gadget palette docked at the side or floating. Written from the callers.
package com.jidesoft.dashboard;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideTabbedPane;
import com.jidesoft.swing.TabEditingEvent;
import com.jidesoft.swing.TabEditingListener;

public class DashboardTabbedPane extends JPanel implements DashboardHolder, GadgetPaletteInstaller {

    private final GadgetManager gadgetManager;
    private final JideTabbedPane tabs = new JideTabbedPane();
    private GadgetPalette palette;
    private JScrollPane dockedPalette;
    private JDialog floatingPalette;
    private boolean useFloatingPalette = true;

    public DashboardTabbedPane(GadgetManager gadgetManager) {
        super(new BorderLayout());
        this.gadgetManager = gadgetManager;
        tabs.setTabEditingAllowed(true);
        tabs.addTabEditingListener(new TabEditingListener() {
            @Override
            public void editingStarted(TabEditingEvent e) {
                // nothing to do until the new title is known
            }

            @Override
            public void editingStopped(TabEditingEvent e) {
                DashboardTabbedPane.this.editingStopped(e);
            }

            @Override
            public void editingCanceled(TabEditingEvent e) {
                // the title stays as it was
            }
        });
        tabs.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showTabMenu(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showTabMenu(e);
            }
        });
        add(createToolBarComponent(), BorderLayout.NORTH);
        add(tabs, BorderLayout.CENTER);
        gadgetManager.setHolder(this);
        for (int i = 0; i < gadgetManager.getDashboardCount(); i++) {
            dashboardAdded(gadgetManager.getDashboard(i));
        }
    }

    @Override
    public GadgetManager getGadgetManager() {
        return gadgetManager;
    }

    @Override
    public int getDashboardCount() {
        return gadgetManager.getDashboardCount();
    }

    @Override
    public Dashboard getDashboardAt(int index) {
        return gadgetManager.getDashboard(index);
    }

    public int getTabCount() {
        return tabs.getTabCount();
    }

    public String getTitleAt(int index) {
        return tabs.getTitleAt(index);
    }

    public void setTitleAt(int index, String title) {
        tabs.setTitleAt(index, title);
    }

    public void addChangeListener(ChangeListener listener) {
        tabs.addChangeListener(listener);
    }

    /** A tab title was edited: the dashboard takes the new title. */
    public void editingStopped(TabEditingEvent e) {
        if (e.getTabIndex() >= 0 && e.getTabIndex() < getDashboardCount()) {
            getDashboardAt(e.getTabIndex()).setTitle(e.getNewTitle());
        }
    }

    public void setUseFloatingPalette(boolean floating) {
        if (floating != useFloatingPalette && isPaletteVisible()) {
            togglePalette(this);
            useFloatingPalette = floating;
            togglePalette(this);
        } else {
            useFloatingPalette = floating;
        }
    }

    @Override
    public boolean isPaletteVisible() {
        return floatingPalette != null ? floatingPalette.isVisible() : dockedPalette != null;
    }

    @Override
    public void togglePalette(Component owner) {
        if (isPaletteVisible()) {
            if (floatingPalette != null) {
                floatingPalette.dispose();
                floatingPalette = null;
            } else {
                remove(dockedPalette);
                dockedPalette = null;
            }
        } else {
            if (palette == null) {
                palette = createGadgetPalette();
            }
            Window window = SwingUtilities.getWindowAncestor(this);
            if (useFloatingPalette && window != null) {
                floatingPalette = new JDialog(window, "Gadgets");
                floatingPalette.getContentPane().add(new JScrollPane(palette));
                floatingPalette.pack();
                Point p = (owner != null && owner.isShowing() ? owner : this).getLocationOnScreen();
                floatingPalette.setLocation(p.x, p.y);
                floatingPalette.setVisible(true);
            } else {
                dockedPalette = new JScrollPane(palette);
                add(dockedPalette, BorderLayout.WEST);
            }
        }
        revalidate();
        repaint();
    }

    /** The tool bar: a button adding a new dashboard, then a button showing and hiding the palette. */
    protected Container createToolBarComponent() {
        JPanel toolBar = new JPanel(new FlowLayout(FlowLayout.LEADING));
        JideButton newButton = new JideButton("New Dashboard");
        newButton.addActionListener(e -> {
            String title = "Dashboard " + (getDashboardCount() + 1);
            Dashboard dashboard = new Dashboard();
            dashboard.setKey(title);
            dashboard.setTitle(title);
            gadgetManager.addDashboard(dashboard);
            gadgetManager.setActiveDashboardKey(title);
        });
        JideButton paletteButton = new JideButton("Palette");
        paletteButton.addActionListener(e -> togglePalette(paletteButton));
        toolBar.add(newButton);
        toolBar.add(paletteButton);
        return toolBar;
    }

    protected GadgetPalette createGadgetPalette() {
        return new GadgetPalette(gadgetManager, this);
    }

    void dashboardAdded(Dashboard dashboard) {
        tabs.addTab(dashboard.getTitle(), dashboard);
    }

    void dashboardRemoved(Dashboard dashboard) {
        int index = tabs.indexOfComponent(dashboard);
        if (index >= 0) {
            tabs.removeTabAt(index);
        }
    }

    void dashboardRenamed(Dashboard dashboard) {
        int index = tabs.indexOfComponent(dashboard);
        if (index >= 0 && !dashboard.getTitle().equals(tabs.getTitleAt(index))) {
            tabs.setTitleAt(index, dashboard.getTitle());
        }
    }

    Dashboard getSelectedDashboard() {
        Component selected = tabs.getSelectedComponent();
        return selected instanceof Dashboard ? (Dashboard) selected : null;
    }

    void selectDashboard(Dashboard dashboard) {
        if (tabs.indexOfComponent(dashboard) >= 0) {
            tabs.setSelectedComponent(dashboard);
        }
    }

    private void showTabMenu(MouseEvent e) {
        int index = tabs.indexAtLocation(e.getX(), e.getY());
        if (!e.isPopupTrigger() || index < 0) {
            return;
        }
        Dashboard dashboard = (Dashboard) tabs.getComponentAt(index);
        JPopupMenu menu = new JPopupMenu();
        JMenuItem close = new JMenuItem("Close Dashboard");
        close.addActionListener(a -> gadgetManager.removeDashboard(dashboard));
        menu.add(close);
        menu.show(tabs, e.getX(), e.getY());
    }
}
