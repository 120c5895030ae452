/*
 * Writes the poll interval chosen in a combo box into the SYSTEM view's query settings, using the
 * same fetch, change and write-back cycle as the other SYSTEM view listeners.
 */
package com.melritix.lanet.client.ui.netflow.action;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.commons.core.netflow.NFPollIntervals;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class NFSystemPollIntervalListener implements ItemListener
{
    private final ClientServices clientServices;
    private final NFViewSettingsManager viewSettingsManager;

    public NFSystemPollIntervalListener(ClientServices clientServices)
    {
        ValidationUtils.checkNull(clientServices);
        this.clientServices = clientServices;
        this.viewSettingsManager = this.clientServices.getNFViewSettingsManager();
    }

    @Override
    public void itemStateChanged(ItemEvent e)
    {
        // Does not check whether the item was selected or deselected. A JComboBox fires the
        // deselection of the old item before the selection of the new one, so the last write holds
        // the new interval.
        Object selectedItem = e.getItem();
        // Items that are not NFPollIntervals values are ignored and leave the settings unchanged.
        if (selectedItem instanceof NFPollIntervals)
        {
            NFPollIntervals pollInterval = (NFPollIntervals) selectedItem;
            NFViewSettings settings = this.viewSettingsManager.getViewSettings(NFViewId.getInstance(NFViewId.Type.SYSTEM));
            settings.setQueryPollInterval(pollInterval);
            // Handing the settings back to the manager is what applies the new interval.
            this.viewSettingsManager.setViewSettings(NFViewId.getInstance(NFViewId.Type.SYSTEM), settings);
        }
    }
}
