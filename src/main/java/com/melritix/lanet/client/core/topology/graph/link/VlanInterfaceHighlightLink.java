/*
 * Highlights the connection between two interfaces for a VLAN, drawn with a thickness that
 * defaults to DEFAULT_THICKNESS.
 */
package com.melritix.lanet.client.core.topology.graph.link;

import com.melritix.lanet.common.domain.device.InterfaceId;

import net.jcip.annotations.Immutable;

@Immutable
public class VlanInterfaceHighlightLink extends AbstractIfToIfSingleLink {

    /**
     * This field is not final and is read only at construction. A changed value affects only links
     * built afterwards with the two-argument constructor; existing links keep their thickness.
     */
    public static float DEFAULT_THICKNESS = 14.0f;

    private final float thickness;

    public VlanInterfaceHighlightLink(InterfaceId interface1, InterfaceId interface2) {
        this(interface1, interface2, VlanInterfaceHighlightLink.DEFAULT_THICKNESS);
    }

    public VlanInterfaceHighlightLink(InterfaceId interface1, InterfaceId interface2, float thickness) {
        super(interface1, interface2);

        this.thickness = thickness;
    }

    public float getThickness() {
        return thickness;
    }

    @Override
    public String toString() {
        return "VlanInterfaceHighlightLink["
                + "interface1=" + getInterface1()
                + ", interface2=" + getInterface2()
                + ", thickness=" + getThickness()
                + "]";
    }
}
