/*
 * Fills a combo with a fixed list of top-N and bottom-N flow set choices and keeps it in step with
 * the flow set value of the SYSTEM view settings. The constructor checks all four arguments,
 * builds and installs the model with the stored value preselected, and only then registers itself
 * as item listener, so that setup is not written back. Each later user selection is stored into
 * the SYSTEM view settings and saved through the manager. actionPerformed does nothing; the item
 * listener carries all behaviour.
 */
package com.melritix.lanet.client.ui.bar;

import com.jidesoft.combobox.ListExComboBox;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.client.ui.netflow.system.NetflowSystemTopologyPanel;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.core.netflow.NFlowSetValue;
import com.melritix.lanet.commons.core.netflow.util.NFResources;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractAction;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFTopBottomNComboSystemAction extends AbstractAction implements ItemListener {
	private static final Logger LOGGER = LogManager.getLogger();

	private final ListExComboBox component;
	private final ClientServices clientServices;
	private final NFViewSettingsManager viewSettingsManager;
	private final NFSystemController controller;
	private final NetflowSystemTopologyPanel topologyPanel;

	public NFTopBottomNComboSystemAction(ClientServices clientServices, NFSystemController controller, NetflowSystemTopologyPanel topologyPanel, ListExComboBox combo) {
		ValidationUtils.checkNull(clientServices);
		ValidationUtils.checkNull(controller);
		ValidationUtils.checkNull(topologyPanel);
		ValidationUtils.checkNull(combo);

		this.clientServices = clientServices;
		this.viewSettingsManager = this.clientServices.getNFViewSettingsManager();
		this.controller = controller;
		this.topologyPanel = topologyPanel;
		this.component = combo;

		// Runs before the listener is added, so installing the model and its preselection do not
		// reach itemStateChanged.
		initComponentState();

		component.addItemListener(this);
	}

	public void initComponentState() {
		// A fresh model on each call, so repeated calls replace the combo's contents instead of
		// appending.
		ComboBoxModel comboBoxModel = new DefaultComboBoxModel();

		// Seven TOP_N entries from 200 down to 10 come first, then the same seven sizes for
		// BOTTOM_N, fourteen in all.
		NFlowSetValue nFlowSetValue = new NFlowSetValue(NFResources.NFlowSetType.TOP_N, 200);
		((DefaultComboBoxModel) comboBoxModel).addElement(nFlowSetValue);

		nFlowSetValue = new NFlowSetValue(NFResources.NFlowSetType.TOP_N, 100);
		((DefaultComboBoxModel) comboBoxModel).addElement(nFlowSetValue);

		nFlowSetValue = new NFlowSetValue(NFResources.NFlowSetType.TOP_N, 50);
		((DefaultComboBoxModel) comboBoxModel).addElement(nFlowSetValue);

		nFlowSetValue = new NFlowSetValue(NFResources.NFlowSetType.TOP_N, 40);
		((DefaultComboBoxModel) comboBoxModel).addElement(nFlowSetValue);

		nFlowSetValue = new NFlowSetValue(NFResources.NFlowSetType.TOP_N, 30);
		((DefaultComboBoxModel) comboBoxModel).addElement(nFlowSetValue);

		nFlowSetValue = new NFlowSetValue(NFResources.NFlowSetType.TOP_N, 20);
		((DefaultComboBoxModel) comboBoxModel).addElement(nFlowSetValue);

		nFlowSetValue = new NFlowSetValue(NFResources.NFlowSetType.TOP_N, 10);
		((DefaultComboBoxModel) comboBoxModel).addElement(nFlowSetValue);

		// Bottom-N entries repeat the top-N sizes in the same descending order.
		nFlowSetValue = new NFlowSetValue(NFResources.NFlowSetType.BOTTOM_N, 200);
		((DefaultComboBoxModel) comboBoxModel).addElement(nFlowSetValue);

		nFlowSetValue = new NFlowSetValue(NFResources.NFlowSetType.BOTTOM_N, 100);
		((DefaultComboBoxModel) comboBoxModel).addElement(nFlowSetValue);

		nFlowSetValue = new NFlowSetValue(NFResources.NFlowSetType.BOTTOM_N, 50);
		((DefaultComboBoxModel) comboBoxModel).addElement(nFlowSetValue);

		nFlowSetValue = new NFlowSetValue(NFResources.NFlowSetType.BOTTOM_N, 40);
		((DefaultComboBoxModel) comboBoxModel).addElement(nFlowSetValue);

		nFlowSetValue = new NFlowSetValue(NFResources.NFlowSetType.BOTTOM_N, 30);
		((DefaultComboBoxModel) comboBoxModel).addElement(nFlowSetValue);

		nFlowSetValue = new NFlowSetValue(NFResources.NFlowSetType.BOTTOM_N, 20);
		((DefaultComboBoxModel) comboBoxModel).addElement(nFlowSetValue);

		nFlowSetValue = new NFlowSetValue(NFResources.NFlowSetType.BOTTOM_N, 10);
		((DefaultComboBoxModel) comboBoxModel).addElement(nFlowSetValue);

		// DefaultComboBoxModel accepts any object as selection, so a stored value that is not
		// among the fourteen entries still becomes the selected item.
		comboBoxModel.setSelectedItem(viewSettingsManager.getViewSettings(NFViewId.getInstance(NFViewId.Type.SYSTEM)).getNFlowSetValue());

		// The model is attached only after it is filled and its selection set, so the combo
		// receives it complete.
		component.setModel(comboBoxModel);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The top-n combos do not use an action listener, but item
		// listeners instead.
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// Only SELECTED is handled, so each change writes the settings once rather than also for
		// the DESELECTED old value.
		if (e.getStateChange() == ItemEvent.SELECTED) {
			// The cast requires every item in the model to be an NFlowSetValue, as built in
			// initComponentState.
			NFlowSetValue selectedValue = (NFlowSetValue) component.getSelectedItem();

			// Always the SYSTEM view's settings, independent of any device.
			NFViewSettings systemViewSettings = viewSettingsManager.getViewSettings(NFViewId.getInstance(NFViewId.Type.SYSTEM));
			systemViewSettings.setNFlowSetValue(selectedValue);
			// The changed settings are handed back to the manager so the new flow set value is
			// recorded.
			viewSettingsManager.setViewSettings(NFViewId.getInstance(NFViewId.Type.SYSTEM), systemViewSettings);
		}
	}
}
