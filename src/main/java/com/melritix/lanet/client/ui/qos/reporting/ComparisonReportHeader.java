/*
 * Builds and drives the Swing header for a QoS comparison report, which compares either two
 * devices over one time range or one device at two points in time. The constructor lays out the
 * panel for the comparison type stored in the report parameters, then copies those parameters into
 * the controls with loadFields. After that, almost every control listener calls saveFields, which
 * writes the controls back into the report's ComparisonReportParams. Switching the radio buttons
 * saves the controls, rebuilds the panel for the other mode through fillHeaderPanel, reloads the
 * controls and saves again. The disableAutoSave flag stops saving while controls are built or
 * filled by code, and close puts back the starting parameters of a non-canned report and drops
 * every component reference.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.StyledLabel;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.UserDeviceUtils;
import com.melritix.lanet.client.core.netflow.command.NFCommandId;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dialogs.FilterDeviceDialog;
import com.melritix.lanet.client.ui.ipsla.reporting.DeviceInfoComboRenderer;
import com.melritix.lanet.client.ui.ipsla.reporting.ReportPanel;
import com.melritix.lanet.client.ui.reporting.BackgroundPanel;
import com.melritix.lanet.client.ui.reporting.CustomSingleTimePopup;
import com.melritix.lanet.client.ui.reporting.CustomTimePopup;
import com.melritix.lanet.client.ui.reporting.HistoricalDeviceInfo2ComboBoxRenderer;
import com.melritix.lanet.client.ui.reporting.PopupMenuListenerAdapter;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.qos.QosClassQueryType;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportParams;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportType;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.reporting.ui.ClientReportUtils;
import com.melritix.lanet.server.core.tech.qos.util.QosBinUtils;

import freemarker.template.Configuration;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the same headerPanel object for its whole life; a mode change swaps the panel's contents,
 * not the panel, so callers can hold the result of getHeaderPanel across rebuilds.
 */
public class ComparisonReportHeader implements QosReportHeaderInterface, Serializable {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * getSelectedAnalysisType returns this for every report type except NBAR, and saveFields
     * stores it as the chart type.
     */
    protected static final String TIME_SERIES = "Time Series";

    protected static final String AGGREGATION = "Aggregation";

	/**
	 * Time part of the custom range labels on a 12-hour clock; for example 14:05:09 renders as
	 * "02:05:09" followed by the locale's PM marker.
	 */
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("hh:mm:ss a");

	/**
	 * Date part of the custom range labels: two-digit month, two-digit day and two-digit year.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yy");

	Configuration freeMarkerConfig;

	private final ClientServices services;

	/**
	 * Serial of the primary device as stored in the params at construction; saveFields later
	 * changes the params' serial but never this field, so getDeviceSerial keeps reporting the
	 * starting device.
	 */
	private final DeviceSerial deviceSerial;
	
	private final String reportLabel;
		
	/**
	 * Params object read by loadFields and the label setters. The time popups and setTime also
	 * change it in place by resetting its Date objects. saveFields writes into whatever params the
	 * report holds when it is called, which is this same object as long as the report's params
	 * have not been replaced.
	 */
	private final ComparisonReportParams comparisonReportParams;
	
    private final QosReportHeaderConfig qosReportHeaderConfig;
	
	private final QosReport qosReport;

	private NFCommandId commandId;
	
	private JPanel headerPanel;

	private JLabel entryCountLabel;
	
	private JComboBox deviceCombo;
	
	private JComboBox interfaceCombo;

	private JComboBox directionCombo;

	/**
	 * Interface names of the current primary device, copied before the saved interface is added
	 * back, so the list can lack the interface restored from the params; getInterfaces hands out
	 * this list itself.
	 */
	private List<String> interfaceComboValues = new ArrayList<>();

    private JButton openFilterDeviceDialogButton;

	private JButton openFilterComparisonDeviceDialogButton;
    
	private JComboBox deviceComparisonCombo;
	
	private JComboBox interfaceComparisonCombo;

	private JComboBox directionComparisonCombo;

	private List<String> interfaceComparisonComboValues = new ArrayList<>();

    /**
     * Created once and re-added on every rebuild, so any text it holds carries over a mode switch
     * unless a highlight method clears it.
     */
    private JLabel customTimeLabel = new JLabel("");
    
	private JLabel customComparisonTimeLabel = new JLabel("");

	/**
	 * Kept apart from the button because fillHeaderPanel creates a new execute button on each
	 * rebuild and attaches this action to it; it stays null until setExecutionAction is called.
	 */
	protected Action executeButtonAction;

	private JButton executeButton;
	
	private JPanel radioPanel;

	private ButtonGroup comparisonButtonGroup;

	private JRadioButton timeComparisonButton;

	private JRadioButton deviceComparisonButton;
	
	/**
	 * Range buttons of device mode, one per QoS report range including CUSTOM; rebuilt by
	 * createDeviceTimeButtons and greyed out by the highlight methods.
	 */
	private List<JButton> timeComponents = new ArrayList<>();
	
	/**
	 * Range buttons of time mode, which leave out CUSTOM because the two "Set Time" buttons pick
	 * the points in time instead.
	 */
	private List<JButton> timeComparisonComponents = new ArrayList<>();

	/**
	 * Device-mode picker for a CUSTOM range, which chooses a start and an end separately.
	 */
	private CustomTimePopup devicePopup;
	
	/**
	 * Time-mode picker for the end point of the first window; the window then starts one range
	 * duration earlier.
	 */
	private CustomSingleTimePopup popup;

	/**
	 * Time-mode picker for the end point of the second window, which also spans one range
	 * duration.
	 */
	private CustomSingleTimePopup comparisonPopup;
	
	private TotalDataSortBy selectedDataType;
	
	/**
	 * While true, saveFields returns at once. Programmatic selections fire action listeners, so
	 * the constructor's build and loadFields set this to keep half-filled controls from
	 * overwriting the params.
	 */
	private boolean disableAutoSave;

	/**
	 * Direction held back while the direction combo is forced and disabled; the interface listener
	 * puts it back and clears it.
	 */
	private volatile String lastSelectedDirection = null;

	private volatile String lastSelectedComparisonDirection = null;
	
	/**
	 * Set to true for the whole constructor and to false once construction ends.
	 */
	private final AtomicBoolean isLoading = new AtomicBoolean(true);

	/**
	 * Display text of the range button highlighted last. setTime turns it back into a ReportRange
	 * to get the window length, so a highlight must happen before any window is recomputed.
	 */
	private String selectedButtonText;

	/**
	 * Mode now laid out. fillHeaderPanel sets it first because createTimePopup reads it to choose
	 * the popup kind, and the radio listener compares against it to skip rebuilding the mode that
	 * is already shown.
	 */
	private ComparisonReportType lastType;
	
	private JComboBox policyComparisonCombo;

	private JComboBox policyCombo;

	/**
	 * One renderer shared by both direction combos.
	 */
	private InterfaceDirectionComboRenderer renderer = new InterfaceDirectionComboRenderer();

	/**
	 * Copy taken at construction from the report's params; resetReport puts it back on the report
	 * when a non-canned report is closed.
	 */
	private ComparisonReportParams originalReportParameters;
	   
	/**
	 * services, qosReport and reportLabel must be non-null, and the report's params must be a
	 * ComparisonReportParams, or the cast below throws ClassCastException.
	 */
	public ComparisonReportHeader(ClientServices services, QosReport qosReport, ReportTypeDto reportTypeDto, String reportLabel, QosReportHeaderConfig qosReportHeaderConfig) {
		ValidationUtils.checkNull(services);
		ValidationUtils.checkNull(qosReport);
		ValidationUtils.checkNull(reportLabel);

		isLoading.set(true);
		this.services = services;
		this.qosReport = qosReport;
		this.reportLabel = reportLabel;
		this.qosReportHeaderConfig = qosReportHeaderConfig;
		comparisonReportParams = (ComparisonReportParams)qosReport.getQosReportParams();
		originalReportParameters = new ComparisonReportParams(comparisonReportParams);
		this.deviceSerial = comparisonReportParams.getDeviceSerial();
		
		// Building the panel selects devices and interfaces by code, and those selections fire
		// listeners that would otherwise call saveFields.
		this.disableAutoSave = true;

		buildHeaderPanel();

		this.disableAutoSave = false;

		// loadFields turns autosave off and back on by itself, so the flag is cleared before it
		// runs.
		loadFields();

		// A canned report is saved right away, so its params take on the values the controls
		// settled on, such as the first interface when the stored one is not offered.
		if (getReport().isCannedReport()) {
			saveFields(qosReport);
		}
		
        isLoading.set(false);
	}

