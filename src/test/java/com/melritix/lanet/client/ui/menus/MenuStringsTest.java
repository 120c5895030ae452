package com.melritix.lanet.client.ui.menus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MenuStringsTest {

    /** The menu labels load from MainMenuBundle; a missing bundle or key fails the class. */
    @Test
    void menuLabelsComeFromTheBundle() {
        assertEquals("Dashboard", MenuStrings.DASHBOARD);
        assertEquals("Discover Devices", MenuStrings.File.DEVICE_DISCOVERY);
    }
}
