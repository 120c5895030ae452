/*
 * Queue levels of the receiver, each carrying a green, orange or red LED icon. The icons are
 * loaded through SDFIconsFactory once, when the enum class is initialized.
 */
package com.melritix.lanet.commons.core.camel.clientstream;

import com.melritix.lanet.commons.ui.SDFIconsFactory;

import javax.swing.Icon;

public enum ClientStreamReceiverStatus {
    OK(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_green.png")),
    WARNING(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_orange.png")),
    CRITICAL(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_red.png"));

    private final Icon icon;

    ClientStreamReceiverStatus(Icon icon) {
        this.icon = icon;
    }

    public Icon getIcon() {
        return icon;
    }
}
