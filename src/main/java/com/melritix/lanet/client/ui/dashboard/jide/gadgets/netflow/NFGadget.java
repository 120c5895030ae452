/*
 * Defines a dashboard gadget whose kind comes from NFGadgetType and which builds an
 * NFInterfaceGadget component on demand. The factory method stores the services, the gadget kind
 * and the controllers wrapper, and createGadgetComponent later passes them to the component it
 * creates.
 */
package com.melritix.lanet.client.ui.dashboard.jide.gadgets.netflow;

import com.jidesoft.dashboard.GadgetComponent;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.GadgetConstants;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.LiveActionGadget;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;

public class NFGadget extends LiveActionGadget {

    private final ClientServices services;
    private final NFGadgetType gadgetType;
    private final ObjectWrapper<Controllers> controllers;

    public static NFGadget newInstance(final ClientServices services, final NFGadgetType gadgetType, final ObjectWrapper<Controllers> controllers) {
        return new NFGadget(services, gadgetType, controllers);
    }

    private NFGadget(final ClientServices services, final NFGadgetType gadgetType, final ObjectWrapper<Controllers> controllers) {
        // The kind's display name becomes the gadget title; a null gadgetType fails here before
        // any field is set.
        super(gadgetType.getName(), null, GadgetConstants.WIDGET_ICON);
        this.services = services;
        this.gadgetType = gadgetType;
        this.controllers = controllers;
        if (gadgetType.equals(NFGadgetType.INTERFACE)) {
            setLargeIcon(GadgetConstants.WIDGET_ICON);
        }
    }

    @Override
    public GadgetComponent createGadgetComponent() {
        // INTERFACE is the only constant, so the default branch throws only if a new constant is
        // added without a matching case.
        switch (gadgetType) {
            case INTERFACE:
                return configureGadget(new NFInterfaceGadget(this, services, controllers));
            default:
                throw new IllegalArgumentException("Unsupported gadget type.");
        }
    }

    @Override
    public void disposeGadgetComponent(final GadgetComponent name) {
        // do nothing
    }

}
