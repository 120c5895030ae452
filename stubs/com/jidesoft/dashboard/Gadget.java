// Stand-in for JIDE Dashboard's Gadget (commercial, not served by Maven Central): a kind of widget a
// GadgetManager offers in its palette and creates components for. Written from the callers, whose
// gadgets override createGadgetComponent() and disposeGadgetComponent().
package com.jidesoft.dashboard;

import javax.swing.Icon;

public interface Gadget {

    /** Identifies the gadget in saved layouts. */
    String getKey();

    String getName();

    Icon getIcon();

    GadgetComponent createGadgetComponent();

    void disposeGadgetComponent(GadgetComponent component);
}
