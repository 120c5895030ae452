/*
 * Modal dialog that shows the CLI text of several devices side by side. A table on the left lists
 * each device by name and type, and a read-only monospaced text area on the right shows the CLI of
 * the selected row. showDialog builds the dialog, and the constructor builds both panels and then
 * selects the first row so the text area starts filled. Selection events go from the table's
 * selection model to valueChanged, which asks the inner table model for that row's name and CLI.
 * The dialog and the model share one device-to-CLI map, and device details come from the client
 * services.
 */
package com.melritix.lanet.client.ui.netflow.configure;

import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.grid.CellRendererManager;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.CellStyleTable;
import com.jidesoft.grid.DefaultStyleTableModel;
import com.jidesoft.swing.JideSplitPane;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.system.Ipv4AddressCellRenderer;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigModelsCliViewerDialog extends JDialog implements ListSelectionListener {

	private static final Logger LOGGER = LogManager.getLogger();
	private Window parent;
	private JideSplitPane splitPane;
	private ButtonPanel buttonPanel;
	private JPanel contentPanel;
	private JTextArea textArea;

	/**
	 * Device serial to CLI text; the table model reads its row count from this same map.
	 */
	private Map<DeviceSerial, String> deviceToCliMap;
	private Map<String, DeviceSerial> nameToSerialMap;
	private ClientServices services;
	private JLabel cliTitleLabel;
	private JScrollPane textPane;
	private MccTableModel _tableModel;
	private CellStyleTable _table;

	/**
	 * Private: instances come only from showDialog, and every component is built here before the
	 * dialog is shown.
	 */
	private ConfigModelsCliViewerDialog(Window parent, Map<DeviceSerial, String> deviceToCliMap,
			ClientServices services) {
		ValidationUtils.checkNull(deviceToCliMap);
		this.parent = parent;
		this.deviceToCliMap = deviceToCliMap;
		this.services = services;

		initComponents();

	}

	/**
	 * Show the Multiple CLI Viewer Dialog
	 */
	public static void showDialog(Window parent, Map<DeviceSerial, String> deviceToCliMap, ClientServices services) {

		LOGGER.info("Showing Multiple CLIs");

		ConfigModelsCliViewerDialog dialog = new ConfigModelsCliViewerDialog(parent, deviceToCliMap, services);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// Modal plus setVisible(true) blocks the caller until the dialog closes, and
		// DISPOSE_ON_CLOSE frees it when the window's own close control is used.
		dialog.setModal(true);
		dialog.setVisible(true);
	}

	private void initComponents() {

		splitPane = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
		splitPane.setDividerSize(6);

		contentPanel = new JPanel();
		buttonPanel = new ButtonPanel();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		JButton closeButton = new JButton("Close");
		// The Close button hides and disposes, doing by hand what DISPOSE_ON_CLOSE does for the
		// title bar.
		closeButton.addActionListener(new AbstractAction("Close") {
			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				dispose();
			}
		});
		buttonPanel.add(closeButton, ButtonPanel.AFFIRMATIVE_BUTTON);

		nameToSerialMap = new HashMap<String, DeviceSerial>();

		for (DeviceSerial serial : deviceToCliMap.keySet()) {
			String name = services.getClientPreferences().getUseDeviceNamePreference()
					? services.getSdfConfigManager().getDeviceInfo(serial).getSystemName()
					: services.getSdfConfigManager().getDeviceInfo(serial).getHostName();
			nameToSerialMap.put(name, serial);
		}

		this.setTitle("Multiple CLI Viewer");
		this.setName("MultipleConfigCliViewerDialog");
		// setBounds fixes the 680 by 720 size, then setLocationRelativeTo centers the window on
		// parent, or on the screen when parent is null, replacing the 100,100 origin.
		this.setBounds(100, 100, 680, 720);
		this.setLocationRelativeTo(parent);
		this.setIconImage(SDFIconsFactory
				.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_16x16.png").getImage());

		// Add order decides the sides: the table panel goes left and the text panel right.
		splitPane.add(createTablePanel());
		splitPane.add(createTextPanel("No device selected..."));

		contentPanel.setBorder(null);
		contentPanel.setLayout(new BorderLayout());
		contentPanel.add(splitPane, BorderLayout.CENTER);

		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(contentPanel, BorderLayout.CENTER);
		this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		// This must come after createTextPanel, because selecting a row fires valueChanged at
		// once, which writes to cliTitleLabel and textArea. With an empty map there is no row, so
		// the placeholder text stays.
		if (_table.getRowCount() > 0) {
			_table.setRowSelectionInterval(0, 0);
		}
	}

	/**
	 * Each call replaces the textArea, textPane and cliTitleLabel fields, so valueChanged writes
	 * to whichever were built last. Wrapping is off so CLI lines keep their layout and scroll
	 * sideways.
	 */
	public JComponent createTextPanel(String content) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		textArea = new JTextArea(content);
		textArea.setEditable(false);
		textArea.setLineWrap(false);
		textArea.setWrapStyleWord(false);

		textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));

		textPane = new JScrollPane(textArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		// Placeholder title shown until a row is selected.
		cliTitleLabel = new JLabel("Device Name");

		JPanel titlePanel = new JPanel(new BorderLayout());
		titlePanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		titlePanel.add(cliTitleLabel, BorderLayout.CENTER);

		panel.add(titlePanel, BorderLayout.NORTH);
		panel.add(textPane, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Creates the _tableModel and _table fields that initComponents and valueChanged use later, so
	 * it must run before either of them.
	 */
	public JComponent createTablePanel() {

		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		_tableModel = new MccTableModel(deviceToCliMap);
		_table = new CellStyleTable(_tableModel);

		_table.getColumnModel().getColumn(MccColumn.DEVICENAME_COLUMN.ordinal()).setPreferredWidth(120);
		_table.getColumnModel().getColumn(MccColumn.DEVICETYPE_COLUMN.ordinal()).setPreferredWidth(92);
		// The panel's preferred width is the sum of the two column widths, 120 + 92 = 212 pixels.
		int tablePanelPreferredWidth = _table.getColumnModel().getColumn(MccColumn.DEVICENAME_COLUMN.ordinal())
				.getPreferredWidth()
				+ _table.getColumnModel().getColumn(MccColumn.DEVICETYPE_COLUMN.ordinal()).getPreferredWidth();

		ListSelectionModel rowSm = _table.getSelectionModel();
		rowSm.addListSelectionListener(this);

		JScrollPane scrollPane = new JScrollPane(_table);
		panel.add(scrollPane, BorderLayout.CENTER);
		// Height is whatever the content pane reports at build time, before the dialog is shown.
		panel.setPreferredSize(new Dimension(tablePanelPreferredWidth, getContentPane().getHeight()));
		return panel;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Skips the events fired while a selection is still being adjusted, so the text is
		// replaced once per final selection.
		if (e.getValueIsAdjusting())
			return;

		ListSelectionModel lsm = (ListSelectionModel) e.getSource();
		if (!lsm.isSelectionEmpty()) {
			// The row index is used directly as the model index in sorted serial order; with
			// several rows selected, the topmost one is shown.
			int selectedRow = lsm.getMinSelectionIndex();
			String cli = _tableModel.getCliAtRow(selectedRow);
			String name = _tableModel.getNameAtRow(selectedRow);

			cliTitleLabel.setText(name);
			textArea.setText(cli);
			// Puts the caret at the start so the view shows the top of the new CLI.
			textArea.setCaretPosition(0);
		}
	}

	/**
	 * Constant order is column order: each constant's ordinal is its column index, and its label
	 * is the header text.
	 */
	private enum MccColumn implements Labeled {
		DEVICENAME_COLUMN("Device"), DEVICETYPE_COLUMN("Type");

		private String displayLabel;

		private MccColumn(String displayLabel) {
			this.displayLabel = displayLabel;
		}

		@Override
		public String getDisplayName() {
			return this.displayLabel;
		}

		/**
		 * An index outside 0..1 throws ArrayIndexOutOfBoundsException.
		 */
		public static MccColumn getColumn(int index) {
			return values()[index];
		}
	}

	/**
	 * Read-only model with one row per device, ordered by serial. Names are resolved once in the
	 * constructor, while the device type is read from the config manager on every getValueAt call.
	 */
	private class MccTableModel extends DefaultStyleTableModel {

		Map<DeviceSerial, String> modelDeviceToCliMap;
		Map<DeviceSerial, String> deviceToNameMap;
		List<DeviceSerial> serials;
		private List<String> namesToSort;

		public MccTableModel(Map<DeviceSerial, String> modelDeviceToCliMap) {
			registerEditors();
			this.modelDeviceToCliMap = modelDeviceToCliMap;
			// Copies the map's keys and sorts them at the end of the constructor; row i is
			// serials.get(i).
			serials = new ArrayList<DeviceSerial>(modelDeviceToCliMap.keySet());
			namesToSort = new ArrayList<String>();
			deviceToNameMap = new HashMap<DeviceSerial, String>();
			for (DeviceSerial serial : serials) {
				DeviceInfo info = services.getSdfConfigManager().getDeviceInfo(serial);
				boolean useDeviceName = services.getClientPreferences().getUseDeviceNamePreference();
				// A true preference shows the system name and false the host name, the same rule
				// initComponents uses.
				String deviceName = !useDeviceName ? info.getHostName() : info.getSystemName();
				namesToSort.add(deviceName);
				deviceToNameMap.put(serial, deviceName);
			}
			Collections.sort(serials);
		}

		/**
		 * Initializes JIDE's default converters, editors and renderers, then registers an
		 * Ipv4Address renderer by class with CellRendererManager.
		 */
		private void registerEditors() {
			ObjectConverterManager.initDefaultConverter();
			CellEditorManager.initDefaultEditor();
			CellRendererManager.initDefaultRenderer();

			// register column specific renderers
			CellRendererManager.registerRenderer(Ipv4Address.class,
					new Ipv4AddressCellRenderer(services.getIpAddressProperties()));
		}

		@Override
		public int getColumnCount() {
			return MccColumn.values().length;
		}

		public String getCliAtRow(int rowIndex) {
			return modelDeviceToCliMap.get(serials.get(rowIndex));
		}

		public String getNameAtRow(int rowIndex) {
			return deviceToNameMap.get(serials.get(rowIndex));
		}

		@Override
		public String getColumnName(int column) {
			MccColumn aColumn = MccColumn.getColumn(column);
			return aColumn.getDisplayName();
		}

		@Override
		public int getRowCount() {
			// The row count reads the outer map while rows index the serials snapshot, so the map
			// must keep the same keys for the dialog's life.
			return deviceToCliMap.keySet().size();
		}

		@Override
		public boolean isCellEditable(int rowIndex, int colIndex) {
			return false;
		}

		@Override
		public Object getValueAt(int rowIndex, int colIndex) {
			MccColumn mc = MccColumn.getColumn(colIndex);

			switch (mc) {
			case DEVICENAME_COLUMN:
				return deviceToNameMap.get(serials.get(rowIndex));

			case DEVICETYPE_COLUMN:
				// Looked up again on each call, so the type follows the config manager's current
				// device info.
				DeviceSerial serial = serials.get(rowIndex);
				DeviceInfo info = services.getSdfConfigManager().getDeviceInfo(serial);
				String typeName = info.getFnfConfigType().getDisplayName();
				return typeName;

			default:
				break;
			}
			return "" + rowIndex + ", " + colIndex;

		}

		protected final Color BACKGROUND1 = new Color(253, 253, 242);
		protected final Color BACKGROUND2 = new Color(255, 255, 255);
		private CellStyle cellStyle = new CellStyle();

		/**
		 * Returns the same CellStyle object every time, overwritten on each call, so a caller must
		 * use it before asking for the next cell. Even rows get cream BACKGROUND1 and odd rows
		 * white: row 0 is cream, row 1 white, row 2 cream.
		 */
		public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
			cellStyle.setForeground(Color.BLACK);
			cellStyle.setBackground(rowIndex % 2 == 0 ? BACKGROUND1 : BACKGROUND2);
			return cellStyle;
		}

		/**
		 * Returning true makes the table ask getCellStyleAt for each cell.
		 */
		public boolean isCellStyleOn() {
			return true;
		}

	}

}
