/*
 * Carries a change of topology options: a non-empty source tag naming who made the change, plus
 * the options before and after. The panel compares the source with its own "vlanCombo" tag to skip
 * changes it made itself. It compares the old and new VLAN to decide whether to move its combo.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class LanTopologyOptionsEvent {
    private final String source;
    private final LanTopologyOptions oldOptions;
    private final LanTopologyOptions newOptions;

    /**
     * Rejects an empty source and null options up front, so the getters never return null and
     * equals can call methods on them directly.
     */
    public LanTopologyOptionsEvent(final String source, final LanTopologyOptions oldOptions, final LanTopologyOptions newOptions) {
        ValidationUtils.checkEmptyString(source);
        ValidationUtils.checkNull(oldOptions);
        ValidationUtils.checkNull(newOptions);

        this.source = source;
        this.oldOptions = oldOptions;
        this.newOptions = newOptions;
    }

    public String getSource() {
        return source;
    }

    public LanTopologyOptions getOldOptions() {
        return oldOptions;
    }

    public LanTopologyOptions getNewOptions() {
        return newOptions;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (this.getClass() != obj.getClass())) {
            return false;
        }
        final LanTopologyOptionsEvent other = (LanTopologyOptionsEvent) obj;

        return getSource().equals(other.getSource())
                && getOldOptions().equals(other.getOldOptions())
                && getNewOptions().equals(other.getNewOptions());
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 23 * hash + Objects.hashCode(this.source);
        hash = 23 * hash + Objects.hashCode(this.oldOptions);
        hash = 23 * hash + Objects.hashCode(this.newOptions);
        return hash;
    }

}
