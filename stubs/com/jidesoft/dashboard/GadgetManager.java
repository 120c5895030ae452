// Stand-in for JIDE Dashboard's GadgetManager (commercial, not served by Maven Central): the gadgets a
// dashboard holder offers, its dashboards, the active one, and the listeners told when gadget
// components are created or removed and dashboards are added or removed. Written from the callers.
package com.jidesoft.dashboard;

import java.awt.Component;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GadgetManager {

    private final Map<String, Gadget> gadgets = new LinkedHashMap<>();
    private final List<Dashboard> dashboards = new ArrayList<>();
    private final List<GadgetListener> gadgetListeners = new CopyOnWriteArrayList<>();
    private final List<DashboardListener> dashboardListeners = new CopyOnWriteArrayList<>();
    private boolean columnResizable;
    private String activeKey;
    private DashboardTabbedPane holder;

    public void addGadget(Gadget gadget) {
        gadgets.put(gadget.getKey(), gadget);
    }

    List<Gadget> getGadgets() {
        return new ArrayList<>(gadgets.values());
    }

    Gadget getGadget(String key) {
        return gadgets.get(key);
    }

    public void addGadgetListener(GadgetListener listener) {
        gadgetListeners.add(listener);
    }

    public void addDashboardListener(DashboardListener listener) {
        dashboardListeners.add(listener);
    }

    /** Whether the columns of the dashboards are divided by draggable dividers. */
    public void setColumnResizable(boolean resizable) {
        columnResizable = resizable;
        for (Dashboard dashboard : dashboards) {
            dashboard.setGadgetManager(this);
        }
    }

    boolean isColumnResizable() {
        return columnResizable;
    }

    public void addDashboard(Dashboard dashboard) {
        dashboards.add(dashboard);
        dashboard.setGadgetManager(this);
        if (holder != null) {
            holder.dashboardAdded(dashboard);
        }
        if (activeKey == null) {
            activeKey = dashboard.getKey();
        }
        fire(new DashboardEvent(this, DashboardEvent.DASHBOARD_ADDED, dashboard));
    }

    /** Removes the dashboard, disposing its gadget components. */
    void removeDashboard(Dashboard dashboard) {
        if (!dashboards.remove(dashboard)) {
            return;
        }
        for (GadgetComponent component : dashboard.getGadgetComponents()) {
            component.getGadget().disposeGadgetComponent(component);
            fire(new GadgetEvent(this, GadgetEvent.GADGET_COMPONENT_REMOVED, component));
        }
        if (holder != null) {
            holder.dashboardRemoved(dashboard);
        }
        fire(new DashboardEvent(this, DashboardEvent.DASHBOARD_REMOVED, dashboard));
    }

    public int getDashboardCount() {
        return dashboards.size();
    }

    public Dashboard getDashboard(int index) {
        return dashboards.get(index);
    }

    public String getActiveDashboardKey() {
        Dashboard selected = holder == null ? null : holder.getSelectedDashboard();
        return selected != null ? selected.getKey() : activeKey;
    }

    /** Makes the dashboard with this key the shown one; an unknown key changes nothing. */
    public void setActiveDashboardKey(String key) {
        for (Dashboard dashboard : dashboards) {
            if (dashboard.getKey() != null && dashboard.getKey().equals(key)) {
                activeKey = key;
                if (holder != null) {
                    holder.selectDashboard(dashboard);
                }
                return;
            }
        }
    }

    Dashboard getActiveDashboard() {
        String key = getActiveDashboardKey();
        for (Dashboard dashboard : dashboards) {
            if (dashboard.getKey() != null && dashboard.getKey().equals(key)) {
                return dashboard;
            }
        }
        return dashboards.isEmpty() ? null : dashboards.get(0);
    }

    /** Creates a component of the gadget in this column of the dashboard. */
    GadgetComponent createGadgetComponent(Gadget gadget, Dashboard dashboard, int column) {
        GadgetComponent component = gadget.createGadgetComponent();
        if (!(component instanceof Component)) {
            throw new IllegalArgumentException("gadget " + gadget.getKey() + " did not create a Swing component");
        }
        GadgetContainer container = dashboard.getGadgetContainer(Math.min(column, dashboard.getColumnCount() - 1));
        container.add((Component) component);
        container.revalidate();
        container.repaint();
        fire(new GadgetEvent(this, GadgetEvent.GADGET_COMPONENT_CREATED, component));
        return component;
    }

    void setHolder(DashboardTabbedPane holder) {
        this.holder = holder;
    }

    void dashboardRenamed(Dashboard dashboard) {
        if (holder != null) {
            holder.dashboardRenamed(dashboard);
        }
    }

    private void fire(GadgetEvent event) {
        for (GadgetListener listener : gadgetListeners) {
            listener.eventHappened(event);
        }
    }

    private void fire(DashboardEvent event) {
        for (DashboardListener listener : dashboardListeners) {
            listener.eventHappened(event);
        }
    }
}
