/*
 * Handles the calendar combo's OK button. It takes the date picked in the chooser, shows it in the
 * combo, closes the popup and sets that date as the SYSTEM view's query date. The settings follow
 * the same read, change, write-back pattern as the current-time listener, with a debug log of the
 * chosen date between the change and the write-back.
 */
package com.melritix.lanet.client.ui.netflow.action;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.client.ui.netflow.device.CurrentTimeCalendarCombo;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.core.netflow.util.NFResources;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

public class CurrentTimeCalendarOkButtonListener implements ActionListener
{
    private static final Logger LOGGER = LogManager.getLogger();

    private final CurrentTimeCalendarCombo combo;
    private final ClientServices clientServices;
    private final NFViewSettingsManager viewSettingsManager;

    public CurrentTimeCalendarOkButtonListener(CurrentTimeCalendarCombo combo, ClientServices clientServices)
    {
        ValidationUtils.checkNull(combo);
        ValidationUtils.checkNull(clientServices);
        this.combo = combo;
        this.clientServices = clientServices;
        this.viewSettingsManager = this.clientServices.getNFViewSettingsManager();
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Reads the chooser date once so the combo display and the query use the identical value.
        Date chooserDate = this.combo.getChooserDate();
        this.combo.setDate(chooserDate);
        this.combo.setPopupVisible(false);
        NFViewSettings viewSettings = this.viewSettingsManager.getViewSettings(NFViewId.getInstance(NFViewId.Type.SYSTEM));
        viewSettings.setQueryDate(chooserDate);

        // The formatter is wrapped in a Supplier so the date string is built only when debug
        // logging is enabled.
        LOGGER.debug("Setting NetFlow System Query Date to {}",
                new Supplier[] {() -> NFResources.getFormattedDateTime(chooserDate)});
        // Writing the settings back through the manager is what applies the new query date;
        // changing the fetched object alone is not enough.
        this.viewSettingsManager.setViewSettings(NFViewId.getInstance(NFViewId.Type.SYSTEM), viewSettings);
    }
}
