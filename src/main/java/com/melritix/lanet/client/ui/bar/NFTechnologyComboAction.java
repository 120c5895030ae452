/*
 * Binds a combo of flow technology type names, headed by "All Flow Types", to the set of selected
 * flow technology types in one view's settings. initComponentState derives the shown name from the
 * stored set: an empty set is replaced by NetFlow alone and saved, two or more types show as "All
 * Flow Types", and a single type shows its display name. The combo is then rebuilt with item
 * listeners detached so the rebuild does not write back. itemStateChanged maps a selected name
 * back to a set of definitions and saves it through applyToViewSettings.
 */
package com.melritix.lanet.client.ui.bar;

import com.jidesoft.combobox.ListExComboBox;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.DisplayFilterUiUtilities2;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinitionManager;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComboBox;

public class NFTechnologyComboAction extends NFAction<ListExComboBox> implements ItemListener {
	private final NFViewId viewId;
	private final ClientServices services;
	private final NFViewSettingsManager viewSettingsManager;

	public NFTechnologyComboAction(ListExComboBox component, NFViewId viewId, ClientServices services, DeviceSerial deviceSerial) {
		super(component, deviceSerial);
		this.viewId = viewId;
		this.services = services;
		this.viewSettingsManager = this.services.getNFViewSettingsManager();

		getComponent().addItemListener(this);
	}

	@Override
	public void initComponentState() {
		// NFAction's own initialisation runs before listeners are removed and the combo is
		// rebuilt.
		super.initComponentState();

		ItemListener[] itemListeners = getComponent().getItemListeners();
		for (ItemListener current : itemListeners) {
			getComponent().removeItemListener(current);
		}

		// Default shown name, kept only when the stored set is empty.
		String selectedTypeName = FlowTechnologyType.NETFLOW.getDisplayName();
		{
			NFViewSettings deviceViewSettings = viewSettingsManager.getViewSettings(viewId);
			Set<FlowTechnologyTypeDefinition> flowTechTypes = deviceViewSettings.getSelectedFlowTechnologyTypes();

			// An empty selection is replaced by NetFlow alone and saved, so the stored settings
			// match the shown name.
			if (flowTechTypes.isEmpty()) {
				Set<FlowTechnologyTypeDefinition> selectedTypes = new HashSet<>();
				selectedTypes.add(FlowTechnologyType.NETFLOW.getDefinition());

				applyToViewSettings(selectedTypes);
			} else if (flowTechTypes.size() > 1) {
				selectedTypeName = "All Flow Types";
			} else {
				selectedTypeName = flowTechTypes.iterator().next().getTechnologyType().getDisplayName();
			}
		}

		// Copied into a new list so inserting the "All Flow Types" entry at index 0 only alters
		// the copy.
		List<String> sortedTypes = new ArrayList<>(FlowTechnologyTypeDefinitionManager.getAllTypeNames());
		sortedTypes.add(0, "All Flow Types");

		// The name chosen above becomes the combo's selection while no item listener is attached.
		DisplayFilterUiUtilities2.initializeComboBox(this.getComponent(), "Select a Flow Technology Type", sortedTypes, selectedTypeName);

		// Reattaches exactly the listeners removed above, this one included.
		for (ItemListener current : itemListeners) {
			getComponent().addItemListener(current);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// DESELECTED is ignored so only the newly selected item triggers a write.
		if (e.getStateChange() == ItemEvent.DESELECTED) {
			return;
		}

		Set<FlowTechnologyTypeDefinition> flowTypes = new HashSet<>();
		// Every combo item must be a String, as built in initComponentState.
		String selectedTypeName = (String) e.getItem();

		if ("All Flow Types".equals(selectedTypeName)) {
			// UNKNOWN's definition is added alongside all definitions from the manager, so
			// choosing "All Flow Types" stores a set that includes it.
			flowTypes.addAll(FlowTechnologyTypeDefinitionManager.getFlowTechnologyTypeDefinitions());
			flowTypes.add(FlowTechnologyType.UNKNOWN.getDefinition());

		} else {
			FlowTechnologyType typeFromDisplayName = FlowTechnologyType.getTypeFromDisplayName(selectedTypeName);
			// A name matching no type, or a type without a definition, leaves the settings
			// unchanged.
			if (typeFromDisplayName == null) {
				return;
			}

			FlowTechnologyTypeDefinition flowType = typeFromDisplayName.getDefinition();
			if (flowType == null) {
				return;
			}

			flowTypes.add(flowType);
		}

		applyToViewSettings(flowTypes);
	}

	private void applyToViewSettings(Set<FlowTechnologyTypeDefinition> flowTypes) {
		// The manager is fetched again from services instead of using the field, which was taken
		// from the same call in the constructor.
		NFViewSettingsManager viewSettingsManager = services.getNFViewSettingsManager();

		NFViewSettings viewSettings = viewSettingsManager.getViewSettings(viewId);
		// The whole selected set is replaced, not merged with earlier choices.
		viewSettings.setSelectedFlowTechnologyTypes(flowTypes);

		// The changed settings are handed back to the manager so the selection is recorded for
		// this view.
		viewSettingsManager.setViewSettings(viewId, viewSettings);
	}
}
