/*
 * Lists the mouse interaction modes of the topology view, each with a display label and a 16x16
 * icon loaded through SDFIconsFactory when the enum is first initialised. MULTISELECT and ANNOTATE
 * load the same image path.
 */
package com.melritix.lanet.client.ui.topology;

import com.melritix.lanet.commons.ui.SDFIconsFactory;

import javax.swing.Icon;

public enum TopologyMouseMode {

    SELECT_AND_PAN("Pan and Move Objects", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/move_16x16.png")),
    LOCKED_SELECT_AND_PAN("Pan Only", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/locked_pan_16x16.png")),
    MULTISELECT("Multiselect", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/select_16x16.png")),
    CONNECT("Connect", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/connect_16x16.png")),
    ANNOTATE("Annotate", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/select_16x16.png"));

    private final String name;
    private final Icon icon;

    private TopologyMouseMode(String name, Icon icon) {
        this.name = name;
        this.icon = icon;
    }

    /**
     * Returns the display label, which differs from the enum's built-in name(); for example,
     * SELECT_AND_PAN gives "Pan and Move Objects".
     */
    public String getName() {
        return name;
    }

    public Icon getIcon() {
        return icon;
    }
}
// vim: set ts=8 sts=4 sw=4 expandtab softtabstop:
