/*
 * Swing options panel that lets a user reset stored view, window, warning-dialog and directory
 * preferences, switch between device and host names, choose default directories and set a
 * copy-policy concurrency limit. Each control's listener records a pending change in the fields
 * and calls updateApplyButton, which enables or disables the container's Apply button, but only
 * when the caller has manage access. Preference values are not written until updateOptions runs
 * and applies the pending state in turn. Directory choices are staged in a map keyed by the enum
 * constant name. The reset-directory checkbox disables every Browse button and takes precedence
 * over staged choices.
 */
package com.melritix.lanet.client.ui.options;

import com.jidesoft.swing.JideBoxLayout;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.io.FileManagement;
import com.melritix.commons.io.FileUtils;
import com.melritix.lanet.client.core.netflow.flex.FlexFlowTableColumnPersister;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinitionManager;
import com.melritix.lanet.commons.core.preferences.DefaultDirectory;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.commons.util.DirectoryFilter;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PreferencesOptionsPanel extends JPanel {

	private static final Logger LOGGER = LogManager.getLogger();

	private final ClientServices services;
	private final ClientPreferences preferences;
	private final boolean haveAccessToManagePreferences;
	private final AbstractOptionsPage container;
	/**
	 * Staged directory choices keyed by DefaultDirectory name. It stays null until the first
	 * successful browse, holds only paths that differ from the stored preference, and is set back
	 * to null by updateOptions.
	 */
	private Map<String, File> defaultDirectorChangeMap;
	/**
	 * Toggled as a group by the reset-directory checkbox.
	 */
	private final List<JButton> browseButtons = new ArrayList<JButton>();
	/**
	 * Kept so updateOptions can show the default paths after a reset.
	 */
	private final Map<DefaultDirectory, JTextField> dirTextFields = new HashMap<>();
	private boolean resetView = false;
	private boolean resetWindow = false;
	private boolean resetWarning = false;
	private boolean resetDirectory = false;
	/**
	 * Pending value. It only matters while useDeviceNameHasChanged is true.
	 */
	private boolean useDeviceName = false;
	/**
	 * Stored value at load time, or after the last apply. Used as the baseline for detecting a
	 * change.
	 */
	private boolean useDeviceNameCurrent = false;
	private boolean useDeviceNameHasChanged = false;
	/**
	 * Null means the text field holds no valid positive value. In that case it neither enables
	 * Apply nor gets written.
	 */
	private Integer maxConcurrentCopyPolicyToDevices = null;

	public PreferencesOptionsPanel(ClientServices services, ClientPreferences preferences, boolean haveAccessToManagePreferences, AbstractOptionsPage container) {
		super();
		this.services = services;
		this.preferences = preferences;
		this.haveAccessToManagePreferences = haveAccessToManagePreferences;
		this.container = container;
		initComponents();
	}

	private void initComponents() {
		setLayout(new JideBoxLayout(this, JideBoxLayout.Y_AXIS));

		// Add order sets the vertical order. Only the directory panel is FLEXIBLE, so it takes any
		// extra height.
		add(createUseDeviceNamePreferenceCheckBox(), JideBoxLayout.FIX);
		add(createViewPreferencesCheckBox(), JideBoxLayout.FIX);
		add(createWindowPreferencesCheckBox(), JideBoxLayout.FIX);
		add(createWarningDialogPreferencesCheckBox(), JideBoxLayout.FIX);
		add(createDirectoryPreferencesCheckBox(), JideBoxLayout.FIX);
		add(createDirectoryPreferencesPanel(), JideBoxLayout.FLEXIBLE);
		add(createMaxConcurrentCopyPolicyToDevicesField(), JideBoxLayout.FIX);
	}

	private JComponent createViewPreferencesCheckBox() {
		JCheckBox checkBox = new JCheckBox("Reset all view preferences");
		checkBox.setSelected(false);
		checkBox.addItemListener(itemEvent -> {
			resetView = ((JCheckBox) itemEvent.getItem()).isSelected();
			updateApplyButton();
		});

		return checkBox;
	}

	private JComponent createWindowPreferencesCheckBox() {
		JCheckBox checkBox = new JCheckBox("Reset all window size and location");
		checkBox.setSelected(false);
		checkBox.addItemListener(itemEvent -> {
			resetWindow = ((JCheckBox) itemEvent.getSource()).isSelected();
			updateApplyButton();
		});

		return checkBox;
	}

	private JComponent createWarningDialogPreferencesCheckBox() {
		JCheckBox checkBox = new JCheckBox("Reset all warning dialogs");
		checkBox.setSelected(false);
		checkBox.addItemListener(itemEvent -> {
			resetWarning = ((JCheckBox) itemEvent.getSource()).isSelected();
			updateApplyButton();
		});

		return checkBox;
	}

	private JComponent createDirectoryPreferencesCheckBox() {
		JCheckBox checkBox = new JCheckBox("Reset all default directory locations");
		checkBox.setSelected(false);
		checkBox.addItemListener(itemEvent -> {
			resetDirectory = ((JCheckBox) itemEvent.getSource()).isSelected();
			// Browsing is blocked while reset is selected, because updateOptions discards staged
			// directory picks when resetting.
			for (JButton button : browseButtons) {
				button.setEnabled(!resetDirectory);
			}
			updateApplyButton();
		});

		return checkBox;
	}

	private JComponent createUseDeviceNamePreferenceCheckBox() {
		JCheckBox checkBox = new JCheckBox("Use device name instead of host name");
		useDeviceNameCurrent = preferences.getUseDeviceNamePreference();
		checkBox.setSelected(useDeviceNameCurrent);
		checkBox.addItemListener(itemEvent -> {
			// Checking the box back to the stored value clears the changed flag. For example, with
			// stored true, unchecking sets the flag and rechecking clears it, so Apply can turn
			// off again.
			if (useDeviceNameCurrent != ((JCheckBox) itemEvent.getSource()).isSelected()) {
				useDeviceName = ((JCheckBox) itemEvent.getSource()).isSelected();
				useDeviceNameHasChanged = true;
			} else {
				useDeviceNameHasChanged = false;
			}
			updateApplyButton();
		});

		return checkBox;
	}

	private JComponent createMaxConcurrentCopyPolicyToDevicesField() {
		Box horizontalBox = Box.createHorizontalBox();
		JLabel label = new JLabel("Max concurrent QoS copy policy to devices: ");
		horizontalBox.add(label);
		horizontalBox.add(Box.createHorizontalStrut(4));

		// Seeds both the pending value and the text field from the stored preference.
		maxConcurrentCopyPolicyToDevices = preferences.getGeneralIntPreference("maxConcurrentCopyQosPolicyToDevices");
		JTextField textField = new JTextField(String.valueOf(maxConcurrentCopyPolicyToDevices), 6);
		// Capping the maximum size at the preferred size stops the 6-column field from stretching
		// across the horizontal box.
		textField.setMaximumSize(textField.getPreferredSize());
		// All three document callbacks reparse the whole text, so the pending value tracks every
		// keystroke.
		textField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				updateSetting();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				updateSetting();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				updateSetting();
			}

			// Only positive integers are accepted; anything else clears the pending value
			private void updateSetting() {
				// Trimmed text is parsed. For example, " 8 " gives 8, while "0", "-3" or "abc" all
				// give null.
				String settingString = textField.getText().trim();
				try {
					int setting = Integer.parseInt(settingString);
					if (setting > 0) {
						maxConcurrentCopyPolicyToDevices = setting;
					} else {
						maxConcurrentCopyPolicyToDevices = null;
					}
				} catch (NumberFormatException e) {
					maxConcurrentCopyPolicyToDevices = null;
				}
				updateApplyButton();
			}
		});
		horizontalBox.add(textField);

		return horizontalBox;
	}

	private JComponent createDirectoryPreferencesPanel() {
		JPanel directoryPanel = new JPanel();
		directoryPanel.setBorder(BorderFactory.createTitledBorder("Directory Locations"));
		directoryPanel.setLayout(new JideBoxLayout(directoryPanel, JideBoxLayout.Y_AXIS));
		// These five directories must match the array in updateOptions, which uses
		// dirTextFields.get(dir) for each one.
		directoryPanel.add(createDirPanel(DefaultDirectory.DIR_NAME_POL), JideBoxLayout.FIX);
		directoryPanel.add(createDirPanel(DefaultDirectory.DIR_NAME_ACL), JideBoxLayout.FIX);
		directoryPanel.add(createDirPanel(DefaultDirectory.DIR_QOS_AUDIT_HTML_EXPORT), JideBoxLayout.FIX);
		directoryPanel.add(createDirPanel(DefaultDirectory.DIR_QOS_AUDIT_CSV_EXPORT), JideBoxLayout.FIX);
		directoryPanel.add(createDirPanel(DefaultDirectory.DIR_NAME_EXPORT), JideBoxLayout.FIX);

		return directoryPanel;
	}

	private JComponent createDirPanel(DefaultDirectory dir) {
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(4, 2, 4, 2));
		panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.X_AXIS));

		JLabel label = new JLabel(dir.getDisplayName());
		label.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		label.setPreferredSize(new Dimension(120, 18));
		label.setMinimumSize(new Dimension(120, 18));
		panel.add(label, JideBoxLayout.FIX);

		// The field is read-only, so its text changes only through Browse or a reset.
		String path = preferences.getDirectoryPreference(dir.name()).getAbsolutePath();
		JTextField textField = new JTextField(path);
		textField.setEditable(false);
		panel.add(textField, JideBoxLayout.FLEXIBLE);

		JButton button = new JButton("Browse...");
		button.setName(dir.name());
		button.addActionListener(actionEvent -> {
			// The chooser opens at whatever path the field currently shows.
			File file = browseForDirectory(textField.getText());
			if (file != null) {
				try {
					// Makes sure the chosen directory exists before it is accepted. An IOException
					// sends control to the catch block, which restores the stored path.
					FileUtils.ensureDir(file, true);
					textField.setText(file.getAbsolutePath());
					// Any earlier staged entry for this directory is removed first, so browsing
					// back to the stored path unstages it. For example, stored /a, pick /b
					// (staged), then pick /a: the entry is gone and the map is empty.
					if (defaultDirectorChangeMap == null) {
						defaultDirectorChangeMap = new HashMap<>();
					} else {
						defaultDirectorChangeMap.remove(dir.name());
					}

					String originalPathString = preferences.getDirectoryPreference(dir.name()).getAbsolutePath();
					if (!originalPathString.equals(file.getAbsolutePath())) {
						LOGGER.debug(file::getAbsolutePath);
						LOGGER.debug(() -> originalPathString);
						defaultDirectorChangeMap.put(dir.name(), file);
					}
					updateApplyButton();
				} catch (IOException e) {
					String originalPathString = preferences.getDirectoryPreference(dir.name()).getAbsolutePath();
					String message = String.format("Unable to create directory \"%s\". Reverting back to original directory \"%s\".", file.getAbsolutePath(), originalPathString);
					LOGGER.warn(message, e);
					// Inside the lambda, `this` is the panel, so the dialog is parented to the
					// panel's window.
					SdfUiUtils.showMessage(SdfUiUtils.getParentWindow(this), "Error Creating Directory", message, JOptionPane.ERROR_MESSAGE);
					textField.setText(originalPathString);
				}
			}
		});
		// Registration happens once per directory as the row is built.
		dirTextFields.put(dir, textField);
		browseButtons.add(button);
		panel.add(button, JideBoxLayout.FIX);

		return panel;
	}

	/**
	 * Returns the selected directory, or null if the dialog is cancelled or closed.
	 */
	private File browseForDirectory(String path) {
		JFileChooser chooser = new JFileChooser();
		File file = FileManagement.getAppDataDir();
		// An empty path leaves the chooser starting at the application data directory.
		if (path.length() > 0) {
			file = chooser.getFileSystemView().createFileObject(path);
		}
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setCurrentDirectory(file);
		chooser.setFileFilter(new DirectoryFilter());
		int response = chooser.showOpenDialog(this);
		if (response == JFileChooser.APPROVE_OPTION) {
			return chooser.getSelectedFile();
		}
		return null;
	}

	private void updateApplyButton() {
		// Without manage access the Apply button state is never touched by this panel.
		if (haveAccessToManagePreferences) {
			// Apply is enabled if any change is pending. The concurrency value counts only when it
			// differs from the stored preference, so retyping the stored number leaves Apply off.
			if (((maxConcurrentCopyPolicyToDevices != null) && (maxConcurrentCopyPolicyToDevices.intValue() != preferences.getGeneralIntPreference("maxConcurrentCopyQosPolicyToDevices"))) || resetView || resetWindow
					|| resetWarning || resetDirectory || useDeviceNameHasChanged || ((defaultDirectorChangeMap != null) && !defaultDirectorChangeMap.isEmpty())) {
				container.enableApplyButton();
			} else {
				container.disableApplyButton();
			}
		}
	}

	/**
	 * Applies pending changes to the preferences. The reset flags are not cleared here; they keep
	 * following their checkboxes.
	 */
	public void updateOptions() {
		// A directory reset wins over staged picks, and those picks are discarded by the
		// assignment after this block.
		if (resetDirectory) {
			DefaultDirectory[] dirs = new DefaultDirectory[] {
					DefaultDirectory.DIR_NAME_POL,
					DefaultDirectory.DIR_NAME_ACL,
					DefaultDirectory.DIR_QOS_AUDIT_HTML_EXPORT,
					DefaultDirectory.DIR_QOS_AUDIT_CSV_EXPORT,
					DefaultDirectory.DIR_NAME_EXPORT
			};

			for (DefaultDirectory dir : dirs) {
				// After clearing, getDirectoryPreference yields the default path, which is then
				// shown in the row's field.
				preferences.clearDirectoryPreferences(dir.name());
				String path = preferences.getDirectoryPreference(dir.name()).getAbsolutePath();
				dirTextFields.get(dir).setText(path);
			}
		} else if (defaultDirectorChangeMap != null) {
			for (String key : defaultDirectorChangeMap.keySet()) {
				preferences.putDirectoryPreference(key, defaultDirectorChangeMap.get(key));
			}
		}
		// Dropped in both branches so the applied or discarded picks no longer count toward
		// enabling Apply.
		defaultDirectorChangeMap = null;

		if (resetView) {
			preferences.clearLayoutPreferences();
			// A view reset also clears the saved flow-table column and sort settings.
			clearCustomTablePreferences();
		}

		if (resetWindow) {
			preferences.clearWindowPreferences();
		}

		if (resetWarning) {
			preferences.clearConfirmDialogPreferences();
		}

		if (useDeviceNameHasChanged) {
			preferences.putUseDeviceNamePreference(useDeviceName);
			// Rereading the stored value updates the baseline that the checkbox listener compares
			// against.
			useDeviceNameCurrent = preferences.getUseDeviceNamePreference();
			Runnable r = () -> services.getSdfConfigManager().setUseDeviceNames(useDeviceName);
			// The config manager update runs on a separate thread through ThreadManagement, not on
			// the calling thread.
			ThreadManagement.performInThread(r, "Setting use device names");
		}

		// A valid value is written even when it equals the stored one.
		if (maxConcurrentCopyPolicyToDevices != null) {
			preferences.putGeneralIntPreference("maxConcurrentCopyQosPolicyToDevices", maxConcurrentCopyPolicyToDevices);
		}

	}

	/**
	 * For each flow technology type name, plus the ALL type's display name, this clears three
	 * custom keys: column order, sort column and sort direction.
	 */
	private void clearCustomTablePreferences() {
		List<String> names =
				new ArrayList<>(FlowTechnologyTypeDefinitionManager.getAllTypeNames());
		names.add(FlowTechnologyType.ALL.getDisplayName());  // add 'All'

		for (String name: names) {
			String columnOrderPerfName = FlexFlowTableColumnPersister.getColumnOrderPrefName(name);
			String sortColumnPrefName = FlexFlowTableColumnPersister.getSortColumnPrefName(name);
			String sortDirPrefName = FlexFlowTableColumnPersister.getSortColumnDirectionPrefName(name);

			preferences.clearCustomPreferences(columnOrderPerfName);
			preferences.clearCustomPreferences(sortColumnPrefName);
			preferences.clearCustomPreferences(sortDirPrefName);
		}
	}

}
