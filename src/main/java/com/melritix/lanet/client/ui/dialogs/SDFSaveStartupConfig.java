/*
 * Asks whether to save a device's running configuration to its startup configuration, through the
 * shared SDFConfirmDialog. The two public methods build the same message and title and differ only
 * in the options value they pass, returning whatever the confirm dialog returns.
 */
package com.melritix.lanet.client.ui.dialogs;

import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.ui.dialogs.SDFConfirmDialog;

import java.awt.Window;

public class SDFSaveStartupConfig {
    private static String SAVE_MESSAGE = "Would you like to save the current running configuration to the device's startup config, i.e., \"copy run start\"?";
    private static String DEFAULT_TITLE = "Save Startup Config";

    public static int showSDFConfirmationDialog(ClientPreferences prefs, DeviceInfo deviceInfo, Window parent,
                                                String prefName) {

        // With a device, the title becomes "Save Startup Config - " followed by the device's
        // system name and address; a null device gives the plain default title.
        String title = deviceInfo != null ? getTitleString(deviceInfo) : DEFAULT_TITLE;

        // Passed unchanged to SDFConfirmDialog; only this value separates this method from
        // showSDFConfirmationDialogNoOption.
        int options = 1073741826;

        return SDFConfirmDialog
                .showSDFConfirmationDialog(prefs, parent, prefName, SAVE_MESSAGE, title,
                        options);
    }

    public static int showSDFConfirmationDialogNoOption(ClientPreferences prefs, DeviceInfo deviceInfo, Window parent,
            String prefName) {

        String title = deviceInfo != null ? getTitleString(deviceInfo) : DEFAULT_TITLE;

        int options = 1073741890;

        return SDFConfirmDialog
                .showSDFConfirmationDialog(prefs, parent, prefName, SAVE_MESSAGE, title,
                        options);
    }

    private static String getTitleString(DeviceInfo deviceInfo) {
        return DEFAULT_TITLE + " - " + deviceInfo.getSystemNameAndAddress();
    }
}
