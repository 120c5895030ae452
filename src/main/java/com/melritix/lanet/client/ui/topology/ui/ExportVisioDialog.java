/*
 * Modal dialog that asks for a VDX output file and whether to export the main topology, chosen
 * expanded group topologies, or both, then passes those choices to the topology of the active QoS
 * controller. showDialog checks its arguments and packs, centres and shows the dialog. The check
 * boxes, list, path field and actions are assigned only inside createContentPanel and
 * createButtonPanel, and updateButtons and export read them. Every change to the file or the check
 * boxes goes through updateButtons, which decides whether Export can be pressed.
 */
package com.melritix.lanet.client.ui.topology.ui;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.groups.controller.ClientGroupService;
import com.melritix.lanet.client.ui.menu.TechnologyTabSelectionManager;
import com.melritix.lanet.client.ui.menus.CommonTopologyMenuUtils;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.client.ui.topology.system.TechnologySystemTopologyController;
import com.melritix.lanet.client.ui.util.FileLocationPrompter;
import com.melritix.lanet.commons.core.topology.VisioExportOptions;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.ui.technology.TechnologyType;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExportVisioDialog extends StandardDialog {
	
	private static final Logger LOGGER = LogManager.getLogger();
	
	private final ClientServices services;
	private final TechnologyTabSelectionManager techTabSelectionManager;
	/**
	 * Looked up by controller type in export to reach the active QoS topology controller.
	 */
	private final ObjectWrapper<Controllers> controllers;
	
	/**
	 * Supplies the expanded group ids for the list and the names its renderer shows, and is passed
	 * on to the Visio export.
	 */
	private final ClientGroupService groupService;
	
	// Components
	private JCheckBox exportMainTopology;
	private JCheckBox exportGroupTopology;
	private JList<GroupIdentifier> groupList;
	/**
	 * Read-only, so its text changes only through the Browse button; empty text means no file has
	 * been chosen.
	 */
	private JTextField filePathField;
	/**
	 * Kept as a field so updateButtons can enable or disable Export after the button panel is
	 * built.
	 */
	private Action okAction;
	private Action cancelAction;
	
	/**
	 * Any null argument is rejected with IllegalArgumentException before the dialog is built;
	 * because the dialog is modal, setVisible blocks until Export or Cancel closes it.
	 */
	public static void showDialog(Window parent, ClientServices services,
			TechnologyTabSelectionManager techTabSelectionManager, ObjectWrapper<Controllers> controllers) {
		if (parent == null) {
			throw new IllegalArgumentException("parent is null");
		}
		if (services == null) {
			throw new IllegalArgumentException("services is null");
		}
		if (techTabSelectionManager == null) {
			throw new IllegalArgumentException("techTabSelectionManager is null");
		}
		if (controllers == null) {
			throw new IllegalArgumentException("controllers is null");
		}
		ExportVisioDialog dialog = new ExportVisioDialog(parent, services, techTabSelectionManager, controllers);
		dialog.pack();
		dialog.setResizable(true);
		UiUtils.centerWindow(dialog);
		dialog.setVisible(true);
	}
	
	/**
	 * Private, so every dialog is reached through showDialog and its null checks; the 450x300
	 * preferred size is the size the dialog is packed to.
	 */
	private ExportVisioDialog(Window parent, ClientServices services,
			TechnologyTabSelectionManager techTabSelectionManager, ObjectWrapper<Controllers> controllers) {
		super(parent, "Export Visio Diagram");
		this.services = services;
		this.techTabSelectionManager = techTabSelectionManager;
		this.controllers = controllers;
		
		groupService = services.getGroupService();
		
		setModal(true);
		setPreferredSize(new Dimension(450, 300));
	}
	
	@Override
	public JComponent createBannerPanel() {
		return null;
	}
	
	@Override
	public ButtonPanel createButtonPanel() {
		ButtonPanel buttonPanel = new ButtonPanel();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		
		JButton button;
		
		// Export runs export() and then hides and disposes the dialog even when the export fails,
		// since export shows its own error message.
		button = new JButton(okAction = new ActionBean()
				.setName("Export")
				.setActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						export();
						setVisible(false);
						dispose();
					}
				}));
		buttonPanel.add(button, ButtonPanel.AFFIRMATIVE_BUTTON);
		
		button = new JButton(cancelAction = new ActionBean()
				.setName("Cancel")
				.setActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						setVisible(false);
						dispose();
					}
				}));
		buttonPanel.add(button, ButtonPanel.CANCEL_BUTTON);
		
		// Export starts disabled because the path field is still empty; updateButtons enables it
		// once a file is chosen.
		okAction.setEnabled(false);
		setDefaultAction(okAction);
		setDefaultCancelAction(cancelAction);
		
		return buttonPanel;
	}
	
	@Override
	public JComponent createContentPanel() {
		JPanel panel = new JPanel();
		GroupLayout layout = new GroupLayout(panel);
		panel.setLayout(layout);
		
		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);
		
		JLabel pathLabel = new JLabel("Visio File");
		filePathField = new JTextField();
		filePathField.setEditable(false);
		JButton browseButton = new JButton("Browse...");
		browseButton.setName("Visio Filename");
		browseButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				File file = browseForFile();
				// When the prompt returns null, the old path and button state are kept.
				if (file != null) {
					filePathField.setText(file.getAbsolutePath());
					updateButtons();
				}
			}
		});
		
		exportMainTopology = new JCheckBox("Export Main Topology");
		// The main topology is checked by default, so choosing a file is enough to enable Export.
		exportMainTopology.setSelected(true);
		exportMainTopology.addActionListener(new ActionBean().setActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateButtons();
			}
		}));
		exportGroupTopology = new JCheckBox("Export Group Topologies");
		exportGroupTopology.setSelected(false);
		exportGroupTopology.addActionListener(new ActionBean().setActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The group list can be used only while group export is checked.
				groupList.setEnabled(exportGroupTopology.isSelected());
				updateButtons();
			}
		}));
		
		
		// The list is filled once, when the panel is built, from the groups expanded at that
		// moment.
		groupList = new JList<GroupIdentifier>(groupService.getExpandedGroupIds().toArray(new GroupIdentifier[0]));
		groupList.setEnabled(false);
		groupList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		groupList.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// The renderer shows the group name from the group service in place of the
				// identifier's own text, and an empty string for a null value.
				if (c instanceof JLabel) {
					((JLabel)c).setText(
							value != null
							? groupService.getGroupName((GroupIdentifier)value)
							: ""
							);
				}
				return c;
			}
		});
		
		JScrollPane scrollPane = new JScrollPane(groupList);
		
		JLabel groupLayoutLabel = new JLabel("Only groups which are expanded can be exported");
		JLabel groupSelectLabel = new JLabel("Select groups to export (Ctrl-Click to select multiple)");
		
		// Rows: path label, field and button; the two check boxes; then the group label, list and
		// note, indented 22 pixels under the group check box.
		layout.setHorizontalGroup(
				layout.createParallelGroup()
				.addGroup(
						layout.createSequentialGroup()
						.addComponent(pathLabel)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(filePathField, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(browseButton)
						)
				.addComponent(exportMainTopology)
				.addComponent(exportGroupTopology)
				.addGroup(
						layout.createSequentialGroup()
						.addGap(22)
						.addGroup(
								layout.createParallelGroup()
								.addComponent(groupSelectLabel)
								.addComponent(scrollPane)
								.addComponent(groupLayoutLabel)
								)
						)
				);
		
		layout.setVerticalGroup(
				layout.createSequentialGroup()
				.addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(pathLabel)
						.addComponent(filePathField, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(browseButton)
						)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(exportMainTopology)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(exportGroupTopology)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(groupSelectLabel)
				.addComponent(scrollPane)
				.addComponent(groupLayoutLabel)
				);
		
		return panel;
	}
	
	/**
	 * Asks for a VDX-type file and returns the chosen file, or null if the prompt yields none.
	 */
	private File browseForFile() {
		FileLocationPrompter flp = new FileLocationPrompter();
		FileLocationPrompter.FileType fileType;
		fileType = FileLocationPrompter.FileType.VDX;
		
		File file = flp.promptGetFileLocation(ExportVisioDialog.this, "Choose Output File...", fileType, null);
		return file;
	}
	
	private void export() {
		try {
			// The export runs under a progress window parented to this dialog.
			UiUtils.runWithProgressWindow(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					// The technology is fixed to QOS, so the export always uses the active QoS
					// topology controller, whatever tab is open.
					TechnologyType technology = TechnologyType.QOS;
					Controllers controllerType = CommonTopologyMenuUtils.getActiveTopologyController(technology);
					// Unchecked cast: the controller registered for that type is assumed to be a
					// TechnologySystemTopologyController.
					TechnologySystemTopologyController<? extends NetworkTopology> controller = (TechnologySystemTopologyController<? extends NetworkTopology>) controllers.get(controllerType);
					NetworkTopology topology = controller.getTopology();
					
					VisioExportOptions options =  new VisioExportOptions(
							filePathField.getText(),
							exportMainTopology.isSelected(),
							exportGroupTopology.isSelected() ? groupList.getSelectedValuesList() : null);
					topology.exportTopologyToVisio(groupService, options);
					
					return null;
				}
			}, this, "Exporting diagram...");
		} catch (Exception ex) {
			LOGGER.error("Error exporting topology", ex);
			// An IOException shows its own message; any other failure is logged and shows the
			// generic text.
			String message = "Error exporting topology";
			if (ex instanceof IOException) {
				message = ex.getMessage();
			}
			JOptionPane.showMessageDialog(ExportVisioDialog.this, message);
		}
	}
	
	/**
	 * Export is enabled only when a file is chosen and at least one check box is ticked; for
	 * example, with a path set but both boxes cleared, it stays disabled.
	 */
	private void updateButtons() {
		boolean enableOk = true;
		if (!exportMainTopology.isSelected() && !exportGroupTopology.isSelected()) {
			enableOk = false;
		}
		if (filePathField.getText().isEmpty()) {
			enableOk = false;
		}
		
		okAction.setEnabled(enableOk);
	}
}
