/*
 * Shared base for end-point type combo actions, passing the combo box and device serial straight
 * to NFAction.
 */
package com.melritix.lanet.client.ui.bar;

import com.jidesoft.combobox.ListExComboBox;
import com.melritix.lanet.common.domain.device.DeviceSerial;

public class NFSelectEndPointAction extends NFAction<ListExComboBox> {

	public NFSelectEndPointAction(ListExComboBox component, DeviceSerial deviceSerial) {
		super(component, deviceSerial);
	}
}
