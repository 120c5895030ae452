/*
 * Replaces each DeviceId list entry with a device name chosen by a client preference. It shares
 * that choice through getDeviceName with DeviceIdTableCellRenderer, so lists and tables name
 * devices alike.
 */
package com.melritix.lanet.client.ui.ipsla.system.test;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.DeviceId;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Lists devices by system name or host name, as the user's device name preference says.
 */
public class DeviceIdListCellRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;

    private final ClientPreferences clientPreferences;

    public DeviceIdListCellRenderer(ClientPreferences clientPreferences) {
        ValidationUtils.checkNull(clientPreferences);
        this.clientPreferences = clientPreferences;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        // The name is substituted before the superclass call, which then handles colours and
        // focus. Values of other types pass through unchanged.
        final Object shown = value instanceof DeviceId ? getDeviceName((DeviceId) value, clientPreferences) : value;
        return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
    }

    /**
     * A true preference gives the system name and a false one the host name. deviceId must be
     * non-null.
     */
    static String getDeviceName(DeviceId deviceId, ClientPreferences clientPreferences) {
        return clientPreferences.getUseDeviceNamePreference() ? deviceId.getSystemName() : deviceId.getHostName();
    }
}
