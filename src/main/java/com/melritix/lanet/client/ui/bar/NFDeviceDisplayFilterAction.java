/*
 * Opens the display filter dialog for one device each time the wrapped button is pressed. The
 * constructor registers the instance as the button's own listener, so callers need no further
 * wiring. On each click it looks up this view's stored settings and takes the selected filter
 * UUID. It then passes that UUID to the dialog with a copy of the filter repository, the view id,
 * the device serial and the services.
 */
package com.melritix.lanet.client.ui.bar;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.client.ui.netflow.dialog.DisplayFilterDialog;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.UUID;

import javax.swing.JButton;

public class NFDeviceDisplayFilterAction extends NFAction<JButton> implements ActionListener {

    private final NFViewId viewId;
    private final ClientServices services;

    public NFDeviceDisplayFilterAction(JButton button, NFViewId viewId, DeviceSerial deviceSerial, String deviceInfoSystemName, String deviceInfoIpAddress, ClientServices services) {
        super(button, deviceSerial, deviceInfoSystemName, deviceInfoIpAddress);

        // Both values are used on every click, so they are checked once at construction rather
        // than at the first press.
        ValidationUtils.checkNull(viewId);
        ValidationUtils.checkNull(services);

        this.viewId = viewId;
        this.services = services;

        button.addActionListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        NFViewSettingsManager viewSettingsManager = services.getNFViewSettingsManager();
        // Settings are fetched fresh on each click, so the dialog always opens on the view's
        // current selection.
        NFViewSettings viewSettings = viewSettingsManager.getViewSettings(viewId);
        UUID selectedDisplayFilterUuid = viewSettings.getSelectedDisplayFilterUuid();

        DisplayFilterDialog.showDialog(SdfUiUtils.getParentFrame(getComponent()), true, selectedDisplayFilterUuid, services.getNFDisplayFilterManager().getRepositorySetCopy(), viewId, getDeviceSerial(), services);
    }
}
