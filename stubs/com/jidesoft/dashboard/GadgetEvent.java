// Stand-in for JIDE Dashboard's GadgetEvent (commercial, not served by Maven Central): a gadget
// component was created on, or removed from, a dashboard.
package com.jidesoft.dashboard;

import java.util.EventObject;

public class GadgetEvent extends EventObject {

    public static final int GADGET_COMPONENT_CREATED = 13201;
    public static final int GADGET_COMPONENT_REMOVED = 13203;

    private final int id;
    private final GadgetComponent gadgetComponent;

    public GadgetEvent(Object source, int id, GadgetComponent gadgetComponent) {
        super(source);
        this.id = id;
        this.gadgetComponent = gadgetComponent;
    }

    public int getID() {
        return id;
    }

    public GadgetComponent getGadgetComponent() {
        return gadgetComponent;
    }
}
