/*
 * Options page for general preferences that keeps the services, the preferences and the access
 * flag until createContentPane builds a PreferencesOptionsPanel, and then passes the write on
 * update to that panel.
 */
package com.melritix.lanet.client.ui.options;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import javax.swing.JComponent;

class PreferencesOptionsPage extends AbstractOptionsPage {
    private final ClientServices services;
    private final ClientPreferences preferences;
    private final boolean haveAccessToManagePreferences;

    private PreferencesOptionsPanel panel;

    public PreferencesOptionsPage(ClientServices services, ClientPreferences preferences, boolean haveAccessToManagePreferences) {
        super(OptionDialogPages.PREFERENCES.toString(), SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/options_general.png"));

        this.services = services;
        this.preferences = preferences;
        this.haveAccessToManagePreferences = haveAccessToManagePreferences;
    }

    @Override
    protected JComponent createContentPane() {
        // The page passes itself to the panel along with the access flag.
        panel = new PreferencesOptionsPanel(services, preferences, haveAccessToManagePreferences, this);
        return panel;
    }

    @Override
    protected void updateOptions() {
        // Changes are written only when the page is marked changed and MANAGE_PREFERENCES access
        // was granted; otherwise the panel's edits are not written.
        if (hasChange && haveAccessToManagePreferences) {
            panel.updateOptions();
        }
    }
}