    /**
     * Creates the background panel and the two mode radio buttons, selects the button that matches
     * the stored comparison type, lays out that mode through fillHeaderPanel and adds the radio
     * panel to row 1 afterwards, because fillHeaderPanel clears the panel.
     */
    private void buildHeaderPanel() {
		setupLayout(ReportPanel.class);
	
		// The current controls are saved first so the params hold the newly chosen comparison type
		// before the rebuild.
		ActionListener buttonListener = new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent e) {
                saveFields(qosReport);
                // The button group already reflects the click, so this is the newly chosen mode;
                // it is null only when the selected model's action command matches neither type.
                ComparisonReportType type = getSelectedComparisonType();
    			if (type == null) {
    				comparisonButtonGroup.setSelected(deviceComparisonButton.getModel(), true);
    				fillHeaderPanel(ComparisonReportType.DEVICE_COMPARISON);
    			}
    			else {
    				switch (type) {
    				case DEVICE_COMPARISON:
    					comparisonButtonGroup.setSelected(deviceComparisonButton.getModel(), true);
    					break;
    				case TIME_COMPARISON:
    					comparisonButtonGroup.setSelected(timeComparisonButton.getModel(), true);
    					break;
					default:
    					comparisonButtonGroup.setSelected(deviceComparisonButton.getModel(), true);
    					fillHeaderPanel(ComparisonReportType.DEVICE_COMPARISON);
    					return;
    				}
    				
    				// Clicking the mode that is already shown ends here after the save, leaving
    				// the current controls as they are.
    				if (lastType != null && type.equals(lastType)) {
    					return;
    				}
    				fillHeaderPanel(type);			
                }
    			// fillHeaderPanel's removeAll dropped the radio panel, so it is put back in row 1.
    			headerPanel.add(radioPanel, "cell 0 1");
    			// loadFields pushes the params into the new controls with autosave off; the save
    			// that follows records the values those controls picked wherever the params had
    			// none.
    			loadFields();
                saveFields(qosReport);
            }
		};

		deviceComparisonButton = new JRadioButton(ComparisonReportType.DEVICE_COMPARISON.getDisplayString());
		deviceComparisonButton.addActionListener(buttonListener);
		// getSelectedComparisonType matches the selected model by this action command, the enum's
		// toString.
		deviceComparisonButton.setActionCommand(ComparisonReportType.DEVICE_COMPARISON.toString());
		deviceComparisonButton.setOpaque(false);
		deviceComparisonButton.setForeground(Color.WHITE);

		timeComparisonButton = new JRadioButton(ComparisonReportType.TIME_COMPARISON.getDisplayString());
		timeComparisonButton.addActionListener(buttonListener);
		timeComparisonButton.setActionCommand(ComparisonReportType.TIME_COMPARISON.toString());
		timeComparisonButton.setOpaque(false);
		timeComparisonButton.setForeground(Color.WHITE);

		comparisonButtonGroup = new ButtonGroup();
		comparisonButtonGroup.add(deviceComparisonButton);
		comparisonButtonGroup.add(timeComparisonButton);

		// Zero rows and two columns place the two radio buttons side by side.
		radioPanel = new JPanel(new GridLayout(0, 2));
		radioPanel.add(deviceComparisonButton);
		radioPanel.add(timeComparisonButton);
		radioPanel.setOpaque(false);
		
		// A report with no stored comparison type opens in device comparison mode.
		if (comparisonReportParams.getComparisonType() == null) {
			comparisonButtonGroup.setSelected(deviceComparisonButton.getModel(), true);
			fillHeaderPanel(ComparisonReportType.DEVICE_COMPARISON);
		}
		else {
			switch (comparisonReportParams.getComparisonType()) {
			case DEVICE_COMPARISON:
				comparisonButtonGroup.setSelected(deviceComparisonButton.getModel(), true);
				break;
			case TIME_COMPARISON:
				comparisonButtonGroup.setSelected(timeComparisonButton.getModel(), true);
				break;
			default:
				comparisonButtonGroup.setSelected(deviceComparisonButton.getModel(), true);
				fillHeaderPanel(ComparisonReportType.DEVICE_COMPARISON);
				return;
			}
			
			fillHeaderPanel(comparisonReportParams.getComparisonType());
		}

		headerPanel.add(radioPanel, "cell 0 1");
	}

	/**
	 * Rebuilds all header controls for one mode. Row 0 holds the title, row 2 the range buttons,
	 * rows 3 and 4 the custom time controls, row 5 the primary device row and row 6 the comparison
	 * device row. MigLayout lines up components added to the same cell in the order they are
	 * added. All combo fields point to new components afterwards.
	 */
	private void fillHeaderPanel(ComparisonReportType comparisonType) {
		lastType = comparisonType;
		// removeAll drops every component, including the title, the radio panel and the range
		// buttons, so everything needed is created again below.
		headerPanel.removeAll();
		switch (comparisonType) {
		case DEVICE_COMPARISON:
			// The device combos are added to rows 5 and 6 first so each leads its row; the range
			// buttons come after lastType is set, because the CUSTOM button's popup depends on it.
			createDeviceComboBox();
			createDeviceComparisonComboBox();
			addReportLabel(reportLabel);
			createDeviceTimeButtons(qosReport);
			headerPanel.add(customTimeLabel, "cell 0 3");
			customTimeLabel.setForeground(Color.WHITE);
			customTimeLabel.setFont(ReportViewConstants.TIME_LABEL_FONT);

			// Shared listener that saves the report on any policy or direction change.
			ActionListener actionListener = new ActionListener() {
				@Override
	            public void actionPerformed(ActionEvent e) {
					saveFields(qosReport);
	            }
			};

			// Row 5 ends up with the primary device, its "..." button, interface, direction,
			// optional policy, execute button and entry count; row 6 repeats the device,
			// interface, direction and policy controls for the comparison device.
			interfaceCombo = new JComboBox();
			interfaceCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
			interfaceCombo.setPreferredSize(new Dimension(200, 20));
			interfaceCombo.setMinimumSize(new Dimension(10, 20));
			headerPanel.add(interfaceCombo, "cell 0 5");
			
			interfaceComparisonCombo = new JComboBox();
			interfaceComparisonCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
			interfaceComparisonCombo.setMinimumSize(new Dimension(10, 20));
			interfaceComparisonCombo.setPreferredSize(new Dimension(200, 20));
			headerPanel.add(interfaceComparisonCombo, "cell 0 6");
			
			directionCombo = new JComboBox();
			directionCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
			directionCombo.setMinimumSize(new Dimension(10, 20));
			headerPanel.add(directionCombo, "cell 0 5");

			directionComparisonCombo = new JComboBox();
			directionComparisonCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
			directionComparisonCombo.setMinimumSize(new Dimension(10, 20));
			headerPanel.add(directionComparisonCombo, "cell 0 6");

			// Only CLASS_COMPARISON reports get pre-policy and post-policy combos, filled with
			// display names that saveFields maps back through getQosClassQueryType.
			switch (getReport().getReportType()) {
			case CLASS_COMPARISON:
				policyCombo = new JComboBox();
				policyCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
				policyCombo.setMinimumSize(new Dimension(10, 20));
				headerPanel.add(policyCombo, "cell 0 5");

				policyComparisonCombo = new JComboBox();
				policyComparisonCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
				policyComparisonCombo.setMinimumSize(new Dimension(10, 20));
				headerPanel.add(policyComparisonCombo, "cell 0 6");

				policyCombo.addItem(QosClassQueryType.PRE_POLICY.getDisplayName());
				policyCombo.addItem(QosClassQueryType.POST_POLICY.getDisplayName());
				policyComparisonCombo.addItem(QosClassQueryType.PRE_POLICY.getDisplayName());
				policyComparisonCombo.addItem(QosClassQueryType.POST_POLICY.getDisplayName());
				policyCombo.addActionListener(actionListener);
				policyComparisonCombo.addActionListener(actionListener);
				break;
			default:
				break;
			}

			// A new execute button is made on each rebuild and gets the stored action, which is
			// still null if setExecutionAction has not been called yet.
			executeButton = new JButton();
			executeButton.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);

			if (UiUtils.isWindowsXpLnFActive()) {
				executeButton.setOpaque(false);
			}

            executeButton.setAction(executeButtonAction);

			headerPanel.add(executeButton, "cell 0 5");

			entryCountLabel = new JLabel();
			entryCountLabel.setFont(new Font("Verdana", Font.BOLD, 12));
			entryCountLabel.setForeground(Color.WHITE);
			headerPanel.add(entryCountLabel, "cell 0 5");

			// Fills both device combos and selects the starting device, whose listener then fills
			// the interface combos.
			initDeviceCombos();

			directionCombo.setRenderer(renderer);
			directionComparisonCombo.setRenderer(renderer);
			
			// The items are every InterfaceDirection and, for BURSTABLE_RATE_COMPARISON only, the
			// plain string "Inbound and outbound", for which getDirection returns null.
			for (InterfaceDirection d : InterfaceDirection.values()) {
				directionCombo.addItem(d);
			}
			
			if (qosReport.getReportType() == QosReportType.BURSTABLE_RATE_COMPARISON) {
				directionCombo.addItem("Inbound and outbound");
			}
			
			for (InterfaceDirection d : InterfaceDirection.values()) {
				directionComparisonCombo.addItem(d);
			}

			if (qosReport.getReportType() == QosReportType.BURSTABLE_RATE_COMPARISON) {
				directionComparisonCombo.addItem("Inbound and outbound");
			}

			// The listeners are added after the items so that filling the combos does not save the
			// report.
			directionCombo.addActionListener(actionListener);
			directionComparisonCombo.addActionListener(actionListener);
			
			break;
		// Time mode has one device row. "Set Time 1" is created before any other time button
		// because its createTimePopup call builds the popup that the time-mode range buttons and
		// updateTimes use; rows 3 and 4 each pair a "Set Time" button with its label.
		case TIME_COMPARISON:
			createDeviceComboBox();
			addReportLabel(reportLabel);
			createTimeOriginalButtons(qosReport);
			createComparisonTimeButtons(qosReport);
			createTimeButtons(qosReport);
			customTimeLabel.setForeground(Color.WHITE);
			customComparisonTimeLabel.setForeground(Color.WHITE);
			customTimeLabel.setFont(ReportViewConstants.TIME_LABEL_FONT);
			customComparisonTimeLabel.setFont(ReportViewConstants.TIME_LABEL_FONT);
			headerPanel.add(customTimeLabel, "cell 0 3");
			headerPanel.add(customComparisonTimeLabel, "cell 0 4");

			actionListener = new ActionListener() {
				@Override
	            public void actionPerformed(ActionEvent e) {
					saveFields(qosReport);
	            }
			};

			interfaceCombo = new JComboBox();
			interfaceCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
			interfaceCombo.setMinimumSize(new Dimension(10, 20));
			interfaceCombo.setMinimumSize(new Dimension(10, 20));
			headerPanel.add(interfaceCombo, "cell 0 5");

			directionCombo = new JComboBox();
			directionCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
			directionCombo.setMinimumSize(new Dimension(10, 20));
			headerPanel.add(directionCombo, "cell 0 5");
			directionCombo.setRenderer(renderer);
			directionCombo.addActionListener(actionListener);			

			// Time mode has a single policy combo, since only the first window's class query type
			// is edited here.
			switch (getReport().getReportType()) {
			case CLASS_COMPARISON:
				policyCombo = new JComboBox();
				policyCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
				policyCombo.setMinimumSize(new Dimension(10, 20));
				headerPanel.add(policyCombo, "cell 0 5");
				policyCombo.addItem(QosClassQueryType.PRE_POLICY.getDisplayName());
				policyCombo.addItem(QosClassQueryType.POST_POLICY.getDisplayName());
				policyCombo.addActionListener(actionListener);
				break;
			default:
				break;
			}

			executeButton = new JButton();
			executeButton.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);

			if (UiUtils.isWindowsXpLnFActive()) {
				executeButton.setOpaque(false);
			}

            executeButton.setAction(executeButtonAction);

			headerPanel.add(executeButton, "cell 0 5");

			entryCountLabel = new JLabel();
			entryCountLabel.setFont(new Font("Verdana", Font.BOLD, 12));
			entryCountLabel.setForeground(Color.WHITE);
			headerPanel.add(entryCountLabel, "cell 0 5");

			initDeviceCombos();

			for (InterfaceDirection d : InterfaceDirection.values()) {
				directionCombo.addItem(d);
			}
			
			if (qosReport.getReportType() == QosReportType.BURSTABLE_RATE_COMPARISON) {
				directionCombo.addItem("Inbound and outbound");
			}
			
			break;
		default:
			break;
		}

		// Lays the panel out again after the components were swapped.
		headerPanel.invalidate();
		headerPanel.validate();
	}

	/**
	 * Row 6 device combo, fixed at 300 pixels wide because "growx 0" stops it from growing,
	 * followed by the "..." button whose listener initDeviceCombos attaches.
	 */
	private void createDeviceComparisonComboBox() {
		deviceComparisonCombo = new JComboBox();
		deviceComparisonCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
		deviceComparisonCombo.setRenderer(new DeviceInfoComboRenderer());
		deviceComparisonCombo.setPreferredSize(new Dimension(300, 20));
		final String params = "cell 0 6,growx 0, w 300";
		headerPanel.add(deviceComparisonCombo, params);
		openFilterComparisonDeviceDialogButton = new JButton("...");
		openFilterComparisonDeviceDialogButton.setOpaque(false);
		headerPanel.add(openFilterComparisonDeviceDialogButton, "cell 0 6");
	}
    
    /**
     * Row 5 counterpart of the comparison device combo and its filter button.
     */
    private void createDeviceComboBox() {
        deviceCombo = new JComboBox();
        deviceCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        deviceCombo.setRenderer(new DeviceInfoComboRenderer());
        deviceCombo.setPreferredSize(new Dimension(300, 20));
        final String params = "cell 0 5,growx 0, w 300";
        headerPanel.add(deviceCombo, params);
        openFilterDeviceDialogButton = new JButton("...");
        openFilterDeviceDialogButton.setOpaque(false);
        headerPanel.add(openFilterDeviceDialogButton, "cell 0 5");
    }

	/**
	 * Builds "start date, start time to end date, end time" plus the data bin for the primary
	 * window. For example, an end 3,600,000 ms after the start passes 3,600,000 to
	 * getAutoBinDuration, and its result is appended after "Data bin: ". Both dates in the params
	 * must be non-null.
	 */
	public void setCustomTimeLabel() {
		Date startDate = comparisonReportParams.getStartDate();
		Date endDate = comparisonReportParams.getEndDate();
		String startDateString = DATE_FORMAT.format(startDate);
		String endDateString = DATE_FORMAT.format(endDate);
		String startTimeString = TIME_FORMAT.format(startDate);
		String endTimeString = TIME_FORMAT.format(endDate);
		String dateString = startDateString + ", " + startTimeString;
		dateString += " to " + endDateString + ", " + endTimeString;
		long duration = endDate.getTime() - startDate.getTime();
		String bin = QosBinUtils.getAutoBinDuration(duration);
		customTimeLabel.setText(dateString + "    Data bin: " + bin);
	}

	/**
	 * Same text for the second time-mode window, without a data bin.
	 */
	public void setCustomComparisonTimeLabel() {
		String startDateString = DATE_FORMAT.format(comparisonReportParams.getComparisonStartDate());
		String endDateString = DATE_FORMAT.format(comparisonReportParams.getComparisonEndDate());
		String startTimeString = TIME_FORMAT.format(comparisonReportParams.getComparisonStartDate());
		String endTimeString = TIME_FORMAT.format(comparisonReportParams.getComparisonEndDate());
		String dateString = startDateString + ", " + startTimeString;
		dateString += " to " + endDateString + ", " + endTimeString;
		customComparisonTimeLabel.setText(dateString);
	}

	/**
	 * Device-mode range buttons in the order getQosReportRanges gives, including CUSTOM; the first
	 * is highlighted as the default, which also sets the report's range, and loadFields may
	 * highlight a different one later.
	 */
	private void createDeviceTimeButtons(QosReport report) {
		timeComponents.clear();

		for (final ReportRange reportRange : ReportRange.getQosReportRanges()) {
			final JideButton button = createReportRangeButton(reportRange);
			headerPanel.add(button, "flowx,cell 0 2");
			timeComponents.add(button);
		}

		highlightTimeButton(timeComponents.get(0));
	}

	/**
	 * Time-mode range buttons, leaving out CUSTOM; the first is highlighted by default in the same
	 * way.
	 */
	private void createTimeButtons(QosReport report) {
		timeComparisonComponents.clear();
		
		for (final ReportRange reportRange : ReportRange.getQosReportRanges()) {
			if (!reportRange.equals(ReportRange.CUSTOM)) {
				final JideButton button = createReportRangeButton(reportRange);
				headerPanel.add(button, "flowx,cell 0 2");
				timeComparisonComponents.add(button);
			}
		}

		highlightTimeButton(timeComparisonComponents.get(0));
	}

	/**
	 * The CUSTOM button gets a popup built for the current mode and toggles it. Every other button
	 * highlights itself, recomputes the time-mode windows, stores its range in the params and
	 * saves the report.
	 */
	private JideButton createReportRangeButton(final ReportRange reportRange) {
		final JideButton button = new JideButton(reportRange.getDisplayName());
		button.setButtonStyle(3);
		if(reportRange.equals(ReportRange.CUSTOM)) {
			createTimePopup(button);
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// lastType picks the popup that createTimePopup built for this button.
					switch (lastType) {
					case DEVICE_COMPARISON:
						if (devicePopup.isShowing()) {
							devicePopup.hidePopup();
						} else {
							devicePopup.setOwner(button);
							devicePopup.packPopup();
							devicePopup.showPopup();
						}
						break;
					default:
						if (popup.isShowing()) {
							popup.hidePopup();
						} else {
							popup.setOwner(button);
							popup.packPopup();
							popup.showPopup();
						}
						break;
					}
					// The save runs as the popup opens or closes; the popup's close listener is
					// what writes the chosen times into the params.
					saveFields(qosReport);
				}
			});
		}
		else {
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					// The highlight comes first because it updates selectedButtonText, which
					// setTime reads to get the new window length.
					highlightTimeButton(button);
					
					// In time mode both windows keep their chosen end points and are resized to
					// the new range; for a range of 86,400,000 ms each start moves to 24 hours
					// before its end.
					if (comparisonReportParams.getComparisonType() == ComparisonReportType.TIME_COMPARISON) {
						updateTimes();
					}

					comparisonReportParams.setReportRange(reportRange);
					saveFields(qosReport);
				}
			});
		}

		return button;
	}

	/**
	 * "Set Time 1" sits in row 3 and toggles the popup that picks the end point of the first
	 * window.
	 */
	private void createTimeOriginalButtons(QosReport report) {
		final JideButton customButton = new JideButton("Set Time 1");
		headerPanel.add(customButton, "cell 0 3");
		customButton.setForeground(Color.GRAY);
		customButton.setButtonStyle(3);
		customButton.setFont(ReportViewConstants.TIME_LABEL_FONT);
		customButton.setForeground(Color.LIGHT_GRAY);
		createTimePopup(customButton);
		customButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (popup.isShowing()) {
					popup.hidePopup();
				}
				else {
					popup.setOwner(customButton);
					popup.packPopup();
					popup.showPopup();
				}
				saveFields(qosReport);
			}
		});
	}
	
	/**
	 * Recomputes both time-mode windows from the points chosen in the popups that exist, using the
	 * range of the highlighted button, and refreshes their labels.
	 */
	private void updateTimes() {
		if (comparisonPopup != null) {
			setTime(comparisonPopup.getSelectedTime(), comparisonPopup.getSelectedDate().getTime(), comparisonReportParams.getComparisonStartDate(), comparisonReportParams.getComparisonEndDate());
			setCustomComparisonTimeLabel();
		}

		if (popup != null) {
			setTime(popup.getSelectedTime(), popup.getSelectedDate().getTime(), comparisonReportParams.getStartDate(), comparisonReportParams.getEndDate());
			setCustomTimeLabel();
		}
	}

	/**
	 * "Set Time 2" sits in row 4 and toggles the popup that picks the end point of the second
	 * window.
	 */
	private void createComparisonTimeButtons(QosReport report) {
		final JideButton customButton = new JideButton("Set Time 2");
		headerPanel.add(customButton, "cell 0 4");
		customButton.setForeground(Color.GRAY);
		customButton.setButtonStyle(3);
		customButton.setFont(ReportViewConstants.TIME_LABEL_FONT);
		customButton.setForeground(Color.LIGHT_GRAY);
		createComparisonTimePopup(customButton);
		customButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (comparisonPopup.isShowing()) {
					comparisonPopup.hidePopup();
				}
				else {
					comparisonPopup.setOwner(customButton);
					comparisonPopup.packPopup();
					comparisonPopup.showPopup();
				}
				saveFields(qosReport);
			}
		});
	}

    /**
     * Reads the viewable historical devices once and offers only those with at least one interface
     * name. It wires each device combo to refill its interface combo, wires the "..." buttons, and
     * finally selects the stored device or the first one, which fires those listeners.
     */
    private void initDeviceCombos() {
        List<HistoricalDeviceInfo2> devices = UserDeviceUtils.getViewableHistoricalDevices(services);

        for (HistoricalDeviceInfo2 info : devices) {
            Set<String> interfaceNames = ClientReportUtils.getInterfaceNames(services, info);

            if (!interfaceNames.isEmpty()) {
                deviceCombo.addItem(info);
            }
        }

        deviceCombo.setRenderer(new HistoricalDeviceInfo2ComboBoxRenderer(services.getHistoricalDeviceInfoService(), services.getClientPreferences()));

        deviceCombo.addActionListener(new ActionListener() {
        	private void addInterfaces(Set<String> sortedList, HistoricalDeviceInfo2 device) {
				// The first action listener is removed so the previous device's interface listener
				// does not fire while the items are cleared and re-added; a new one is attached
				// once the list is full.
				if (interfaceCombo.getActionListeners().length > 0) {
	        		interfaceCombo.removeActionListener(interfaceCombo.getActionListeners()[0]);
	            }
	            interfaceCombo.removeAllItems();
	            interfaceComboValues.clear();
	            interfaceComboValues.addAll(sortedList);

	            DeviceSerial originalDeviceSerial = comparisonReportParams.getDeviceSerial();
	            String originalInterface = comparisonReportParams.getDeviceInterface();

	            // When the device is the one stored in the params, the stored interface is added
	            // back so loadFields can reselect it even if the current name set lacks it; the
	            // set keeps a name that is already present only once.
	            if (device != null && originalDeviceSerial != null && originalDeviceSerial.equals(device.getDeviceSerial()) && originalInterface != null) {
	                sortedList.add(originalInterface);
	            }

	            for (String deviceInterface : sortedList) {
	                interfaceCombo.addItem(deviceInterface);
	            }

	    		if (lastSelectedDirection != null) {
	    			directionCombo.setSelectedItem(lastSelectedDirection);
	    			lastSelectedDirection = null;
	    			directionCombo.setEnabled(true);
	    		}

	    		// Registered after the items are added, so only later interface selections reach
	    		// saveFields.
	    		interfaceCombo.addActionListener(new ActionListener() {
	    			@Override
	    			public void actionPerformed(ActionEvent e) {
	    				if (getSelectedInterface() != null && getSelectedInterface().equals(0)) {
	    					directionCombo.setEnabled(false);
	    					lastSelectedDirection = (String) directionCombo.getSelectedItem();
	    					directionCombo.setSelectedItem(InterfaceDirection.INPUT);
	    				}
	    				else if (lastSelectedDirection != null) {
	    					directionCombo.setSelectedItem(lastSelectedDirection);
	    					lastSelectedDirection = null;
	    					directionCombo.setEnabled(true);
	    				}
	    				saveFields(qosReport);
	    			}
	    		});

	    		// Selects the first interface, or -1 when the device has none; this fires the new
	    		// listener and saves the report.
	    		final int selectedIndex = (interfaceCombo.getItemCount() > 0) ? 0 : -1;
	    		interfaceCombo.setSelectedIndex(selectedIndex);
			}

		@Override
            public void actionPerformed(ActionEvent e) {
				// Only the device combo's own events with a non-null selection refill the
				// interfaces, so an empty device list leaves the interface combo unchanged.
				if (e.getSource() == deviceCombo) {
					final HistoricalDeviceInfo2 device = (HistoricalDeviceInfo2) deviceCombo.getSelectedItem();

					if (device != null) {
						addInterfaces(ClientReportUtils.getInterfaceNames(services, device), device);						
					}
	    		}
            }
        });

        openFilterDeviceDialogButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The filter dialog gets the enclosing Frame as owner when there is one and a null
                // owner otherwise, and it is handed the combo to work on.
                Window window = SwingUtilities.getWindowAncestor(headerPanel);
                Frame frame;

                if (window != null && window instanceof Frame) {
                    frame = (Frame) window;
                } else {
                    frame = null;
                }

                FilterDeviceDialog.showDialog(frame, true, deviceCombo, services);
            }
        });

		// The comparison device combo is only created for device mode, so this side is wired only
		// when it exists.
		if (deviceComparisonCombo != null) {
	        for (HistoricalDeviceInfo2 info : devices) {
	            Set<String> interfaceNames = ClientReportUtils.getInterfaceNames(services, info);

	            if (!interfaceNames.isEmpty()) {
	            	deviceComparisonCombo.addItem(info);
	            }
	        }

	        deviceComparisonCombo.setRenderer(new HistoricalDeviceInfo2ComboBoxRenderer(services.getHistoricalDeviceInfoService(), services.getClientPreferences()));

	        deviceComparisonCombo.addActionListener(new ActionListener() {
	        	private void addInterfaces(Set<String> sortedList, HistoricalDeviceInfo2 device) {
					if (interfaceComparisonCombo.getActionListeners().length > 0) {
						interfaceComparisonCombo.removeActionListener(interfaceComparisonCombo.getActionListeners()[0]);
		            }
		            interfaceComparisonCombo.removeAllItems();
		            interfaceComparisonComboValues.clear();
		            interfaceComparisonComboValues.addAll(sortedList);
	
		            // Same refill as for the primary side, but it keeps the stored comparison
		            // device's interface.
		            DeviceSerial originalDeviceSerial = comparisonReportParams.getComparisonDeviceSerial();
		            String originalInterface = comparisonReportParams.getComparisonDeviceInterface();
	
		            if (device != null && originalDeviceSerial != null && originalDeviceSerial.equals(device.getDeviceSerial()) && originalInterface != null) {
		            	sortedList.add(originalInterface);
		            }
	
		            for (String deviceInterface : sortedList) {
		            	interfaceComparisonCombo.addItem(deviceInterface);
		            }
	
		    		if (lastSelectedComparisonDirection != null) {
		    			deviceComparisonCombo.setSelectedItem(lastSelectedComparisonDirection);
		    			lastSelectedComparisonDirection = null;
		    			deviceComparisonCombo.setEnabled(true);
		    		}
	
		    		interfaceComparisonCombo.addActionListener(new ActionListener() {
		    			@Override
		    			public void actionPerformed(ActionEvent e) {
		    				if (getSelectedComparisonInterface() != null && getSelectedComparisonInterface().equals(0)) {
		    					deviceComparisonCombo.setEnabled(false);
		    					lastSelectedComparisonDirection = (String) deviceComparisonCombo.getSelectedItem();
		    					deviceComparisonCombo.setSelectedItem(InterfaceDirection.INPUT);
		    				}
		    				else if (lastSelectedComparisonDirection != null) {
		    					deviceComparisonCombo.setSelectedItem(lastSelectedComparisonDirection);
		    					lastSelectedComparisonDirection = null;
		    					deviceComparisonCombo.setEnabled(true);
		    				}
		    				saveFields(qosReport);
		    			}
		    		});
	
		    		final int selectedInterfaceIndex = (interfaceComparisonCombo.getItemCount() > 0) ? 0 : -1;
		    		interfaceComparisonCombo.setSelectedIndex(selectedInterfaceIndex);
		        }

	        	@Override
	            public void actionPerformed(ActionEvent e) {
					if (e.getSource() == deviceComparisonCombo) {
						final HistoricalDeviceInfo2 device = (HistoricalDeviceInfo2) deviceComparisonCombo.getSelectedItem();                
	
						if (device != null) {
							addInterfaces(ClientReportUtils.getInterfaceNames(services, device), device);
						}
		    		}
	            }
	        });

	        openFilterComparisonDeviceDialogButton.addActionListener(new ActionListener() {

	            @Override
	            public void actionPerformed(ActionEvent e) {
	                Window window = SwingUtilities.getWindowAncestor(headerPanel);
	                Frame frame;
	
	                if (window != null && window instanceof Frame) {
	                    frame = (Frame) window;
	                } else {
	                    frame = null;
	                }
	
	                FilterDeviceDialog.showDialog(frame, true, deviceComparisonCombo, services);
	            }
	        });
		}

        // Both combos start on the device whose serial matches the stored primary serial;
        // loadFields applies the stored comparison device afterwards. Without a match, each combo
        // takes its first entry.
        DeviceSerial serial = comparisonReportParams.getDeviceSerial();

        HistoricalDeviceInfo2 historicalDeviceInfoToSelect;

        historicalDeviceInfoToSelect = null;

        for (HistoricalDeviceInfo2 historicalDeviceInfo : devices) {
            if (historicalDeviceInfo.getDeviceSerial().equals(serial)) {
                historicalDeviceInfoToSelect = historicalDeviceInfo;
                break;
            }
        }

        if (historicalDeviceInfoToSelect != null) {
            deviceCombo.setSelectedItem(historicalDeviceInfoToSelect);

			if (deviceComparisonCombo != null) {            	
				deviceComparisonCombo.setSelectedItem(historicalDeviceInfoToSelect);
			}
        }
        else {
            // With no devices nothing is selected, the interface combos stay empty and saveFields
            // stores an empty interface name.
            if (deviceCombo.getItemCount() > 0) {
                deviceCombo.setSelectedIndex(0);
            }

			if (deviceComparisonCombo != null) {
				if (deviceComparisonCombo.getItemCount() > 0) {
					deviceComparisonCombo.setSelectedIndex(0);
				}
			}
        }
    }

	/**
	 * Takes the day and milliseconds from timeMillis and the hour, minute, second and AM/PM from
	 * time. It writes that instant into endDate and the same instant minus the range duration into
	 * startDate, changing both Date objects in place. For example, a picked day with a clock time
	 * of 02:30:00 PM and a 3,600,000 ms range ends the window at 14:30 and starts it at 13:30.
	 */
	private void setTime(Date time, long timeMillis, Date startDate, Date endDate) {
		Date tempDate = time;
		Calendar tempCalendar1 = services.getTimeService().getCurrentCalendar();
		Calendar tempCalendar2 = services.getTimeService().getCurrentCalendar();
		tempCalendar1.setTimeInMillis(timeMillis);
		tempCalendar2.setTime(tempDate);

		tempCalendar1.set(Calendar.HOUR, tempCalendar2.get(Calendar.HOUR));
		tempCalendar1.set(Calendar.MINUTE, tempCalendar2.get(Calendar.MINUTE));
		tempCalendar1.set(Calendar.SECOND, tempCalendar2.get(Calendar.SECOND));
		tempCalendar1.set(Calendar.AM_PM, tempCalendar2.get(Calendar.AM_PM));

		// selectedButtonText must be a range display name, because the matching range's duration
		// sets how far startDate lies before endDate.
		ReportRange reportRange = ReportRange.getRangeFromDisplayName(selectedButtonText);
		
		startDate.setTime(tempCalendar1.getTimeInMillis() - reportRange.getDuration());
		endDate.setTime(tempCalendar1.getTimeInMillis());
	}
	
	/**
	 * Same day-plus-clock combination, written into a single Date; device mode uses it for the
	 * start and the end separately.
	 */
	private void setTime(Date time, long timeMillis, Date date) {
		Date tempDate = time;
		Calendar tempCalendar1 = services.getTimeService().getCurrentCalendar();
		Calendar tempCalendar2 = services.getTimeService().getCurrentCalendar();
		tempCalendar1.setTimeInMillis(timeMillis);
		tempCalendar2.setTime(tempDate);

		tempCalendar1.set(Calendar.HOUR, tempCalendar2.get(Calendar.HOUR));
		tempCalendar1.set(Calendar.MINUTE, tempCalendar2.get(Calendar.MINUTE));
		tempCalendar1.set(Calendar.SECOND, tempCalendar2.get(Calendar.SECOND));
		tempCalendar1.set(Calendar.AM_PM, tempCalendar2.get(Calendar.AM_PM));

		date.setTime(tempCalendar1.getTimeInMillis());
	}
	
	/**
	 * On close, writes the popup's start and end into the params' Dates, shows the label, marks
	 * the range as CUSTOM and highlights the CUSTOM button, which also sets the report's range to
	 * CUSTOM.
	 */
	private void createDeviceTimePopup(final JButton customTimeButton) {
		devicePopup = new CustomTimePopup(services);
		devicePopup.addPopupMenuListener(new PopupMenuListenerAdapter() {
			@Override
			public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
				setTime(devicePopup.getStartTime(), devicePopup.getStartDate().getTime(), comparisonReportParams.getStartDate());
				setTime(devicePopup.getEndTime(), devicePopup.getEndDate().getTime(), comparisonReportParams.getEndDate());
				setCustomTimeLabel();
				customTimeLabel.setVisible(true);
				comparisonReportParams.setReportRange(ReportRange.CUSTOM);
				highlightDeviceTimeButton(customTimeButton);
			}
		});
	}
    
	/**
	 * Chooses the popup kind from lastType, so fillHeaderPanel must set lastType before it creates
	 * a CUSTOM or "Set Time 1" button.
	 */
	private void createTimePopup(JButton customTimeButton) {
		switch (lastType) {
		case DEVICE_COMPARISON:
			createDeviceTimePopup(customTimeButton);
			break;
		default:
			createStandardTimePopup(customTimeButton);
			break;
		}
	}
	
	/**
	 * On close, does nothing while no date has been picked; otherwise it recomputes the first
	 * window with the current range and refreshes its label.
	 */
	private void createStandardTimePopup(JButton customTimeButton) {
		popup = new CustomSingleTimePopup(services);
		popup.addPopupMenuListener(new PopupMenuListenerAdapter() {
			@Override
			public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
				if (popup.getSelectedDate() == null) {
					return;
				}
				setTime(popup.getSelectedTime(), popup.getSelectedDate().getTime(), comparisonReportParams.getStartDate(), comparisonReportParams.getEndDate());
				setCustomTimeLabel();
				customTimeLabel.setVisible(true);
			}
		});
	}

	/**
	 * On close, recomputes the second window from the picked point and the current range and
	 * refreshes its label.
	 */
	private void createComparisonTimePopup(JButton customTimeButton) {
		comparisonPopup = new CustomSingleTimePopup(services);
		comparisonPopup.addPopupMenuListener(new PopupMenuListenerAdapter() {
			@Override
			public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
				setTime(comparisonPopup.getSelectedTime(), comparisonPopup.getSelectedDate().getTime(), comparisonReportParams.getComparisonStartDate(), comparisonReportParams.getComparisonEndDate());
				setCustomComparisonTimeLabel();
				customComparisonTimeLabel.setVisible(true);
			}
		});
	}

	/**
	 * Row 0 title in 26-point bold Verdana.
	 */
	private void addReportLabel(String reportTitle) {
		StyledLabel reportLabel = new StyledLabel(reportTitle);
		reportLabel.setForeground(Color.WHITE);
		headerPanel.add(reportLabel, "flowx,cell 0 0");
		reportLabel.setFont(new Font("Verdana", Font.BOLD, 26));	
	}

    /**
     * Loads the header background from a classpath resource found through clazz, then sets up one
     * growing column whose first row is 46 pixels high and does not grow.
     */
    private void setupLayout(@SuppressWarnings("rawtypes") final Class clazz) {
		Image backgroundImage = null;

		try {
			backgroundImage = ImageIO.read(clazz.getResource("/com/melritix/lanet/reporting/model/resources/images/apn_header.png"));
		} catch (final IOException e1) {
			LOGGER.error(e1.getMessage(), e1);

			return;
		}

		headerPanel = new BackgroundPanel(backgroundImage);
		headerPanel.setLayout(new MigLayout("", "[grow]", "[46.00,grow 0][][fill][]"));
	}

	/**
	 * Copies the current controls into the report's params. It does nothing while autosave is off.
	 */
	protected void saveFields(QosReport report) {
		if (this.disableAutoSave) {
			return;
		}

		// This local hides the field: writes go to the report's current params, while the
		// time-mode branch reads the field through this.
		ComparisonReportParams comparisonReportParams = (ComparisonReportParams) report.getQosReportParams();

		// Device name and serial change only when a device is selected; otherwise the previous
		// values stay.
		HistoricalDeviceInfo2 deviceInfo = QosReportUtils.getDeviceInfoFromComboBox(deviceCombo);

		if (deviceInfo != null) {
			comparisonReportParams.setDeviceName(deviceInfo.getDeviceSystemName());
			comparisonReportParams.setDeviceSerial(deviceInfo.getDeviceSerial());
		}

		// The interface becomes an empty string when the combo has no items, and the first item
		// when items exist but none is selected.
		String interfaceName = "";

        if (interfaceCombo.getItemCount() > 0) {
			if (interfaceCombo.getSelectedItem() == null && interfaceCombo.getItemCount() > 0) {
				interfaceName = interfaceCombo.getItemAt(0).toString();
			}
			else {
				interfaceName = interfaceCombo.getSelectedItem().toString();
			}
        }

		comparisonReportParams.setDeviceInterface(interfaceName);

		// For BURSTABLE_RATE_COMPARISON the direction is always written, so choosing "Inbound and
		// outbound" stores null; other types skip a null so the previous direction is kept.
		if (directionCombo != null) {
			if (report.getReportType() == QosReportType.BURSTABLE_RATE_COMPARISON) {
				comparisonReportParams.setDirection(getDirection());
			}
			else {
				if (getDirection() != null) {
					comparisonReportParams.setDirection(getDirection());
				}
			}
		}
		
		// The report's range is set by the highlight methods whenever a range button is chosen.
		comparisonReportParams.setReportRange(getReport().getReportRange());

        if (getSelectedAnalysisType() != null) {
			comparisonReportParams.setChartType(getSelectedAnalysisType());
		}

		final QosReportType reportType = getReport().getReportType();

		comparisonReportParams.setComparisonType(getSelectedComparisonType());

		switch (getSelectedComparisonType()) {
		case DEVICE_COMPARISON:
			if (deviceComparisonCombo != null) {
				HistoricalDeviceInfo2 deviceInfoComp = QosReportUtils.getDeviceInfoFromComboBox(deviceComparisonCombo);

				if (deviceInfoComp != null) {
					comparisonReportParams.setComparisonDeviceName(deviceInfoComp.getDeviceSystemName());
					comparisonReportParams.setComparisonDeviceSerial(deviceInfoComp.getDeviceSerial());
				}

				String comparisonInterface = "";

				// Same empty-or-first rule as the primary interface.
				if (interfaceComparisonCombo.getItemCount() > 0) {
					if (interfaceComparisonCombo.getSelectedItem() == null) {
						comparisonInterface = interfaceComparisonCombo.getItemAt(0).toString();
					}
					else {
						comparisonInterface = interfaceComparisonCombo.getSelectedItem().toString();
					}
		        }
		        else {
					// With an empty comparison interface combo, it falls back to the first of the
					// service's selected historical interface names for that device, or stays an
					// empty string.
					if (deviceInfoComp != null) {
						if (services.getHistoricalDeviceInfoService().hasHistoricalInterfaces(deviceInfoComp.getDeviceSerial())) {
							Set<String> interfaces = services.getHistoricalDeviceInfoService().getHistoricalSelectedInterfaceNames(deviceInfoComp.getDeviceSerial());

							if (!interfaces.isEmpty()) {
								comparisonInterface = (String) interfaces.toArray()[0];
							}
						}
					}
		        }
	
				comparisonReportParams.setComparisonDeviceInterface(comparisonInterface);

				if (directionComparisonCombo != null) {
					if (reportType == QosReportType.BURSTABLE_RATE_COMPARISON) {
						comparisonReportParams.setComparisonDirection(getComparisonDirection());
					}
					else {
						if (getComparisonDirection() != null) {
							comparisonReportParams.setComparisonDirection(getComparisonDirection());
						}
					}
				}

				// CLASS_COMPARISON stores both policies, mapping the selected display names back
				// to QosClassQueryType values.
				switch (reportType) {
				case CLASS_COMPARISON:
					if (policyCombo != null) {
						report.getQosReportParams().setClassQueryType(QosClassQueryType.getQosClassQueryType((String) policyCombo.getSelectedItem()));
					}
	
					if (policyComparisonCombo != null) {
						comparisonReportParams.setComparisonClassQueryType(QosClassQueryType.getQosClassQueryType((String) policyComparisonCombo.getSelectedItem()));
					}
					break;
				default:
					break;
				}
			}
			break;
		case TIME_COMPARISON:
			// Time mode takes the range the field params hold, which the range buttons set.
			if (getReport().getReportRange() != null) {
				comparisonReportParams.setReportRange(this.comparisonReportParams.getReportRange());				
			}

			// Each window is recomputed only from a popup that exists and has a picked date.
			if (popup != null && popup.getSelectedDate() != null) {
				setTime(popup.getSelectedTime(), popup.getSelectedDate().getTime(), comparisonReportParams.getStartDate(), comparisonReportParams.getEndDate());
			}

			if (comparisonPopup != null && comparisonPopup.getSelectedDate() != null) {
				setTime(comparisonPopup.getSelectedTime(), comparisonPopup.getSelectedDate().getTime(), comparisonReportParams.getComparisonStartDate(), comparisonReportParams.getComparisonEndDate());
			}

			switch (reportType) {
			case CLASS_COMPARISON:
				if (policyCombo != null) {
					report.getQosReportParams().setClassQueryType(QosClassQueryType.getQosClassQueryType(policyCombo.getSelectedItem().toString()));
				}
				
				// Time mode returns here once the report's dates mirror the first window; device
				// mode reaches the same copy after the switch.
				report.setStartDate(comparisonReportParams.getStartDate());
				report.setEndDate(comparisonReportParams.getEndDate());
				return;
			default:
				report.setStartDate(comparisonReportParams.getStartDate());
				report.setEndDate(comparisonReportParams.getEndDate());
				return;
			}
		default:
			break;
		}
		
		// The report's own start and end always mirror the params' primary window.
		report.setStartDate(comparisonReportParams.getStartDate());
		report.setEndDate(comparisonReportParams.getEndDate());
	}

	/**
	 * Request parameters for the selected primary device, or null when none is selected.
	 */
	protected DeviceInfoRequestParameters getParams() {
		final HistoricalDeviceInfo2 device = QosReportUtils.getDeviceInfoFromComboBox(deviceCombo);

		if (device != null) {
			return new DeviceInfoRequestParameters(device.getDeviceSerial(), device.getDeviceSystemName());
		}

		return null;
	}

	/**
	 * Returns null for the "Inbound and outbound" string and for an empty selection, and the
	 * InterfaceDirection otherwise.
	 */
	protected InterfaceDirection getDirection() {
		final Object selectedItem = directionCombo.getSelectedItem();
		return (selectedItem instanceof InterfaceDirection) ? (InterfaceDirection) selectedItem : null;
	}

	/**
	 * Pushes the stored params into the controls with autosave off. The device is selected first:
	 * its listener refills the interfaces and picks the first one, so the stored interface has to
	 * be applied afterwards.
	 */
	private void loadFields() {
		if (comparisonReportParams == null) {
			final Exception e = new Exception("Cannot load fields: qosReportParams is null.");
			LOGGER.error(e.getMessage(), e);
			return;
		}

		this.disableAutoSave = true;
	
		DeviceSerial serial = comparisonReportParams.getDeviceSerial();

		// Only a device the history service knows is selected; otherwise the combo keeps the
		// choice made by initDeviceCombos.
		if (serial != null && services.getHistoricalDeviceInfoService().hasHistoricalDeviceInfo(serial)) {
			final HistoricalDeviceInfo2 device = services.getHistoricalDeviceInfoService().getHistoricalDeviceInfo(serial);
			deviceCombo.setSelectedItem(device);
		}

		if (comparisonReportParams.getDeviceInterface() != null) {
			// A non-editable JComboBox ignores setSelectedItem for a value it does not hold, so an
			// unknown interface leaves the first one selected.
			interfaceCombo.setSelectedItem(comparisonReportParams.getDeviceInterface());			
		}

		final InterfaceDirection direction = comparisonReportParams.getDirection();

		// With no stored direction, a burstable report selects the combined inbound-and-outbound
		// entry.
		if (direction != null) {
			directionCombo.setSelectedItem(direction);			
		}
		else if (qosReport.getReportType() == QosReportType.BURSTABLE_RATE_COMPARISON) {
			directionCombo.setSelectedItem("Inbound and outbound");
		}

		if (comparisonReportParams.getComparisonType() != null) {
			ReportRange reportRange = comparisonReportParams.getReportRange();
			List<ReportRange> reportRanges = ReportRange.getQosReportRanges();
			// The index comes from the full range list and selects from the current mode's button
			// list.
			int timeButtonIndex = reportRanges.indexOf(reportRange);

			switch (comparisonReportParams.getComparisonType()) {
			case DEVICE_COMPARISON:
				// A stored CUSTOM range fills the device popup with the stored start and end and
				// rebuilds the label.
				if (reportRange.equals(ReportRange.CUSTOM)) {
					if (devicePopup != null) {
						devicePopup.setStartDate(comparisonReportParams.getStartDate());
						devicePopup.setStartTime(comparisonReportParams.getStartTime());
						devicePopup.setEndDate(comparisonReportParams.getEndDate());
						devicePopup.setEndTime(comparisonReportParams.getEndTime());				
					}

					setCustomTimeLabel();
				}
				highlightTimeButton(timeComponents.get(timeButtonIndex));

				// The comparison device is applied before its interface for the same reason as the
				// primary device.
				serial = comparisonReportParams.getComparisonDeviceSerial();

				if (serial != null && services.getHistoricalDeviceInfoService().hasHistoricalDeviceInfo(serial)) {
					final HistoricalDeviceInfo2 device = services.getHistoricalDeviceInfoService().getHistoricalDeviceInfo(serial);
					deviceComparisonCombo.setSelectedItem(device);
				}

				final InterfaceDirection comparisonDirection = comparisonReportParams.getComparisonDirection();

				if (comparisonDirection != null) {
					directionComparisonCombo.setSelectedItem(comparisonDirection);
				}
				else if (qosReport.getReportType() == QosReportType.BURSTABLE_RATE_COMPARISON) {
					directionComparisonCombo.setSelectedItem("Inbound and outbound");
				}

				if (comparisonReportParams.getComparisonDeviceInterface() != null) {
					interfaceComparisonCombo.setSelectedItem(comparisonReportParams.getComparisonDeviceInterface());			
				}				

				switch (getReport().getReportType()) {
				case CLASS_COMPARISON:
					if (policyCombo != null && comparisonReportParams.getClassQueryType() != null) {
						policyCombo.setSelectedItem(comparisonReportParams.getClassQueryType().getDisplayName());
					}

					if (policyComparisonCombo != null && comparisonReportParams.getComparisonClassQueryType() != null) {
						policyComparisonCombo.setSelectedItem(comparisonReportParams.getComparisonClassQueryType().getDisplayName());
					}
					break;
				default:
					break;
				}
				break;
			case TIME_COMPARISON:
				// CUSTOM has no button in time mode, so the first range button is highlighted
				// instead.
				if (reportRange.equals(ReportRange.CUSTOM)) {
					timeButtonIndex = 0;
				}
				
				highlightTimeButton(timeComparisonComponents.get(timeButtonIndex));

				// Each popup is preset to its window's stored end, since each window ends at the
				// picked point.
				if (comparisonReportParams.getEndDate() != null) {
					popup.setSelectedDate(comparisonReportParams.getEndDate());
				}

				if (comparisonReportParams.getComparisonEndDate() != null) {
					comparisonPopup.setSelectedDate(comparisonReportParams.getComparisonEndDate());
				}

				// Both labels need all four stored dates to be non-null.
				setCustomComparisonTimeLabel();
				setCustomTimeLabel();

				switch (getReport().getReportType()) {
				case CLASS_COMPARISON:
					if (policyCombo != null && comparisonReportParams.getClassQueryType() != null) {
						policyCombo.setSelectedItem(comparisonReportParams.getClassQueryType().getDisplayName());
					}
					break;
				default:
					break;
				}
				break;				
			default:
				break;
			}
		}
	
		this.disableAutoSave = false;
	}

	/**
	 * Device-mode highlight: greys the other buttons, bolds this one, records its text, clears the
	 * custom labels unless it is CUSTOM, and sets the report's range from the button text.
	 */
	private void highlightDeviceTimeButton(JButton button) {
		for (final JComponent component : timeComponents) {
			if (!component.equals(button)) {
				component.setFont(ReportViewConstants.TIME_LABEL_FONT);
				component.setForeground(Color.LIGHT_GRAY);
			}
		}

		selectedButtonText = button.getText();
		
		if (!selectedButtonText.equals(ReportRange.CUSTOM.getDisplayName())) {
			customTimeLabel.setText("");
			customComparisonTimeLabel.setText("");
		}

		button.setFont(ReportViewConstants.SELECTED_TIME_LABEL_FONT);
		button.setForeground(Color.WHITE);

		getReport().setReportRange(ReportRange.getRangeFromDisplayName(button.getText()));
	}

	/**
	 * Highlight used by both modes: records the button text for setTime, greys every other button
	 * in both lists, keeps the custom labels only for CUSTOM, and sets the report's range by
	 * display name.
	 */
	private void highlightTimeButton(JButton button) {
		selectedButtonText = button.getText();

		for (final JComponent component : timeComponents) {
			if (!component.equals(button)) {
				component.setFont(ReportViewConstants.TIME_LABEL_FONT);
				component.setForeground(Color.LIGHT_GRAY);
			}
		}

		for (final JComponent component : timeComparisonComponents) {
			if (!component.equals(button)) {
				component.setFont(ReportViewConstants.TIME_LABEL_FONT);
				component.setForeground(Color.LIGHT_GRAY);
			}
		}
		
		final String buttonText = button.getText();
		
		if (!buttonText.equals(ReportRange.CUSTOM.getDisplayName())) {
			customTimeLabel.setText("");
			customComparisonTimeLabel.setText("");
		}

		button.setFont(ReportViewConstants.SELECTED_TIME_LABEL_FONT);
		button.setForeground(Color.WHITE);

		getReport().setReportRange(ReportRange.getRangeFromDisplayName(button.getText()));
	}
	    
	@Override
    public QosReport getReport() {
		return qosReport;
	}

	public JPanel getHeaderPanel() {
		return headerPanel;
	}

	public JLabel getCustomTimeLabel() {
		return customTimeLabel;
	}

	public JComboBox getInterfaceCombo() {
		return interfaceCombo;
	}

	/**
	 * toString of the selected interface, or null when none is selected.
	 */
	public String getSelectedInterface() {
		return (interfaceCombo.getSelectedItem() != null) ? interfaceCombo.getSelectedItem().toString() : null;
	}

	public String getSelectedComparisonInterface() {
		return (interfaceComparisonCombo.getSelectedItem() != null) ? interfaceComparisonCombo.getSelectedItem().toString() : null;
	}

	/**
	 * Returns the live list, which is cleared and refilled on every primary device change.
	 */
	public List<String> getInterfaces() {
		return interfaceComboValues;
	}

	/**
	 * Stores the action so later rebuilds reattach it, and applies it to the current button, which
	 * must already exist.
	 */
	public void setExecutionAction(Action executionAction) {
	    executeButtonAction = executionAction;
        getExecuteButton().setAction(executeButtonAction);
    }

    public JButton getExecuteButton() {
		return executeButton;
	}

	public ClientServices getServices() {
		return services;
	}

	public DeviceSerial getDeviceSerial() {
		return deviceSerial;
	}

	/**
	 * NBAR reports are aggregated and all other types are charted as time series.
	 */
	public String getSelectedAnalysisType() {
		if (getReport().getReportType() == QosReportType.NBAR) {
			return AGGREGATION;
		}
		else {
			return TIME_SERIES;
		}
	}

	public InterfaceDirection getComparisonDirection() {
		final Object selectedItem = directionComparisonCombo.getSelectedItem();
		return (selectedItem instanceof InterfaceDirection) ? (InterfaceDirection) selectedItem : null;
	}
	
	/**
	 * Maps the selected radio model's action command back to the enum, returning null for any
	 * other command.
	 */
	public ComparisonReportType getSelectedComparisonType() {
		final ButtonModel selection = comparisonButtonGroup.getSelection();

		if (selection.getActionCommand().equals(ComparisonReportType.DEVICE_COMPARISON.toString())) {
			return ComparisonReportType.DEVICE_COMPARISON;
		}
		else if (selection.getActionCommand().equals(ComparisonReportType.TIME_COMPARISON.toString())) {
			return ComparisonReportType.TIME_COMPARISON;					
		}

		return null;
	}
	
	public JComboBox getDeviceCombo() {
		return deviceCombo;
	}

	/**
	 * Restores the starting params of a non-canned report and then drops every component and state
	 * reference; getters that return components give null afterwards, so the header must not be
	 * used again.
	 */
	public void close() {
        if ((qosReport != null)
                && !qosReport.isCannedReport()) {
			resetReport();
        }
        commandId = null;
        customTimeLabel = null;
        directionCombo = null;
        entryCountLabel = null;
        executeButton = null;
        freeMarkerConfig = null;
        headerPanel = null;
        interfaceComboValues = null;
        policyCombo = null;
        selectedDataType = null;
        timeComponents = null;
        popup = null;
        comparisonButtonGroup = null;
        comparisonPopup = null;
        customComparisonTimeLabel = null;
        deviceCombo = null;
        deviceComparisonButton = null;
        deviceComparisonCombo = null;
        directionComparisonCombo = null;
        interfaceCombo = null;
        interfaceComparisonCombo = null;
        interfaceComparisonComboValues = null;
        lastSelectedComparisonDirection = null;
        lastSelectedDirection = null;
        lastType = null;
        policyCombo = null;
        policyComparisonCombo = null;
        radioPanel = null;
        selectedButtonText = null;
        timeComparisonButton = null;
        timeComparisonComponents = null;
    }
	
    private void resetReport() {
        // Restore the report parameters saved when this header was created.
    	qosReport.setQosReportParams(originalReportParameters);
    }

	@Override
	public void executeReport() {
		// doClick runs the execute button's action as a user press would, so the action installed
		// through setExecutionAction performs the run.
		executeButton.doClick();		
	}
}
