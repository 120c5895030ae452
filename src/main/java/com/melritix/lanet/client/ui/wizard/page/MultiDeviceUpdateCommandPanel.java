/*
 * Shows a Swing panel with a three-column device table (name, status icon, description), plus
 * radio buttons and a Send button for choosing between pushing updates and configuring devices by
 * hand. The owner fills the table with setupDeviceTable, then reports progress through
 * setDeviceStatus and setDeviceMessage, which find the row by device serial and refresh the table.
 * Clicking a description cell opens a dialog with either the pending CLI commands or the error
 * messages for that device. For export, saveUpdateCommands and the optional populateResultMap
 * build per-device text into two maps, and saveData then writes them to a UTF-8 file in table
 * order.
 */
package com.melritix.lanet.client.ui.wizard.page;

import com.jidesoft.grid.JideTable;
import com.jidesoft.grid.TableUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigUtils;
import com.melritix.lanet.commons.core.discovery.model.ConfigProperties;
import com.melritix.lanet.commons.core.discovery.model.DeviceInfoModel;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Create a table that shows devices that are being configured.
 * Before a device is updated, the table contains a status and a message that allows you
 * to view the commands that will be sent to that device.
 * If there are no configuration changes needed, no update commands are sent, and the table will
 * simply state that no update is necessary.
 * <p/>
 * If any errors occurred during device configuration, they can also be viewed.
 **/

public class MultiDeviceUpdateCommandPanel extends JPanel implements ActionListener {
	/**
	 * Shared with saveUpdateCommands, which uses its buildCommandString so the saved file and the
	 * click dialog show the same command text.
	 */
	private TableMouseListener listener;
	private JLabel errorLabel = new JLabel("");
	/**
	 * Filled by saveUpdateCommands with one formatted block per device; saveData reads it and
	 * expects an entry for every row.
	 */
	private Map<DeviceModel, String> deviceCommandMap = new HashMap<DeviceModel, String>();
	/**
	 * Stays null until populateResultMap runs; saveData checks for null, so results are written
	 * only after that call.
	 */
	private Map<DeviceModel, String> deviceResultMap;
	/**
	 * Replaced in setupDeviceTable, so any method that reads it sees the latest device list.
	 */
	private DeviceTableModel deviceTableModel;
	private final Dialog parent;

	public MultiDeviceUpdateCommandPanel(Dialog parent) {
		initComponents();
		// The listener keeps the table instance, so it must be created after initComponents has
		// assigned deviceTable.
		listener = new TableMouseListener(deviceTable);
		this.parent = parent;
		// Gives the viewport the table's background, so the empty area below the last row matches
		// the rows.
		deviceScrollPane.getViewport().setBackground(deviceTable.getBackground());
		deviceTable.addMouseListener(listener);
		// This placeholder model is not attached to the table. Until setupDeviceTable runs, the
		// table keeps its empty DefaultTableModel, and the row-count check in mouseClicked returns
		// before any cast.
		deviceTableModel = new DeviceTableModel(new ArrayList<DeviceModel>());
		// The panel listens to both radio buttons itself, so actionPerformed can enable Send only
		// while the send option is chosen.
		sendConfigBtn.addActionListener(this);
		manualConfigBtn.addActionListener(this);
	}

	private void initComponents() {
		configBtnGroup = new ButtonGroup();
		deviceScrollPane = new JScrollPane();
		deviceTable = new JTable();
		deviceTable = new JideTable();
		sendConfigBtn = new JRadioButton();
		manualConfigBtn = new JRadioButton();
		sendBtn = new JButton();

		// Only a header placeholder; setupDeviceTable swaps in a DeviceTableModel with the same
		// three column names.
		deviceTable.setModel(new DefaultTableModel(
				new Object[][]{
				},
				new String[]{
						"Device", "Status", "Description"
				}
		));
		deviceScrollPane.setViewportView(deviceTable);

		// Both radios share one ButtonGroup, so selecting either one clears the other.
		configBtnGroup.add(sendConfigBtn);
		sendConfigBtn.setSelected(true);
		sendConfigBtn.setText("Send Updates to Devices");
		sendConfigBtn.setName("SendRadioButton"); // NOI18N

		configBtnGroup.add(manualConfigBtn);
		manualConfigBtn.setText("Manually Configure Devices");
		manualConfigBtn.setName("ManualRadioButton"); // NOI18N

		sendBtn.setText("Send");
		sendBtn.setName("sendButton"); // NOI18N

		//======== this ========
		setLayout(new MigLayout("insets 0"));
		// The table spans the full width; "split 2" then puts the send radio and the Send button
		// in one cell, and the error label follows on the same row.
		add(deviceScrollPane, "growx, pushx, wrap, span");
		add(sendConfigBtn, "sizegroup rdio, split 2");
		add(sendBtn, "gapbefore 10");
		add(errorLabel, "wrap");
		add(manualConfigBtn, "sizegroup rdio");
	}

