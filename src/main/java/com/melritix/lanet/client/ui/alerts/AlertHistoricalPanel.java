/*
 * Builds a Swing screen for querying stored alerts by time range, device, alert type and severity,
 * with a cap on the number of results, and shows the matches in a searchable table. The
 * constructor wires one table model to a quick-search field, the table and a result-count label,
 * then lays out the search bar, the table and the filter controls. Pressing Execute reads the
 * controls and runs the query through the synchronous alert store service under a progress window.
 * It then adds the returned alerts to the model under a second progress window. Cancelling before
 * a query id exists sets a flag; cancelling after that asks the async service to cancel the query
 * by that id. Other code can preset the dates, alert type and limit and then start a query,
 * because executeQuery simply clicks the Execute button.
 */
package com.melritix.lanet.client.ui.alerts;

import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.swing.JideSwingUtilities;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.UserDeviceUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dialogs.FilterDeviceDialog;
import com.melritix.lanet.client.ui.reporting.CustomTimePanel;
import com.melritix.lanet.client.ui.reporting.HistoricalDeviceInfo2ComboBoxRenderer;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.alert.Alert;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardNameMappings;
import com.melritix.lanet.commons.core.alerts.store.AlertQueryType;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerGroup;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.syslog.SyslogSeverity;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreService;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreServiceAsync;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlertHistoricalPanel extends JPanel implements ModelSubscriber {

	private static final Logger LOGGER = LogManager.getLogger();

	protected static final Object HistoricalDeviceInfo = null;

	protected static final String String = null;

	/**
	 * Used inside the query task to get a query id and to fetch alerts; the async service below is
	 * used only to cancel a running query.
	 */
	private final AlertStoreService alertStoreService;

	/**
	 * Shared by the quick filter, the table and the Execute action; it is cleared and given a new
	 * limit before each query.
	 */
	private final AlertHistoricalTableModel tableModel;

	private final AlertHistoricalTable table;

	private final JScrollPane scrollPane;

	// No final
	private JPanel topPanel;

	/**
	 * Owner for the progress windows and message dialogs shown during a query.
	 */
	private Window parentWindow;

	/**
	 * Its start and end are read as long values on each Execute; its enabled state follows the
	 * Filter by Time check box.
	 */
	private CustomTimePanel timeChooser;

	// No final
	private JComboBox<HistoricalDeviceInfo2> deviceComboBox;

	// No final
	private JButton openFilterDeviceDialogButton;

	// No final
	private JCheckBox enableTime;

	// No final
	private JCheckBox enableDevice;

	private HistoricalDeviceInfoService historicalDeviceInfoService;

	private AlertStoreServiceAsync alertStoreServiceAsync;

	// Holds both group headers (String) and triggers
	private JComboBox<Object> alertTypeChooser;

	// No final
	private JCheckBox enableType;

	// No final
	private QuickTableFilterField filter;

	// No final
	private JCheckBox enableSeverity;

	// No final
	private JLabel tableCount;

	// No final
	private JButton executeButton;

	/**
	 * Items are display strings with grouping commas; the selected one is parsed to an int when
	 * Execute is pressed.
	 */
	private JComboBox<String> numResults;

	private final ClientServices services;

	public AlertHistoricalPanel(final Window parent, final AlertStoreService alertStoreService,
			final AlertStoreServiceAsync alertStoreServiceAsync, final FileLocations fileLocations,
			final HistoricalDeviceInfoService historicalDeviceInfoService, final ClientServices clientServices) {

		// Every constructor argument must be non-null, and each is checked before any field is
		// assigned.
		ValidationUtils.checkNull(parent);
		ValidationUtils.checkNull(alertStoreService);
		ValidationUtils.checkNull(alertStoreServiceAsync);
		ValidationUtils.checkNull(fileLocations);
		ValidationUtils.checkNull(historicalDeviceInfoService);
		ValidationUtils.checkNull(clientServices);

		this.parentWindow = parent;
		this.alertStoreService = alertStoreService;
		this.alertStoreServiceAsync = alertStoreServiceAsync;
		this.historicalDeviceInfoService = historicalDeviceInfoService;
		this.services = clientServices;

		JideSwingUtilities.setOpaqueRecursively(this, false);
		this.setBackground(Color.white);

		final JLabel fullLabel =  new JLabel("Maximum Number of Results is being displayed.  Please narrow your search.");
		tableModel = new AlertHistoricalTableModel(fullLabel, services.getClientPreferences());

		// The quick search looks at model columns 0 to 5. The count label reads the filter's
		// display model, so it shows the number of rows left after searching, not the number
		// fetched.
		final int[] columnsToFilter = new int[] { 0, 1, 2, 3, 4, 5 };
		filter = new QuickTableFilterField(tableModel, columnsToFilter);
		filter.setHintText("Search Returned Results");
		filter.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(final PropertyChangeEvent evt) {

				int value = filter.getDisplayTableModel().getRowCount();
				final String results = NumberFormat.getInstance().format(value);
				// The text is formatted in the default locale; for example, 1 gives "1 result" and
				// 1234 gives "1,234 results" where commas group digits.
				tableCount.setText(results + " result" + (value == 1 ? "" : "s"));
			}
		});



		table = new AlertHistoricalTable(parent, tableModel, filter, fileLocations, clientServices);

		// Any change to the model, such as an added alert or a cleared table, refreshes the count
		// label.
		tableModel.addTableModelListener(new TableModelListener() {

			@Override
			public void tableChanged(final TableModelEvent e) {
				// Deferring the update puts the label change on the event dispatch thread,
				// whichever thread changed the model.
				EventQueue.invokeLater(new Runnable() {

					@Override
					public void run() {
						int value = filter.getDisplayTableModel().getRowCount();
						final String results = NumberFormat.getInstance().format(value);
						tableCount.setText(results + " result" + (value == 1 ? "" : "s"));
					}
				});

			}
		});

		table.setBackground(Color.white);

		// A single growing column with three rows: search bar, table (the only row that grows),
		// and filter controls.
		setLayout(new MigLayout("", "[grow]", "[][grow][]"));

		topPanel = createPanel();
		add(topPanel, "cell 0 0, growx");

		scrollPane = new JScrollPane(table);
		add(scrollPane, "cell 0 1, grow");

		final JPanel bottomPanel = createBottomPanel();
		add(bottomPanel, "cell 0 2, growx, align center");
	}

	/**
	 * Creates tableCount, which both count listeners write to. The search field spans two cells
	 * and the count sits to its right.
	 */
	private JPanel createPanel() {
		final JPanel topPanel = new JPanel();
		topPanel.setLayout(new MigLayout("", "[grow]"));

		this.tableCount = new JLabel("0 Results");
		topPanel.add(this.filter, "width 300, span 2, gaptop 10");
		topPanel.add(this.tableCount, "align right");

		return topPanel;
	}

	/**
	 * Builds four filter sections (time, device, alert type, severity), the result-limit chooser
	 * and the Execute button. In each section, both a check box and a clickable label turn the
	 * same controls on or off.
	 */
	private JPanel createBottomPanel() {
		final JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new MigLayout("", "[grow]"));

		final JPanel timePanel = new JPanel();
		this.enableTime = new JCheckBox("Filter by Time");
		this.enableTime.setSelected(true);
		// setAction copies the action's name onto the check box, and this action has none. That is
		// why the visible text comes from the separate label beside it.
		this.enableTime.setAction(new AbstractAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				final JCheckBox source = (JCheckBox) e.getSource();
				timeChooser.setEnabled(source.isSelected());
			}
		});

		final JPanel timeCheckPanel = new JPanel();
		timeCheckPanel.add(this.enableTime);
		JLabel label = new JLabel("Filter by Time");

		// setSelected does not fire an action event, so the click handler repeats what the check
		// box action would do and enables the chooser itself.
		label.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent event) {
				boolean isSelected = enableTime.isSelected();
				enableTime.setSelected(!isSelected);
				timeChooser.setEnabled(!isSelected);
			}
		});

		timeCheckPanel.add(label);

		// The chooser is built around timePanel, and timePanel is what gets placed under the check
		// box.
		this.timeChooser = new CustomTimePanel(timePanel);
		this.timeChooser.setVisible(true);

		final JPanel overallTimePanel = new JPanel();

		overallTimePanel.setBorder(BorderFactory.createEtchedBorder());
		overallTimePanel.setLayout(new MigLayout(""));
		overallTimePanel.add(timeCheckPanel, "cell 0 0");
		overallTimePanel.add(timePanel, "cell 0 1");

		bottomPanel.add(overallTimePanel, "growx");

		final JPanel devicePanel = new JPanel();
		devicePanel.setBorder(BorderFactory.createEtchedBorder());
		devicePanel.setLayout(new MigLayout(""));

		final Set<DeviceSerial> deviceSerials = new HashSet<>();

		// Fetches every historical device serial under a "Loading..." progress window before the
		// device controls are built.
		UiUtils.runWithProgressWindow(new Runnable() {

			@Override
			public void run() {
				deviceSerials.addAll(historicalDeviceInfoService.getAllHistoricalDeviceSerials());
			}
		}, parentWindow, "Loading...", false);

		this.deviceComboBox = new JComboBox<>();
		this.deviceComboBox.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
		this.deviceComboBox.setRenderer(
				new HistoricalDeviceInfo2ComboBoxRenderer(historicalDeviceInfoService, services.getClientPreferences()));

		// The combo box holds the devices this client may view; it stays disabled until Filter by
		// Device is checked.
		List<HistoricalDeviceInfo2> allDevices = UserDeviceUtils.getViewableHistoricalDevices(this.services);
		for (final HistoricalDeviceInfo2 info : allDevices) {
			this.deviceComboBox.addItem(info);
		}

		this.deviceComboBox.setEnabled(false);
		this.openFilterDeviceDialogButton = new JButton("...");
		this.openFilterDeviceDialogButton.setOpaque(false);
		this.openFilterDeviceDialogButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				final Window window = SwingUtilities.getWindowAncestor(AlertHistoricalPanel.this);
				// The device dialog is owned by the enclosing Frame, or by null when the panel
				// sits in a window that is not a Frame.
				final Frame frame = (window != null && window instanceof Frame) ? (Frame) window : null;
				FilterDeviceDialog.showDialog(frame, true, deviceComboBox, services);
			}
		});
		this.openFilterDeviceDialogButton.setEnabled(false);

		this.enableDevice = new JCheckBox("Filter by Device");
		this.enableDevice.setSelected(false);
		// Device filtering switches the combo box and the "..." button together, so both are
		// always either enabled or disabled.
		this.enableDevice.setAction(new AbstractAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				final JCheckBox source = (JCheckBox) e.getSource();
				AlertHistoricalPanel.this.deviceComboBox.setEnabled(source.isSelected());
				AlertHistoricalPanel.this.openFilterDeviceDialogButton.setEnabled(source.isSelected());

			}
		});


		final JPanel deviceCheckPanel = new JPanel();
		deviceCheckPanel.add(this.enableDevice);

		label = new JLabel("Filter by Device");

		label.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent event) {
				boolean isSelected = enableDevice.isSelected();
				enableDevice.setSelected(!isSelected);
				deviceComboBox.setEnabled(!isSelected);
				openFilterDeviceDialogButton.setEnabled(!isSelected);
			}
		});

		deviceCheckPanel.add(label);
		deviceCheckPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

		devicePanel.add(deviceCheckPanel, "cell 0 0");
		devicePanel.add(this.deviceComboBox, "cell 0 1");
		devicePanel.add(this.openFilterDeviceDialogButton, "cell 0 1");

		bottomPanel.add(devicePanel, "growy, growx, align center");

		// Maps a group display name to its triggers. The key is null when a trigger's group has no
		// entry in the name map, and those triggers are listed under "Other".
		final  Map<String, List<Triggers>> triggerGroupMap = new HashMap<String, List<Triggers>>();

		final Map<TriggerGroup, String> alertTypeNameMap = AlertsDashboardNameMappings.getAlertTypeNameMap();

		final JPanel alertPanel = new JPanel();
		alertPanel.setBorder(BorderFactory.createEtchedBorder());
		alertPanel.setLayout(new MigLayout(""));

		final List<String> alertTypes = new ArrayList<>();
		// Every trigger except INTERNAL_TEST becomes a choice.
		for (final Triggers trigger : Triggers.values()) {
			if (!Triggers.INTERNAL_TEST.equals(trigger)) {
				alertTypes.add(trigger.getName());
			}
		}

		// Group headers are plain strings in the same list as the triggers; the model is told
		// which entries are headers so they can be marked unselectable.
		this.alertTypeChooser = new JComboBox<>(new UnselectableElementsModel());
		this.alertTypeChooser.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
		this.alertTypeChooser.setRenderer(new TriggerTypeRenderer());

		// Names are sorted first, and then each name is matched to the first trigger that has it,
		// so triggers within a group come out in name order. Example: names "B", "A" in one group
		// give [A, B].
		Collections.sort(alertTypes);
		for (final String alertType : alertTypes) {
			for (final Triggers trigger : Triggers.values()) {
				if (trigger.getName().equals(alertType)) {
					List<Triggers> list = triggerGroupMap.get(alertTypeNameMap.get(trigger.getGroup()));
					if (list == null) {
						list = new ArrayList<>();
						triggerGroupMap.put(alertTypeNameMap.get(trigger.getGroup()), list);
					}
					list.add(trigger);
					break;
				}
			}
		}


		// Groups appear in HashMap key order, not sorted order. The null group is skipped here so
		// that it can be added last, under the "Other" header.
		for (final String alertTypeKey : triggerGroupMap.keySet()) {
			if (alertTypeKey != null) {
				this.alertTypeChooser.addItem(alertTypeKey);
				((UnselectableElementsModel)this.alertTypeChooser.getModel()).setUnselectable(alertTypeKey);

				for (final Triggers value : triggerGroupMap.get(alertTypeKey)) {
					this.alertTypeChooser.addItem(value);
				}
			}
		}

		this.alertTypeChooser.addItem("Other");
		((UnselectableElementsModel)this.alertTypeChooser.getModel()).setUnselectable("Other");

		for (final Triggers value : triggerGroupMap.get(null)) {
			this.alertTypeChooser.addItem(value);
		}

		this.alertTypeChooser.setEnabled(false);
		// Index 0 is always a group header, so index 1 is the first trigger under it.
		if (this.alertTypeChooser.getModel().getSize() > 1) {
			this.alertTypeChooser.setSelectedIndex(1);
		}

		this.enableType = new JCheckBox("Filter by Alert Type");
		this.enableType.setSelected(false);
		this.enableType.setAction(new AbstractAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				final JCheckBox source = (JCheckBox) e.getSource();
				AlertHistoricalPanel.this.alertTypeChooser.setEnabled(source.isSelected());
			}
		});


		final JPanel alertTypeChooserPanel = new JPanel();
		alertTypeChooserPanel.add(this.enableType);

		label = new JLabel("Filter by Alert Type");

		label.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent event) {
				boolean isSelected = enableType.isSelected();
				enableType.setSelected(!isSelected);
				alertTypeChooser.setEnabled(!isSelected);
			}
		});

		alertTypeChooserPanel.add(label);
		alertTypeChooserPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		alertPanel.add(alertTypeChooserPanel, "cell 0 0");

		alertPanel.add(alertTypeChooser, "cell 0 1");
		bottomPanel.add(alertPanel, "growy, growx, align center");


		final JComboBox<String> severityCombo = new JComboBox<>();
		// Display names are listed in enum order and turned back into a severity on Execute
		// through getEnumFromDisplayName.
		for (final SyslogSeverity sev : SyslogSeverity.values()) {
			severityCombo.addItem(sev.getDisplayName());
		}
		severityCombo.setEnabled(false);

		final JCheckBox severityRangeCheckBox = new JCheckBox();
		severityRangeCheckBox.setText("Include higher priorities");
		// The tooltip describes the list as running from highest to lowest priority; the check box
		// only adds SEVERITY_RANGE to the query types.
		severityRangeCheckBox.setToolTipText("If checked, all priorities of higher value will also be displayed. Priorities are listed in the drop down from highest to lowest priority");
		severityRangeCheckBox.setEnabled(false);

		this.enableSeverity = new JCheckBox("Filter by Severity");
		this.enableSeverity.setSelected(false);
		this.enableSeverity.setAction(new AbstractAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				final JCheckBox source = (JCheckBox) e.getSource();
				severityCombo.setEnabled(source.isSelected());
				severityRangeCheckBox.setEnabled(source.isSelected());
			}
		});

		final JPanel severityPanel = new JPanel();
		severityPanel.setBorder(BorderFactory.createEtchedBorder());
		severityPanel.setLayout(new MigLayout());

		final JPanel severityCheckPanel = new JPanel();
		severityCheckPanel.add(this.enableSeverity);

		label = new JLabel("Filter by Severity");


		label.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent event) {
				boolean isSelected = enableSeverity.isSelected();
				enableSeverity.setSelected(!isSelected);
				severityCombo.setEnabled(!isSelected);
				severityRangeCheckBox.setEnabled(!isSelected);
			}
		});

		severityCheckPanel.add(label);
		severityCheckPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

		severityPanel.add(severityCheckPanel, "cell 0 0");
		bottomPanel.add(severityPanel, "growy, growx, align center");

		severityPanel.add(severityRangeCheckBox, "cell 1 1, align center");
		severityPanel.add(severityCombo, "cell 0 1, align center");
		bottomPanel.add(severityPanel, "cell 0 4, growx, growy");


		final JPanel numResultPanel = new JPanel();
		numResultPanel.setBorder(BorderFactory.createEtchedBorder());
		numResultPanel.setLayout(new MigLayout());

		final JLabel jLabel = new JLabel("Maximum Number of Results");
		jLabel.setBorder(BorderFactory.createEmptyBorder(8, 10, 15, 10));
		numResultPanel.add(jLabel, "cell 0 0");
		this.numResults = new JComboBox<>();
		this.numResults.addItem("100");
		this.numResults.addItem("200");
		this.numResults.addItem("500");
		this.numResults.addItem("1,000");
		this.numResults.addItem("10,000");
		this.numResults.addItem("100,000");
		numResultPanel.add(this.numResults, "cell 0 1, align center");

		bottomPanel.add(numResultPanel, "cell 1 4, growx, growy");

		// Execute does the whole query on the calling thread: parse the limit, clear the table,
		// check the time range, query, then load the rows.
		this.executeButton = new JButton("Execute");
		this.executeButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				// Starts at 0 and keeps that value if parsing below fails.
				int selectedNumResults = 0;

				try {
					// Parsing uses the US locale to match the item text, so "10,000" becomes 10000
					// with the comma as the grouping separator. If parsing fails, the limit stays 0
					// and is still passed on.
					final String selected = (String) AlertHistoricalPanel.this.numResults.getSelectedItem();
					final Number parse = NumberFormat.getIntegerInstance(Locale.US).parse(selected);
					selectedNumResults = parse.intValue();
				} catch (final ParseException e2) {
					LOGGER.warn("Failed to set max record size");
				}

				// The table is cleared and given its new limit before the query, so the limit
				// applies to the rows about to be added.
				tableModel.clearAlerts();
				tableModel.setMaxRecordSize(selectedNumResults);

				final List<DeviceSerial> deviceSerials = new ArrayList<>();
				// The selected device's serial is sent whenever the list has entries, even when
				// device filtering is off. The server sees DEVICE among the query types only when
				// that box is checked.
				if (AlertHistoricalPanel.this.deviceComboBox.getItemCount() > 0) {
					deviceSerials.add(((HistoricalDeviceInfo2) AlertHistoricalPanel.this.deviceComboBox.getSelectedItem()).getDeviceSerial());
				}

				// If parsing fails while time filtering is checked, the query stops. The order
				// check also runs only when time filtering is checked.
				long startTime = -1, endTime = -1;
				try {
					startTime = timeChooser.getStartTimeAggregation();
					endTime = timeChooser.getEndTimeAggregation();
				} catch (final ParseException e1) {
					LOGGER.error("Unable to parse the time", e1);
					if (enableTime.isSelected()) {
						JOptionPane.showMessageDialog(parentWindow, "Unable to parse the time");
						return;
					}
				}
				// Example: a start of 1000 and an end of 500 shows the message and stops the
				// query; equal times are allowed.
				if (enableTime.isSelected() && startTime > endTime) {
					JOptionPane.showMessageDialog(parentWindow,
							"Start time must be before End time");
					return;
				}

				// The selected entry is cast to a trigger, and its id string is sent as the alert
				// type whether or not type filtering is on.
				final Triggers triggerType = (Triggers) AlertHistoricalPanel.this.alertTypeChooser.getSelectedItem();
				final String alertType = triggerType.getId().getIdString();

				// The severity is always resolved from the display name; it is only used as a
				// filter when the query types include SEVERITY.
				final SyslogSeverity selectedSeverity = SyslogSeverity.getEnumFromDisplayName((String) severityCombo.getSelectedItem());

				int numResultsNumber = selectedNumResults;

				// The task captures these values now, but it reads the enable check boxes later,
				// when call() runs.
				final Cancellable<List<Alert>> request = new EpicAlertQueryCancellable(deviceSerials,
						startTime, endTime, alertType, numResultsNumber, selectedSeverity,
						severityRangeCheckBox.isSelected());

				List<Alert> newAlerts;
				try {
					// The first progress window runs the query and returns its list; the second
					// one feeds that list into the table model.
					newAlerts = UiUtils.runWithProgressWindow(request, parentWindow, "Querying Results...");

					UiUtils.runWithProgressWindow(new Cancellable<Void>() {

						private volatile boolean cancel = false;

						// A cancel stops adding at the next alert; the data-changed event is
						// still posted for the alerts already added.
						@Override
						public Void call() throws Exception {
							for (final Alert alert : newAlerts) {
								if (cancel) {
									break;
								}
								tableModel.addAlert(alert);
							}

							EventQueue.invokeLater(new Runnable() {
								@Override
								public void run() {
									tableModel.fireTableDataChanged();
								}
							});
							return null;
						}

						@Override
						public void cancel() {
							this.cancel = true;
						}
					}, parentWindow, "Loading Results...");
				} catch (final Exception e1) {
					LOGGER.error("Unable to execute historical alert query", e1);
				}
			}
		});
		bottomPanel.add(this.executeButton, "cell 2 5, align right");

		return bottomPanel;
	}

	/**
	 * Passes cleanup on to the table when the panel is closed.
	 */
	public void close() { // NO_UCD
		this.table.cleanUp();
	}

	/**
	 * Model events are received but not acted on.
	 */
	@Override
	public void update(ModelEvent event) {

	}

	/**
	 * Takes milliseconds since the epoch and passes them to the time chooser as a Date.
	 */
	public void setStartDate(final long startDate) {
		this.timeChooser.setStartDate(new Date(startDate));
	}

	public void setEndDate(final long endDate) {
		this.timeChooser.setEndDate(new Date(endDate));
	}

	/**
	 * Compares the given text with each trigger's trimmed name, case-sensitively, and skips the
	 * group header strings.
	 */
	public boolean hasAlertType(final String alertType) {
		ValidationUtils.checkEmptyString(alertType);

		for (int index = 0; index < this.alertTypeChooser.getItemCount(); index++) {
			final Object itemAt = this.alertTypeChooser.getItemAt(index);
			if (itemAt instanceof Triggers) {
				final String trim = ((Triggers) itemAt).getName().trim();
				if (alertType.equals(trim)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Turns type filtering on with doClick so the check box action enables the chooser, then
	 * selects the first trigger whose trimmed name matches. If none matches, a second click turns
	 * filtering off again and the earlier selection stays.
	 */
	public void setAlertType(final String alertType) {
		ValidationUtils.checkEmptyString(alertType);

		if (!this.enableType.isSelected()) {
			this.enableType.doClick();
		}

		for (int index = 0; index < this.alertTypeChooser.getItemCount(); index++) {
			final Object itemAt = this.alertTypeChooser.getItemAt(index);
			if (itemAt instanceof Triggers) {
				final String trim = ((Triggers) itemAt).getName().trim();
				if (alertType.equals(trim)) {
					this.alertTypeChooser.setSelectedIndex(index);
					return;
				}
			}
		}

		if (enableType.isSelected()) {
			enableType.doClick();
		}
	}

	/**
	 * Selects the last entry of the limit list when the list is not empty, which with the items
	 * built here is "100,000".
	 */
	public void setNumResults(final long value) {
		final int count = this.numResults.getItemCount();
		if (count > 0) {
			this.numResults.setSelectedIndex(count - 1);
		}
	}

	/**
	 * doClick runs the Execute action straight away on the calling thread, including any message
	 * dialogs and progress windows.
	 */
	public void executeQuery() {
		this.executeButton.doClick();
	}

	/**
	 * Runs one alert query and supports cancelling in two stages: before the service has issued a
	 * query id, and after it.
	 */
	private class EpicAlertQueryCancellable implements Cancellable<List<Alert>> {

		/**
		 * An empty string means no query id has been obtained yet, and cancel() uses that to
		 * choose how to cancel.
		 */
		private String queryId = "";

		private List<DeviceSerial> deviceSerials;

		private long startTime;

		private long endTime;

		private String alertType;

		private int numResults;

		/**
		 * Set by cancel() before a query id exists; call() checks it once, right after fetching
		 * the id.
		 */
		private boolean canceled;

		private SyslogSeverity severity;

		private boolean severityRangeEnabled;

		public EpicAlertQueryCancellable(final List<DeviceSerial> deviceSerials, final long startTime, final long endTime,
										 final String alertType, final int numResults, final SyslogSeverity severity,
										 final boolean severityRangeEnabled) {
			this.deviceSerials = deviceSerials;
			this.startTime = startTime;
			this.endTime = endTime;
			this.alertType = alertType;
			this.numResults = numResults;
			this.severity = severity;
			this.severityRangeEnabled = severityRangeEnabled;
		}

		@Override
		public List<Alert> call() throws Exception {
			// Reset at the start of each run, so a cancel before call() begins has no effect.
			this.canceled = false;
			this.queryId = AlertHistoricalPanel.this.alertStoreService.getQueryId();
			List<Alert> newAlerts = new ArrayList<Alert>();

			if (this.canceled) { // The cancel call occurred while getting the queryId.
				return newAlerts;
			}

			// Built from the check boxes at call time, in the order DEVICE, SEVERITY, TIME, TYPE,
			// SEVERITY_RANGE. Example: with only time and type checked, the list is [TIME, TYPE].
			final List<AlertQueryType> queryTypes = new ArrayList<>();
			if (enableDevice.isSelected()) {
				queryTypes.add(AlertQueryType.DEVICE);
			}
			if (enableSeverity.isSelected()) {
				queryTypes.add(AlertQueryType.SEVERITY);
			}
			if (enableTime.isSelected()) {
				queryTypes.add(AlertQueryType.TIME);
			}
			if (enableType.isSelected()) {
				queryTypes.add(AlertQueryType.TYPE);
			}
			// Added whenever the range box was checked when Execute was pressed, whether or not
			// the severity filter box is checked.
			if (this.severityRangeEnabled) {
				queryTypes.add(AlertQueryType.SEVERITY_RANGE);
			}


			newAlerts = AlertHistoricalPanel.this.alertStoreService.retrieveAlerts(this.queryId,
					queryTypes,
					this.numResults,
					this.alertType,
					this.deviceSerials,
					this.startTime,
					this.endTime,
					this.severity);

			return newAlerts;
		}

		@Override
		public void cancel() {
			// Before an id exists, only the local flag is set. After that, the async service is
			// asked to cancel that query id, with a null callback.
			if (this.queryId.isEmpty()) { // The cancel call occurred before getting the queryId from the service.
				this.canceled = true;
			} else {
				AlertHistoricalPanel.this.alertStoreServiceAsync.cancelQuery(this.queryId, null);
			}
		}

	}

	/**
	 * Shows a device's system name for device entries, and the toString text for any other
	 * non-null value.
	 */
	private class HistoricalDeviceRenderer extends DefaultListCellRenderer {

		@Override
		public Component getListCellRendererComponent(final JList list, final Object value,
				final int index, final boolean isSelected, final boolean cellHasFocus) {

			final JLabel listCellRendererComponent = (JLabel) super.getListCellRendererComponent(list, value,
					index, isSelected, cellHasFocus);

			if (value instanceof HistoricalDeviceInfo2) {
				final HistoricalDeviceInfo2 deviceInfo = (HistoricalDeviceInfo2) value;
				listCellRendererComponent.setText(deviceInfo.getDeviceSystemName());
			} else if (value != null) {
				listCellRendererComponent.setText(value.toString());
			}

			return listCellRendererComponent;
		}
	}

	private class TriggerTypeRenderer extends DefaultListCellRenderer {

		public TriggerTypeRenderer() {
		}

		@Override
		public Component getListCellRendererComponent(final JList list, final Object value,
				final int index, final boolean isSelected, final boolean cellHasFocus) {

			JLabel listCellRendererComponent = (JLabel) super.getListCellRendererComponent(list, value,
					index, isSelected, cellHasFocus);

			// Triggers are indented below their group; group headers are rendered bold
			if (value instanceof Triggers) {
				final Triggers trigger = (Triggers) value;
				listCellRendererComponent.setText("    " + trigger.getName());
			} else if (value != null) {
				// A new label is used because DefaultListCellRenderer returns one shared component
				// for every row. Setting bold on it would carry over to the trigger rows, so
				// headers get their own label, which also skips the selection colours.
				listCellRendererComponent = new JLabel();
				listCellRendererComponent.setText(value.toString());
				listCellRendererComponent.setFocusable(false);
				listCellRendererComponent.setFont(new Font("default", Font.BOLD, 12));
			}

			return listCellRendererComponent;
		}
	}

}
