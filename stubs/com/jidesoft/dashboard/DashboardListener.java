// Stand-in for JIDE Dashboard's DashboardListener (commercial, not served by Maven Central).
package com.jidesoft.dashboard;

import java.util.EventListener;

public interface DashboardListener extends EventListener {

    void eventHappened(DashboardEvent event);
}
