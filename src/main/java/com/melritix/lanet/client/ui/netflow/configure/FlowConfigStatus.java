/*
 * Maps each flow configuration state to a short table label and a status icon loaded from a
 * classpath image. The constructor rejects a null label or icon. If any image fails to load, the
 * enum's static initialization throws, and the whole type becomes unusable, not just that
 * constant.
 */
package com.melritix.lanet.client.ui.netflow.configure;

import com.melritix.lanet.commons.ui.SDFIconsFactory;

import javax.swing.Icon;

public enum FlowConfigStatus {
    NOT_AVAILABLE("N/A", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_skipped.png")),
    CONFIGURED("ON", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_green.png")),
    NOT_CONFIGURED("OFF", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_gray.png"));

    private final String displayName;
    private final Icon icon;

    FlowConfigStatus(String displayName, Icon icon) {
        if (displayName == null) {
            throw new IllegalArgumentException("displayName is null");
        }
        if (icon == null) {
            throw new IllegalArgumentException("icon is null");
        }
        this.displayName = displayName;
        this.icon = icon;
    }

    public Icon getIcon() {
        return icon;
    }

    public String getDisplayName() {
        return displayName;
    }
}
