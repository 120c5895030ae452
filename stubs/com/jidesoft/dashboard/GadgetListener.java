// Stand-in for JIDE Dashboard's GadgetListener (commercial, not served by Maven Central).
package com.jidesoft.dashboard;

import java.util.EventListener;

public interface GadgetListener extends EventListener {

    void eventHappened(GadgetEvent event);
}
