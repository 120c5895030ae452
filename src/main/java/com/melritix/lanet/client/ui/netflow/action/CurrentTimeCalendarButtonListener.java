/*
 * Handles the calendar combo's "current time" button. It resets the combo to now, closes its popup
 * and switches the SYSTEM view's query to the current date. The view settings are fetched, changed
 * and then handed back to the settings manager, which is what applies the change.
 */
package com.melritix.lanet.client.ui.netflow.action;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.client.ui.netflow.device.CurrentTimeCalendarCombo;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class CurrentTimeCalendarButtonListener implements ActionListener
{
    private final CurrentTimeCalendarCombo combo;
    private final ClientServices clientServices;
    private final NFViewSettingsManager viewSettingsManager;

    public CurrentTimeCalendarButtonListener(CurrentTimeCalendarCombo combo, ClientServices clientServices)
    {
        // Both arguments must be non-null; the manager is taken from clientServices once and kept.
        ValidationUtils.checkNull(combo);
        ValidationUtils.checkNull(clientServices);
        this.combo = combo;
        this.clientServices = clientServices;
        this.viewSettingsManager = this.clientServices.getNFViewSettingsManager();
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        this.combo.setCurrentTime();
        this.combo.setPopupVisible(false);
        // Read-modify-write of the SYSTEM view settings: the change becomes effective through the
        // setViewSettings call below.
        NFViewSettings viewSettings = this.viewSettingsManager.getViewSettings(NFViewId.getInstance(NFViewId.Type.SYSTEM));
        viewSettings.setQueryCurrentDate();
        this.viewSettingsManager.setViewSettings(NFViewId.getInstance(NFViewId.Type.SYSTEM), viewSettings);
    }
}