	/**
	 * The argument is inverted: passing true disables all three controls, and false enables them.
	 * Focus is then requested for Send either way.
	 */
	void enableUpdateControls(boolean shouldDisable) {
		manualConfigBtn.setEnabled(!shouldDisable);
		sendConfigBtn.setEnabled(!shouldDisable);
		sendBtn.setEnabled(!shouldDisable);
		sendBtn.requestFocus();
	}

	/**
	 * The red colour is set on every call, so a later call with an empty string still leaves the
	 * label red for future text.
	 */
	void setErrorText(String text) {
		errorLabel.setText(text);
		errorLabel.setForeground(Color.RED);
	}

	/**
	 * Leaves manual configuration as the only choice: it is selected and enabled, and the send
	 * radio and button are disabled.
	 */
	void setManualConfigOnly() {
		manualConfigBtn.setEnabled(true);
		manualConfigBtn.setSelected(true);
		sendConfigBtn.setEnabled(false);
		sendBtn.setEnabled(false);
	}

	/**
	 * Selecting sendConfigBtn deselects the manual radio through the ButtonGroup. The manual
	 * option is disabled so the user cannot leave send mode.
	 */
	void setSendUpdateCommands() {
		manualConfigBtn.setEnabled(false);
		manualConfigBtn.setSelected(false);
		sendConfigBtn.setSelected(true);
		sendConfigBtn.setEnabled(true);
		sendBtn.setEnabled(true);
	}

	public boolean isManualConfig() {
		return manualConfigBtn.isSelected();
	}

	void setDeviceStatus(DeviceModel model) {
		deviceTableModel.setDeviceStatus(model);
	}

	void setDeviceMessage(DeviceModel model, String message) {
		deviceTableModel.setDeviceMessage(model, message);
	}

	/**
	 * Null listeners are ignored. Listeners added here fire alongside the panel's own
	 * actionPerformed on the same radio buttons.
	 */
	void addRadioButtonListener(ActionListener listener) {
		if (listener != null) {
			manualConfigBtn.addActionListener(listener);
			sendConfigBtn.addActionListener(listener);
		}
	}

	void addSendButtonListener(ActionListener listener) {
		if (listener != null) {
			sendBtn.addActionListener(listener);
		}
	}

	/**
	 * Initialize the panel for reuse
	 */
	void resetPanel() {
		// Clears the rows of the current model in place and fires a data-changed event; the table
		// and its column setup stay as they are.
		deviceTableModel.setDevices(new ArrayList<DeviceModel>());
	}

