/*
 * Helpers for a DSCP selector: one lists the Dscp display names, and the other reads the chosen
 * position back from a combo box.
 */
package com.melritix.lanet.client.core.netflow.filter.display.component.ui;

import com.melritix.lanet.commons.core.ip.port.Dscp;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

public class DscpFilterUiUtilities {

    public static List<String> getSortedDscpList() {
        List<String> result = new ArrayList<>();
        // Names are added in the order Dscp.values() returns the constants.
        for (Dscp dscpValue : Dscp.values()) {
            result.add(dscpValue.getDisplayName());
        }
        return result;
    }


    public static int getSelectedDscpValue(JComboBox comboBox) {
        if (comboBox == null) {
            throw new IllegalArgumentException("comboBox is null");
        }
        // Returns the combo box's selected index, or -1 when nothing is selected. The index
        // matches a Dscp constant only if the box lists its entries in Dscp.values() order.
        return comboBox.getSelectedIndex();
    }
}
