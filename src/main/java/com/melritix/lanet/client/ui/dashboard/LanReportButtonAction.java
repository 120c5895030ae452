/*
 * Swing action that opens the LAN reporting frame after checking that devices exist and that the
 * user may view at least one of them. Each click first shows a one-time deprecation notice, then
 * reads the historical device map and picks one of three outcomes. Only in the last outcome does
 * it ask the resolver for a device serial to pass to the reporting frame.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.UserDeviceUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dialogs.ClientDialogs;
import com.melritix.lanet.client.ui.layer2.reporting.LanReportingUtils;
import com.melritix.lanet.client.ui.menu.MainMenuBar;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.domain.device.DeviceSerialResolver;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class LanReportButtonAction extends AbstractAction {

    private final ClientServices services;
    
    /**
     * Queried when the action fires, not at construction, so the serial reflects whatever the
     * resolver holds at click time.
     */
    private final DeviceSerialResolver deviceSerialResolver;
    
    public LanReportButtonAction(final String label, final ClientServices services, final DeviceSerialResolver deviceSerialResolver) {
        super(label);
        
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(deviceSerialResolver);
        
        this.services = services;
        this.deviceSerialResolver = deviceSerialResolver;
    }

    private void showDeprecationDialogForReports() {
		// The flag is a static field on MainMenuBar, so every place that reads it shares the same
		// once-only state. It is cleared before the dialog is shown, so the notice appears at most
		// once even if showing it throws, and any exception from the dialog is discarded.
		if (MainMenuBar.showOneTimeDeprecationDialogForReports) {
			MainMenuBar.showOneTimeDeprecationDialogForReports = false;
			try {
				String deprecationWarningMessage = "A more advanced Reporting interface is available in Operations Dashboard (WebUI).\nThis feature will soon be deprecated and removed for the Engineering Console.\nPlease migrate Reporting to the Operations Dashboard."; 
				JOptionPane.showMessageDialog(null, deprecationWarningMessage, "Deprecation Warning", JOptionPane.WARNING_MESSAGE);
			} catch (Exception e) {}
		}
	}
    
    @Override
    public void actionPerformed(ActionEvent event) {
    	showDeprecationDialogForReports();
        
        ImmutableMap<DeviceSerial, HistoricalDeviceInfo2> globalDeviceInfoMap = services.getHistoricalDeviceInfoService().getAllHistoricalDevicesInfoMap();
        
        // An empty map means no devices were added at all. A non-empty map with no viewable
        // devices means the user lacks access to every device, which gets a separate warning.
        if (globalDeviceInfoMap.isEmpty()) {
            JOptionPane.showMessageDialog(services.getClientActions().getMainFrame(), 
                    "No devices have been added to the application.",
                    "Unable to launch LAN Reports", 
                    JOptionPane.INFORMATION_MESSAGE);
            
        } else if (UserDeviceUtils.getViewableHistoricalDevices(services).isEmpty()) {
            ClientDialogs.showAllUnauthorizedDeviceAccessWarningDialog(services.getClientActions().getMainFrame());
            
        } else {
            LanReportingUtils.displayLanReportingFrame(services, deviceSerialResolver.getDeviceSerial());
        }

    }
    
}
