// Stand-in for JIDE Dashboard's DashboardHolder (commercial, not served by Maven Central): a component
// showing the dashboards of a GadgetManager, as saved and loaded by DashboardPersistenceUtils.
package com.jidesoft.dashboard;

public interface DashboardHolder {

    GadgetManager getGadgetManager();

    int getDashboardCount();

    Dashboard getDashboardAt(int index);
}
