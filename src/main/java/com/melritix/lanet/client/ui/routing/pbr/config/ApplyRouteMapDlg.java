/*
 * Lets the user pick one existing route map and apply it to several interfaces at once through a
 * modal dialog. showDialog validates the inputs, shows only an information message when the device
 * has no route maps, and otherwise builds and shows the dialog. StandardDialog builds the route
 * map combo box, the checkbox list of interfaces and the OK and Cancel buttons through the
 * create*Panel overrides. Each change of route map rebuilds the interface list so it holds only
 * interfaces where adding that map is a valid change, with "local" placed after the sorted names.
 * OK performs one add-route-map change per checked interface through the shared ConfigChanger.
 */
package com.melritix.lanet.client.ui.routing.pbr.config;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.swing.CheckBoxList;
import com.jidesoft.swing.CheckBoxListSelectionModel;
import com.jidesoft.swing.JideTitledBorder;
import com.jidesoft.swing.PartialEtchedBorder;
import com.jidesoft.swing.PartialSide;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.ui.JideUtils;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApplyRouteMapDlg extends StandardDialog {
	// ----------------------------------------------------------------------------
	// Static fields
	// ----------------------------------------------------------------------------

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * One factory instance builds both the operations used for validity checks when listing
	 * interfaces and the operations actually performed on OK.
	 */
	private static final ChangeOpFactory opFactory = ChangeOpFactory.getInstance();

	// ----------------------------------------------------------------------------
	// Fields
	// ----------------------------------------------------------------------------

	private Action okAction;

	/**
	 * Source of the config model for route map names and row labels, and the object that validates
	 * and performs each add-route-map change.
	 */
	private ConfigChanger changer;
	/**
	 * Candidate interfaces before filtering: either a copy of the caller's validated list or the
	 * model's full list; "local" is not stored here but is added each time the list model is
	 * built.
	 */
	private List<String> interfaceNames;
	/**
	 * Route map to preselect; null or a name that is not among the model's route maps leaves the
	 * placeholder selected.
	 */
	private String initialRouteMapName;

	private JComboBox routeMapCombo;
	/**
	 * Its checked rows, read through the checkbox selection model, are what OK applies and what
	 * enables OK.
	 */
	private CheckBoxList interfaceList;
    	// ----------------------------------------------------------------------------
	// Constructor
    	// ----------------------------------------------------------------------------

	public static void showDialog(Window parent, String title, ConfigChanger changer, String initialRouteMapName,
                                  List<String> interfaceNames)
	{
		if (changer == null) {
			throw new IllegalArgumentException("changer is null");
		}

		ConfigModel model = changer.getConfigModel();

		// A given list must be non-empty and a subset of the model's interfaces, and it is copied
		// so later changes by the caller do not reach the dialog; null means every interface in
		// the model.
		if (interfaceNames != null) {
			if (interfaceNames.isEmpty()) {
				throw new IllegalArgumentException("interfaceNames is empty");
			}
			if (!model.getInterfaceNames().containsAll(interfaceNames)) {
				throw new IllegalArgumentException("interfaceNames contains interfaces not in the model");
			}
			interfaceNames = new ArrayList<String>(interfaceNames);
		} else {
			interfaceNames = model.getInterfaceNames();
		}

		// With no route maps there is nothing to choose, so only a message is shown and no dialog
		// is built.
		if (model.getRouteMapNames().isEmpty()) {
			String message;
			message = "There are no existing route maps on this device.";
			JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
		} else {
			ApplyRouteMapDlg dialog = makeDialog(parent, title, changer, initialRouteMapName, interfaceNames);
			dialog.setSize(350, 400);
			dialog.setResizable(false);
			UiUtils.centerWindow(dialog);
			// The dialog is modal, so this call returns only after it is hidden or disposed.
			dialog.setVisible(true);
		}
	}

	private static ApplyRouteMapDlg makeDialog(Window parent, String title, ConfigChanger changer,
                                               String initialRouteMapName, List<String> interfaceNames)
	{
		// Picks the constructor that matches the owner type; a parent that is neither a Frame nor
		// a Dialog, or a null parent, is passed on as a null Dialog owner.
		if (parent instanceof Frame) {
			return new ApplyRouteMapDlg((Frame) parent, title, changer, initialRouteMapName, interfaceNames);
		}
		else {
			Dialog d = (parent instanceof Dialog)? (Dialog) parent: null;
			return new ApplyRouteMapDlg(d, title, changer, initialRouteMapName, interfaceNames);
		}
	}

	private ApplyRouteMapDlg(Frame parent, String title, ConfigChanger changer, String initialRouteMapName,
                             List<String> interfaceNames)
	{
		// True makes the dialog modal.
		super(parent, true);

		init(title, changer, initialRouteMapName, interfaceNames);
	}

	private ApplyRouteMapDlg(Dialog parent, String title, ConfigChanger changer, String initialRouteMapName,
                             List<String> interfaceNames)
	{
		super(parent, true);

		init(title, changer, initialRouteMapName, interfaceNames);
	}

	private void init(String title, ConfigChanger changer, String initialRouteMapName, List<String> interfaceNames) {
		if (changer == null) {
			throw new IllegalArgumentException("changer is null");
		}
		this.changer = changer;
		this.initialRouteMapName = initialRouteMapName;
		this.interfaceNames = interfaceNames;
		setTitle(title);

		// Closing from the title bar disposes the dialog without applying anything.
		addWindowListener(
			new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					dispose();
				}
			}
		);
	}

	// ----------------------------------------------------------------------------
	// StandardDialog methods
	// ----------------------------------------------------------------------------

	public JComponent createBannerPanel() {
		// No banner area is shown.
		return null;
	}

	public JComponent createContentPanel() {
		// A copy is sorted, with the collator from Utils, so the model's own list is not
		// reordered.
		List<String> routeMapNames = new ArrayList<String>(changer.getConfigModel().getRouteMapNames());
		Collections.sort(routeMapNames, Utils.getPrimaryCollator());

		routeMapCombo = new JComboBox(routeMapNames.toArray());
		routeMapCombo.setPreferredSize(new Dimension(200, 25));
		// Index 0 is a placeholder, so the real route maps sit at index 1 and up, each one higher
		// than its position in routeMapNames.
		routeMapCombo.insertItemAt("Select a route map", 0);
		// An absent or null initial name gives indexOf -1, so index 0 selects the placeholder;
		// with sorted names [A, B, C] and initial B, indexOf is 1 and combo index 2 holds B.
		int index = routeMapNames.indexOf(initialRouteMapName) + 1;
		routeMapCombo.setSelectedIndex(index);

		// Added after the initial selection, so setSelectedIndex above fires no event while
		// interfaceList is still unset; each later change rebuilds the candidate list and rechecks
		// OK.
		routeMapCombo.addItemListener(
			new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent ie) {
					updateTree();
					updateOkAction();
				}
			}
		);


		JPanel routeMapPanel = new JPanel();
		routeMapPanel.setBorder(BorderFactory.createCompoundBorder(new JideTitledBorder(new PartialEtchedBorder(PartialEtchedBorder.LOWERED, PartialSide.NORTH), "Select a route map:", JideTitledBorder.LEADING, JideTitledBorder.ABOVE_TOP), BorderFactory.createEmptyBorder(6, 5, 0, 5)));
		routeMapPanel.add(routeMapCombo, BorderLayout.CENTER);

		JPanel interPanel = new JPanel(new BorderLayout(2, 2));
		interPanel.setBorder(BorderFactory.createCompoundBorder(new JideTitledBorder(new PartialEtchedBorder(PartialEtchedBorder.LOWERED, PartialSide.NORTH), "Select the interfaces you would like to apply this route map to:", JideTitledBorder.LEADING, JideTitledBorder.ABOVE_TOP), BorderFactory.createEmptyBorder(6, 5, 0, 5)));

		interfaceList = new CheckBoxList();
		// The initial rows are filtered against the route map selected above.
		ListModel listModel = createListModel(getSelectedRouteMapName());
		interfaceList.setModel(listModel);
		CheckBoxListSelectionModel selectionModel = interfaceList.getCheckBoxListSelectionModel();
		// Checking or unchecking a row re-evaluates whether OK may be enabled.
		selectionModel.addListSelectionListener(
			new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					updateOkAction();
				}
			}
		);

		interfaceList.setCellRenderer(
			new DefaultListCellRenderer() {
				@Override
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                              boolean cellHasFocus)
				{
					JLabel label =
						(JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

					String interfaceName = (String) value;
					ConfigModel model = changer.getConfigModel();
					String labelText;
					// The "local" entry appended by createListModel is shown capitalised.
					if (interfaceName.equalsIgnoreCase("local")) {
						labelText = "Local";
					}
					else {
						labelText = interfaceName;
					}
					// Appends the route map already applied, so eth0 bound to MAP1 shows as "eth0:
					// MAP1".
					if (model.hasRouteMapApplied(interfaceName)) {
						labelText += ": " + model.getRouteMapNameForInterface(interfaceName);
					}

					label.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/interface_normal.png"));
					label.setText(labelText);

					return label;
				}
			}
		);

		interPanel.add(new JScrollPane(interfaceList), BorderLayout.CENTER);

		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());
		contentPanel.add(routeMapPanel, BorderLayout.NORTH);
		contentPanel.add(interPanel, BorderLayout.CENTER);

		return contentPanel;
	}

	public ButtonPanel createButtonPanel() {
		ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		Action cancelAction;

        panel.add(new JButton(okAction = new ActionBean()
			.setName("OK").setActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Only checked rows count, and each gets its own performChange call in
						// list order.
						List<Object> appliedIfNames = JideUtils
							.getCheckedListSelectedValues(interfaceList);
						String routeMapName = getSelectedRouteMapName();
						for (Object appliedIfName : appliedIfNames) {
							try {
								changer.performChange(opFactory.makeAddRouteMapInstanceOp(
									(String) appliedIfName, routeMapName));
							} catch (InvalidChangeException ice) {
								// The first failure stops the loop and closes the dialog, so later
								// checked interfaces are not attempted, while earlier ones have
								// already been changed through the changer.
								LOGGER.error("failed to add route map instance", ice);
								JOptionPane.showMessageDialog(ApplyRouteMapDlg.this,
									"Failed to apply route map to " + appliedIfName + ": " + ice.getMessage(),
									getTitle(), JOptionPane.ERROR_MESSAGE);
								setVisible(false);
								dispose();
								return;
							}
						}
						setVisible(false);
						dispose();
					}
				}
			)
		), ButtonPanel.AFFIRMATIVE_BUTTON);
		// Stays disabled until updateOkAction sees a real route map and at least one checked
		// interface.
		okAction.setEnabled(false);

		panel.add(new JButton(cancelAction = new ActionBean()
			.setName("Cancel").setActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						setVisible(false);
						dispose();
					}
				}
			)
		), ButtonPanel.CANCEL_BUTTON);

		// Registers these actions as the dialog's default and cancel actions.
		setDefaultAction(okAction);
		setDefaultCancelAction(cancelAction);

		return panel;
	}

	// ----------------------------------------------------------------------------
	// Private methods
	// ----------------------------------------------------------------------------

	private void updateOkAction() {
		// Index 0 is the placeholder, so ">= 1" requires a real route map, and at least one row
		// must also be checked.
		okAction.setEnabled((!interfaceList.getCheckBoxListSelectionModel().isSelectionEmpty()) && (routeMapCombo.getSelectedIndex() >= 1));
	}

	private ListModel createListModel(String routeMapName) {
		// Returns an empty model when routeMapName is null, which happens only when the combo has
		// no selection.
		DefaultListModel listModel = new DefaultListModel();
		if (routeMapName != null) {
			// Sorting a copy keeps the interfaceNames field in caller or model order.
			List<String> interfaceNames = new ArrayList<String>(this.interfaceNames);
			Collections.sort(interfaceNames, Utils.getPrimaryCollator());
			// Appended after sorting so "local" always follows the other candidates; for example
			// [eth1, eth0] becomes [eth0, eth1, local] before filtering.
			interfaceNames.add("local");
			for (String interfaceName : interfaceNames) {
				// Only interfaces where the changer accepts adding this route map are listed, so
				// OK performs changes only for interfaces that passed this check when the list was
				// built.
				if (changer.isValidChange(
						opFactory.makeAddRouteMapInstanceOp(interfaceName, routeMapName)))
				{
					listModel.addElement(interfaceName);
				}
			}
		}

		return listModel;
	}

	private void updateTree() {
		String routeMapName = getSelectedRouteMapName();

		ListModel listModel = createListModel(routeMapName);
		CheckBoxListSelectionModel selectionModel = interfaceList.getCheckBoxListSelectionModel();
		// Checked values are read before the model is replaced, because the selection model tracks
		// checks by row index.
		Object[] selectedInterfaces = interfaceList.getCheckBoxListSelectedValues();
		// Cleared before the models are swapped so that old row indices are not carried onto
		// different interfaces in the new list.
		selectionModel.clearSelection();
		interfaceList.setModel(listModel);
		// Passes the previously checked values back by object, not by index, since rows may have
		// moved or disappeared in the new model.
		interfaceList.setSelectedObjects(selectedInterfaces);
	}

	private String getSelectedRouteMapName() {
		int index = routeMapCombo.getSelectedIndex();
		// -1 means no selection and gives null; every other index, including the placeholder at 0,
		// returns that item's text.
		return (index >= 0)? (String) routeMapCombo.getItemAt(index): null;
	}
}
