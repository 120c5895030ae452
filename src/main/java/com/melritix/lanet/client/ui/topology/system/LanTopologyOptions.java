/*
 * Holds the topology view options as an immutable value: the selected VLAN key, where null means
 * none, and whether to highlight that VLAN and show the spanning tree. Each setter returns a new
 * instance with one field changed, so callers must use the returned value. Because instances never
 * change, they can be shared and compared by value.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.google.common.base.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class LanTopologyOptions {
    private final Short selectedVlanIndex;
    private final boolean highlightSelectedVlan;
    private final boolean showSpanningTree;

    /**
     * Defaults: no VLAN selected, and both flags off.
     */
    public LanTopologyOptions() {
        selectedVlanIndex = null;
        highlightSelectedVlan = false;
        showSpanningTree = false;
    }

    public LanTopologyOptions(final Short selectedVlanIndex, boolean highlightSelectedVlan, boolean showSpanningTree) {
        this.selectedVlanIndex = selectedVlanIndex;
        this.highlightSelectedVlan = highlightSelectedVlan;
        this.showSpanningTree = showSpanningTree;
    }

    public boolean hasSelectedVlanIndex() {
        return (selectedVlanIndex != null);
    }

    public Short getSelectedVlanIndex() {
        return selectedVlanIndex;
    }

    /**
     * Passing null clears the selection; the panel sends null when the None item 0 is chosen.
     */
    public LanTopologyOptions setSelectedVlanIndex(Short vlanIndex) {
        return new LanTopologyOptions(vlanIndex, highlightSelectedVlan, showSpanningTree);
    }

    public boolean isHighlightSelectedVlan() {
        return highlightSelectedVlan;
    }

    public LanTopologyOptions setHighlightSelectedVlan(boolean highlightSelectedVlan) {
        return new LanTopologyOptions(selectedVlanIndex, highlightSelectedVlan, showSpanningTree);
    }

    public boolean isShowSpanningTree() {
        return showSpanningTree;
    }

    public LanTopologyOptions setShowSpanningTree(boolean showSpanningTree) {
        return new LanTopologyOptions(selectedVlanIndex, highlightSelectedVlan, showSpanningTree);
    }

    /**
     * Value equality over all three fields, matching hashCode below, so option sets with equal
     * contents compare equal, as in an old-versus-new check.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (this.getClass() != obj.getClass())) {
            return false;
        }
        final LanTopologyOptions other = (LanTopologyOptions) obj;

        return Objects.equal(getSelectedVlanIndex(), other.getSelectedVlanIndex())
                && (isHighlightSelectedVlan() == other.isHighlightSelectedVlan())
                && (isShowSpanningTree() == other.isShowSpanningTree());
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 47 * hash + java.util.Objects.hashCode(this.selectedVlanIndex);
        hash = 47 * hash + (this.highlightSelectedVlan ? 1 : 0);
        hash = 47 * hash + (this.showSpanningTree ? 1 : 0);
        return hash;
    }

    @Override
    public String toString() {
        return "LanTopologyOptions["
                + "selectedVlanIndex=" + getSelectedVlanIndex()
                + ", highlightSelectedVlan=" + isHighlightSelectedVlan()
                + ", showSpanningTree=" + isShowSpanningTree()
                + "]";
    }

}
