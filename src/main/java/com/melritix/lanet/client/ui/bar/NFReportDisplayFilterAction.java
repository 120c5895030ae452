/*
 * Opens the display filter dialog for one device and one view when the action fires. The serial,
 * view id and services are checked non-null at construction, and the view settings and display
 * filter managers are taken from the services once. Each click reads the view's currently selected
 * display filter uuid and passes it, together with a copy of the filter repository, to the dialog.
 */
package com.melritix.lanet.client.ui.bar;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.client.ui.netflow.dialog.DisplayFilterDialog;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterClientManager;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class NFReportDisplayFilterAction implements ActionListener {
	private final Frame frame;
	private final DeviceSerial deviceSerial;
	private final NFViewId viewId;
	private final ClientServices services;
	private final NFViewSettingsManager viewSettingsManager;
	private final NFDisplayFilterClientManager displayFilterManager;

	public NFReportDisplayFilterAction(Frame frame, DeviceSerial deviceSerial, NFViewId viewId, ClientServices services) {
		// The frame is not checked, so it may be null.
		ValidationUtils.checkNull(deviceSerial);
		ValidationUtils.checkNull(viewId);
		ValidationUtils.checkNull(services);

		this.frame = frame;
		this.deviceSerial = deviceSerial;
		this.viewId = viewId;
		this.services = services;

		this.viewSettingsManager = this.services.getNFViewSettingsManager();
		displayFilterManager = this.services.getNFDisplayFilterManager();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The selected filter uuid is looked up at each click rather than cached, so the dialog
		// starts from the view's current selection.
		DisplayFilterDialog.showDialog(frame, true, viewSettingsManager.getViewSettings(viewId).getSelectedDisplayFilterUuid(), this.displayFilterManager.getRepositorySetCopy(), viewId, this.deviceSerial, services);
	}
}
