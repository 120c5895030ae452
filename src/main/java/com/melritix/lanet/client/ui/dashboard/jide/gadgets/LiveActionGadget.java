package com.melritix.lanet.client.ui.dashboard.jide.gadgets;

import com.jidesoft.dashboard.Gadget;
import com.jidesoft.dashboard.GadgetComponent;

import javax.swing.Icon;

/**
 * A kind of dashboard widget offered in the gadget palette. Its name is also its key in saved
 * layouts, so names must be unique on a dashboard. Subclasses create the widget components.
 */
public abstract class LiveActionGadget implements Gadget {

    private final String name;
    private final Icon icon;
    private Icon largeIcon;

    /**
     * @param name      shown in the palette and used as the key
     * @param icon      the small icon, or null to show the large one
     * @param largeIcon the large icon, or null
     */
    protected LiveActionGadget(String name, Icon icon, Icon largeIcon) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        this.name = name;
        this.icon = icon;
        this.largeIcon = largeIcon;
    }

    @Override
    public String getKey() {
        return name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The small icon, or the large one when no small icon was given. */
    @Override
    public Icon getIcon() {
        return icon != null ? icon : largeIcon;
    }

    public Icon getLargeIcon() {
        return largeIcon;
    }

    public void setLargeIcon(Icon largeIcon) {
        this.largeIcon = largeIcon;
    }

    /**
     * Prepares a newly created widget for the dashboard: it may grow at most to the gadget maximum
     * size and starts with the gadget's name as its title unless it set its own.
     */
    protected GadgetComponent configureGadget(CollapsiblePaneGadget gadgetComponent) {
        gadgetComponent.setMaximumSize(GadgetConstants.MAX_SIZE);
        if (gadgetComponent.getTitle() == null || gadgetComponent.getTitle().isEmpty()) {
            gadgetComponent.setTitle(name);
        }
        return gadgetComponent;
    }

    @Override
    public String toString() {
        return name;
    }
}
