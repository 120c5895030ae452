// Stand-in for JIDE Dashboard's DashboardEvent (commercial, not served by Maven Central): a dashboard
// was removed from, or added to, a GadgetManager.
package com.jidesoft.dashboard;

import java.util.EventObject;

public class DashboardEvent extends EventObject {

    public static final int DASHBOARD_REMOVED = 13100;
    public static final int DASHBOARD_ADDED = 13101;

    private final int id;
    private final Dashboard dashboard;

    public DashboardEvent(Object source, int id, Dashboard dashboard) {
        super(source);
        this.id = id;
        this.dashboard = dashboard;
    }

    public int getID() {
        return id;
    }

    public Dashboard getDashboard() {
        return dashboard;
    }
}
