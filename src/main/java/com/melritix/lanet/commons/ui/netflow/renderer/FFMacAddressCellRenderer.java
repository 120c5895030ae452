/*
 * Gives the shared cell renderer its own new MacAddressDisplayFormatter; colours and alignment are
 * inherited unchanged.
 */
package com.melritix.lanet.commons.ui.netflow.renderer;

import com.melritix.lanet.commons.core.formatter.MacAddressDisplayFormatter;

/**
 * Shows MAC address fields through MacAddressDisplayFormatter.
 */
public class FFMacAddressCellRenderer extends DisplayFormatterCellRenderer {

    public FFMacAddressCellRenderer() {
        super(new MacAddressDisplayFormatter());
    }
}