	void setupDeviceTable(List<DeviceModel> deviceList) {
		// A null or empty list leaves the table model unchanged and only adds a notice label to
		// the panel.
		if (deviceList == null || deviceList.size() == 0) {
			this.add(new JLabel("  There are no devices added to the application."), BorderLayout.NORTH);
		} else {
			// A new model is built on each call, which resets every row's DeviceStatus message
			// from the devices' current config properties.
			deviceTableModel = new DeviceTableModel(deviceList);
			deviceTable.setModel(deviceTableModel);
			TableColumn statusColumn = deviceTable.getColumnModel().getColumn(1);

			// Column 1 holds the DeviceModel itself, and this renderer turns its config state into
			// an icon.
			statusColumn.setCellRenderer(new StatusCellRenderer());
			// Auto-resizing runs first, and the width limits set next then apply on top of its
			// result.
			TableUtils.autoResizeAllColumns(deviceTable);
			deviceTable.getTableHeader().setReorderingAllowed(false);

			deviceTable.getColumnModel().getColumn(0).setPreferredWidth(200);
			deviceTable.getColumnModel().getColumn(0).setMinWidth(50);

			deviceTable.getColumnModel().getColumn(1).setPreferredWidth(45);
			deviceTable.getColumnModel().getColumn(1).setMinWidth(45);

			deviceTable.getColumnModel().getColumn(2).setPreferredWidth(160);
			deviceTable.getColumnModel().getColumn(2).setMinWidth(70);

			deviceTable.getTableHeader().setReorderingAllowed(false);
			deviceTable.setShowGrid(false);
			deviceTable.setRowSelectionAllowed(false);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Called for clicks on either radio button: Send is enabled exactly when the send option
		// is selected.
		sendBtn.setEnabled(sendConfigBtn.isSelected());
	}

	/**
	 * Writes, for each row in table order, the saved command block followed by the result text if
	 * one exists. Requires saveUpdateCommands to have run first. An IOException is only logged, so
	 * callers get no sign that the write failed.
	 */
	public void saveData(File file) {
		try (OutputStream out = new FileOutputStream(file);
			 Writer writer = new OutputStreamWriter(out, "utf-8")) {

			for (DeviceStatus status : deviceTableModel.devices) {
				DeviceModel model = status.getModel();
				writer.write(deviceCommandMap.get(model));
				if (deviceResultMap != null && deviceResultMap.get(model) != null) {
					// Only devices in UPDATE_COMPLETED get a result entry. Any other device has no
					// result written.
					writer.write(deviceResultMap.get(model) + "\n\n\n");
				}
			}
		}

		catch (IOException e) {
			LOGGER.error("", e);
		}
	}

	/**
	 * Formats each device's commands as a header line plus tab-indented lines. Example: commands
	 * "a\nb\n" give "\ta\n\tb" followed by the line separator. The loop stops before the last
	 * character, so the trailing newline is replaced by lf.
	 */
	public void saveUpdateCommands() {
		String lf = System.getProperty("line.separator");
		for (DeviceStatus status : deviceTableModel.devices) {
			StringBuilder builder = new StringBuilder();
			DeviceModel model = status.getModel();
			String commands = listener.buildCommandString(model);
			builder.append("Update commands for device: " + model.getDeviceInfoModel().getHostName() + " (" + model.getIpAddress().format() + ")" + lf);
			// An empty string comes from buildCommandString when there are no update commands or
			// when generating them failed.
			if (commands.length() < 1) {
				builder.append("\tNo update needed." + lf + lf);
			} else {
				builder.append("\t");
				for (int i = 0; i < commands.length() - 1; i++) {
					if (commands.substring(i, i + 1).equals("\n")) {
						builder.append(commands.charAt(i) + "\t");
					} else {
						builder.append(commands.charAt(i));
					}
				}
				builder.append(lf);
			}
			deviceCommandMap.put(model, builder.toString());
		}
	}

	/**
	 * Rebuilds the map on each call. Only devices in UPDATE_COMPLETED get an entry; every other
	 * state falls through the switch and has none.
	 */
	public void populateResultMap() {
		deviceResultMap = new HashMap<DeviceModel, String>();
		for (DeviceStatus status : deviceTableModel.devices) {
			DeviceModel model = status.getModel();
			ConfigProperties configProp = model.getConfigProperties();
			switch (configProp.getState()) {
				case UPDATE_COMPLETED:
					if (!configProp.getStatusFlag(ConfigProperties.ConfigStatusFlag.UPDATE_SUCCESSFUL)) {
						// With messages present this reads "Update results: \nUnable to update
						// device. " plus the messages; the loop below turns each "\n" into "\n\t".
						String message = configProp.getConfigMessages().isEmpty() ? "Update results: \nUnable to update device." :
								"Update results: \nUnable to update device. " + configProp.getConfigMessages();
						StringBuilder newMessage = new StringBuilder();
						// Same indentation as saveUpdateCommands: a tab after each newline.
						for (int i = 0; i < message.length(); i++) {
							if (message.substring(i, i + 1).equals("\n")) {
								newMessage.append(message.substring(i, i + 1) + "\t");
							} else {
								newMessage.append(message.substring(i, i + 1));
							}
						}
						deviceResultMap.put(model, newMessage.toString());
					} else {
						deviceResultMap.put(model, "Update results: \n\tUpdate successful.");
					}
					break;
			}
		}
	}

	/**
	 * Table model listing the devices and their update status
	 */
	public class DeviceTableModel extends AbstractTableModel {
		/**
		 * One DeviceStatus per device, in the order of the list given; the row index is the list
		 * index.
		 */
		private List<DeviceStatus> devices = new ArrayList<DeviceStatus>();

		public DeviceTableModel(List<DeviceModel> deviceModelList) {
			setDevices(deviceModelList);
		}

		/**
		 * Wraps each device in a new DeviceStatus, whose constructor picks the first description
		 * from the device's current flags.
		 */
		private void setDevices(List<DeviceModel> deviceModelList) {
			devices.clear();
			for (DeviceModel deviceModel : deviceModelList) {
				devices.add(new DeviceStatus(deviceModel));
			}
			fireTableDataChanged();
		}

		public int getRowCount() {
			return devices.size();
		}

		public int getColumnCount() {
			// Must stay in step with getColumnName, getValueAt and the column widths set in
			// setupDeviceTable.
			return 3;
		}

		/**
		 * Column 1 shows the live DeviceModel, so the model object passed in is not stored.
		 * Setting the value only triggers a repaint, and a device whose serial has no row is
		 * ignored.
		 */
		public void setDeviceStatus(DeviceModel model) {
			int row = getDeviceIndex(model);
			if (row >= 0) {
				setValueAt(model, row, 1);
			}
		}

		public void setDeviceMessage(DeviceModel model, String message) {
			int row = getDeviceIndex(model);
			if (row >= 0) {
				setValueAt(message, row, 2);
			}
		}

		public String getColumnName(int col) {
			switch (col) {
				case 0:
					return "Device";
				case 1:
					return "Status";
				case 2:
					return "Description";
				default:
					return null;
			}
		}


		/**
		 * Column 2 prefers the device's live completion state over the stored message. Once an
		 * update completes, text set by setDeviceMessage is no longer shown.
		 */
		public Object getValueAt(int row, int col) {

			DeviceStatus device = devices.get(row);
			DeviceModel deviceModel = device.getModel();

			switch (col) {
				case 0: {
					DeviceInfoModel deviceInfo = device.getModel().getDeviceInfoModel();
					return deviceInfo.getSystemName();
				}
				case 1:
					return deviceModel;
				case 2:
					ConfigProperties configProp = deviceModel.getConfigProperties();
					boolean updateComplete = configProp.isState(ConfigProperties.ConfigureState.UPDATE_COMPLETED);
					if (updateComplete) {
						boolean successful = configProp.getStatusFlag(ConfigProperties.ConfigStatusFlag.UPDATE_SUCCESSFUL);
						if (successful) {
							return "Update Successful";
						} else {
							return "Error: click for details...";
						}
					} else {
						return device.getLastMessage();
					}
				default:
					return null;
			}
		}

		/**
		 * Every change fires a full data-changed event rather than a single-cell update. Columns
		 * other than 1 and 2 are ignored.
		 */
		public void setValueAt(Object value, int row, int col) {
			if (col == 1) {
				fireTableDataChanged();
			}
			if (col == 2) {
				String message = (String) value;
				devices.get(row).setLastMessage(message);
				fireTableDataChanged();
			}
		}

		public boolean isCellEditable(int row, int col) {
			return false;
		}

		public void updateTableModel() {
			fireTableDataChanged();
		}

		/**
		 * Matches by DeviceSerial equality rather than object identity, so a different DeviceModel
		 * instance for the same device still finds its row. Returns -1 when no row matches.
		 */
		private int getDeviceIndex(DeviceModel deviceModel) {
			int index;
			DeviceSerial testSerial = deviceModel.getDeviceInfoModel().getSerial();
			for (DeviceStatus status : devices) {
				DeviceSerial serial = status.getModel().getDeviceInfoModel().getSerial();
				if (testSerial.equals(serial)) {
					// indexOf relies on DeviceStatus identity, which gives the position of the
					// matched entry.
					index = devices.indexOf(status);
					return index;
				}
			}

			return -1;
		}
	}

	class StatusCellRenderer extends DefaultTableCellRenderer {

		public StatusCellRenderer() {
			super();
		}

		public Component getTableCellRendererComponent(JTable table,
													   Object value,
													   boolean isSelected,
													   boolean hasFocus,
													   int row,
													   int column) {

			// Flags are checked in order, so a later match replaces the icon: TIMED_OUT wins over
			// UPDATE_ERRORS, which wins over UPDATE_SUCCESSFUL.
			if (value instanceof DeviceModel) {
				DeviceModel device = (DeviceModel) value;
				ConfigProperties configProps = device.getConfigProperties();
				ConfigProperties.ConfigureState state = configProps.getState();

				switch (state) {
					case UPDATE_COMPLETED:
						if (configProps.getStatusFlag(ConfigProperties.ConfigStatusFlag.UPDATE_SUCCESSFUL)) {
							setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_success.png"));
						}
						if (configProps.getStatusFlag(ConfigProperties.ConfigStatusFlag.UPDATE_ERRORS)) {
							setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_red.png"));
						}
						if (configProps.getStatusFlag(ConfigProperties.ConfigStatusFlag.TIMED_OUT)) {
							setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_indicator_error.png"));
						}
						break;
					case UPDATE_CANCELLED:
						setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_orange.png"));
						break;
					case UPDATE_NOT_STARTED:
						setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_blue.png"));
						break;
					case UPDATING:
						setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/hourglass.png"));
						break;

				}

			} else {
				// Any value that is not a DeviceModel gets the same blue icon as
				// UPDATE_NOT_STARTED.
				setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_blue.png"));
			}

			return this;
		}
	}

	class TableMouseListener implements MouseListener {

		JTable _myTable;

		TableMouseListener(JTable table) {
			_myTable = table;
		}

		public void mouseClicked(MouseEvent e) {
			TableColumnModel columnModel = _myTable.getColumnModel();
			int column = columnModel.getColumnIndexAtX(e.getX());
			// The row comes from dividing the click's y-coordinate by a single row height, which
			// is correct only while every row has the same height.
			int row = e.getY() / _myTable.getRowHeight();
			// Clicks outside the rows or columns, including any click while the table has no rows,
			// are ignored before the model is cast to DeviceTableModel.
			if (row >= _myTable.getRowCount() || row < 0 || column >= _myTable.getColumnCount() || column < 0) {
				return;
			}

			if (column == 2) {
				JTextArea textArea = null;
				// The cast works only after setupDeviceTable has installed a DeviceTableModel; the
				// row-count check above protects the empty placeholder model.
				DeviceStatus status = ((DeviceTableModel) _myTable.getModel()).devices.get(row);
				DeviceModel model = status.getModel();
				ConfigProperties configProp = model.getConfigProperties();
				switch (configProp.getState()) {
					case UPDATE_COMPLETED:
					// A completed or cancelled update that did not succeed shows the collected
					// config messages; a successful one opens no dialog.
					case UPDATE_CANCELLED:
						if (!configProp.getStatusFlag(ConfigProperties.ConfigStatusFlag.UPDATE_SUCCESSFUL)) {
							String message = configProp.getConfigMessages().isEmpty() ? "Unable to update device." :
									"Unable to update device " + configProp.getConfigMessages();
							JPanel messagePanel = new JPanel();
							messagePanel.setLayout(new BorderLayout());
							messagePanel.add(new JLabel("The following errors have been encountered:"), BorderLayout.NORTH);

							JTextArea area = new JTextArea(message);
							area.setEditable(false);
							area.setWrapStyleWord(true);
							area.setLineWrap(true);
							JScrollPane scrollPane = new JScrollPane(area);
							scrollPane.setPreferredSize(new Dimension(400, 300));
							messagePanel.add(scrollPane, BorderLayout.CENTER);
							// The title is chosen by the UPDATE_ERRORS flag alone, so a failed
							// completion without that flag is titled "Canceled".
							String title = configProp.getStatusFlag(ConfigProperties.ConfigStatusFlag.UPDATE_ERRORS) ? "Configuration Change Error"
									: "Configuration Change Canceled";
							JOptionPane.showMessageDialog(_myTable,
									messagePanel,
									title,
									JOptionPane.WARNING_MESSAGE);
						}
						break;

					case UPDATE_NOT_STARTED:
						// Commands are shown only when the HAS_UPDATES flag is set; otherwise the
						// click does nothing.
						if (configProp.getStatusFlag(ConfigProperties.ConfigStatusFlag.HAS_UPDATES)) {
							String commandString = buildCommandString(model);
							textArea = new JTextArea(commandString);
							textArea.setColumns(25);
							textArea.setRows(10);
							textArea.setEditable(false);
							JScrollPane scrollPane = new JScrollPane(textArea);
							scrollPane.setPreferredSize(new Dimension(500, 300));
							JOptionPane.showMessageDialog(_myTable,
									scrollPane,
									"Device Update Commands",
									JOptionPane.PLAIN_MESSAGE);
						}
						break;
				}
			}

		}

		public void mousePressed(MouseEvent e) {

		}

		public void mouseReleased(MouseEvent e) {

		}

		public void mouseEntered(MouseEvent e) {

		}

		public void mouseExited(MouseEvent e) {

		}

		/**
		 * Returns an empty string when the device has no update commands. If generation throws
		 * CliConfigureException, the error is logged and whatever the buffer already holds is
		 * returned.
		 */
		public String buildCommandString(DeviceModel deviceModel) {
			StringBuffer buffer = new StringBuffer();

			try {
				ConfigProperties configProp = deviceModel.getConfigProperties();
				if (configProp.getUpdateCommands() != null) {
					ConfigUtils.generateCliCommands(configProp.getUpdateCommands(), buffer);
				}
			} catch (CliConfigureException cce) {
				LOGGER.error("", cce);
			}
			return buffer.toString();
		}
	}


	/**
	 * Pairs a device with the description text shown in column 2 until the update completes.
	 */
	class DeviceStatus {

		private DeviceModel model;
		private String lastMessage;

		DeviceStatus(DeviceModel model) {
			this.model = model;
			ConfigProperties configProp = model.getConfigProperties();
			// Checked in order. Without commands, UPDATE_ERRORS gives "Configure Device Manually",
			// and no HAS_UPDATES gives "Processing...". Otherwise HAS_UPDATES chooses between
			// "Update Required" and "No Update Needed".
			if (configProp.getUpdateCommands() == null && configProp.getStatusFlag(ConfigProperties.ConfigStatusFlag.UPDATE_ERRORS)) {
				lastMessage = "Configure Device Manually";
			} else if (configProp.getUpdateCommands() == null && !configProp.getStatusFlag(ConfigProperties.ConfigStatusFlag.HAS_UPDATES)) {
				lastMessage = "Processing...";
			} else {
				lastMessage = configProp.getStatusFlag(ConfigProperties.ConfigStatusFlag.HAS_UPDATES) ?
						"Update Required: click to view" : "No Update Needed";
			}
		}

		public String getLastMessage() {
			return lastMessage;
		}

		public void setLastMessage(String lastMessage) {
			this.lastMessage = lastMessage;
		}

		public DeviceModel getModel() {
			return model;
		}
	}

	private ButtonGroup configBtnGroup;
	private JScrollPane deviceScrollPane;
	/**
	 * Declared as JTable but assigned a JideTable in initComponents; its model is replaced in
	 * setupDeviceTable.
	 */
	private JTable deviceTable;
	private JRadioButton manualConfigBtn;
	private JButton sendBtn;
	private JRadioButton sendConfigBtn;

	private static final Logger LOGGER = LogManager.getLogger();

}
