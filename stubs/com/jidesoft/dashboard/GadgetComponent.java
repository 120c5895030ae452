// Stand-in for JIDE Dashboard's GadgetComponent (commercial, not served by Maven Central): the
// component a Gadget created on a dashboard. Implementations are Swing components.
package com.jidesoft.dashboard;

public interface GadgetComponent {

    Gadget getGadget();
}
