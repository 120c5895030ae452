/*
 * Builds the banner panel at the top of a QoS report view: a title, a custom-time label, one
 * button per QoS report range and an execute button, laid out in four MigLayout rows over a
 * background image. Subclasses supply report-specific controls and the loadFields and saveFields
 * pair, which move values between those controls and the QosReport. The range buttons and the
 * custom-time popup write into the shared qosReportParams and the report, and isLoading guards
 * them while the constructor runs. close restores a non-canned report's starting parameters and
 * drops all references, so it must come last.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.StyledLabel;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.configmanager.CSPSdfConfigManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.reporting.BackgroundPanel;
import com.melritix.lanet.client.ui.reporting.CustomTimePopup;
import com.melritix.lanet.client.ui.reporting.PopupMenuListenerAdapter;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.report.ReportViewConstants;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuEvent;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractQosReportHeader implements QosReportHeaderInterface {
	private static final Logger LOGGER = LogManager.getLogger();

	// active header ids
	protected static final String TIME_SERIES = "Time Series";
	protected static final String AGGREGATION = "Aggregation";

	protected static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("hh:mm:ss a");
	protected static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yy");

	protected final ClientServices services;
	protected CSPSdfConfigManager configManager;
	protected QosReport qosReport;
	protected String reportLabel;
	protected QosReportHeaderConfig qosReportHeaderConfig;
	protected QosReportParams qosReportParams;
	protected QosReportParams originalReportParameters;
	/**
	 * True while the constructor builds and loads the controls; subclass listeners and
	 * executeEntryCountCommand check it so that setting initial values does not count as a user
	 * change.
	 */
	protected final AtomicBoolean isLoading = new AtomicBoolean(true);
	protected boolean disableAutoSave;
	protected List<JButton> timeComponents = new ArrayList<>();
	private JLabel customTimeLabel = new JLabel("");
	protected CustomTimePopup popup;
	protected JPanel headerPanel;
	protected JButton executeButton;
	protected Action executeButtonAction;

	public AbstractQosReportHeader(ClientServices services, final QosReport qosReport, final ReportTypeDto qosReportType, String reportLabel, QosReportHeaderConfig qosReportHeaderConfig) {
		ValidationUtils.checkNull(services);
		ValidationUtils.checkNull(qosReport);
		ValidationUtils.checkNull(reportLabel);

		this.isLoading.set(true);

		this.services = services;
		this.qosReport = qosReport;
		this.reportLabel = reportLabel;
		this.qosReportHeaderConfig = qosReportHeaderConfig;

		this.configManager = this.services.getSdfConfigManager();

		this.qosReportParams = qosReport.getQosReportParams();
		// Keep a copy of the initial parameters so that the report can be reset on close
		this.originalReportParameters = new QosReportParams(this.qosReportParams);

		// The panel is built before loadFields so subclasses can fill controls that already exist;
		// executeButtonAction is still null at this point, so the button gets its action only
		// through setExecutionAction.
		buildHeaderPanel();

		// Update UI components with existing values
		loadFields();
		// TODO try to only save values, not fields !!!
		if (getReport().isCannedReport()) {
			// Only canned reports are saved from the freshly loaded controls; close also treats
			// them differently, leaving their parameters as they are instead of restoring the
			// copy.
			saveFields(qosReport);
		}
		this.isLoading.set(false);
		// Runs only now, after isLoading is cleared, because the guard in executeEntryCountCommand
		// would otherwise return at once.
		executeEntryCountCommand();
	}

	/**
	 * Sub-classes can add listeners for header components (ComboBox...) to propagate
	 * changes made by user to {@link QosReport} object. Sub-classes should also
	 * use {@link #isLoading} synchronisation primitive to guard their listeners
	 * against unnecessary <i>reloads/rebuilds</i>.
	 */
	protected abstract void loadFields();

	/**
	 * Subclasses must handle the save themselves.
	 */
	protected abstract void saveFields(final QosReport qosReport);

	public void close() {
		// Non-canned reports get back the parameter copy taken in the constructor, which discards
		// range and date changes made through this header.
		if (this.qosReport != null && !this.qosReport.isCannedReport()) {
			resetReport();
		}

		// Every field the UI callbacks use is nulled, so no method that touches the panel, popup
		// or params may run after close.
		this.configManager = null;
		this.customTimeLabel = null;
		this.executeButton = null;
		this.headerPanel = null;
		this.qosReport = null;
		this.qosReportHeaderConfig = null;
		this.qosReportParams = null;
		this.reportLabel = null;
		this.timeComponents = null;
		this.popup = null;
	}

	protected void executeEntryCountCommand() {
		// Returns at once during construction. Otherwise it works on a copy, so the live
		// qosReportParams dates stay untouched. For a non-custom range, the copy's window ends now
		// and starts one range duration earlier, and any missing date is created first.
		if (this.isLoading.get()) return;

		final QosReportParams reportParams = this.qosReportParams.copy();
		final ReportRange reportRange = reportParams.getReportRange();
		if (reportRange != ReportRange.CUSTOM) {
			if (reportParams.getStartDate() == null) reportParams.setStartDate(new Date());
			if (reportParams.getEndDate() == null) reportParams.setEndDate(new Date());

			// For example, a range whose duration is 3,600,000 ms gives the copy a window covering
			// the last hour.
			long time = Calendar.getInstance().getTimeInMillis();
			reportParams.getStartDate().setTime(time - reportRange.getDuration());
			reportParams.getEndDate().setTime(time);
		}
	}

	private void buildHeaderPanel() {
		// The order matters: setupLayout creates headerPanel, and every later step adds to it.
		setupLayout();
		addReportLabel(reportLabel);
		createTimeButtons(qosReport);
		addReportSpecificComponents();

        this.executeButton = new JButton();
        this.executeButton.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        if (UiUtils.isWindowsXpLnFActive()) {
        	this.executeButton.setOpaque(false);
        }
        this.executeButton.setAction(this.executeButtonAction);
        // Cell 0 3 is the fourth layout row, below the range buttons in row 2.
        this.headerPanel.add(this.executeButton, "cell 0 3");
	}

	protected abstract void addReportSpecificComponents();

	private void setupLayout() {
    	Image image = null;
        try {
			image = ImageIO.read(getClass().getResource("/com/melritix/lanet/reporting/model/resources/images/apn_header.png"));
		} catch (IOException e1) {
			LOGGER.error(e1.getMessage(), e1);
			return;
		}
        // The layout rows are: row 0 for the title (46 px, not growing), row 1 for the custom-time
        // label, row 2 for the range buttons and row 3 for the execute button. The single column
        // grows to the panel width.
        this.headerPanel = new BackgroundPanel(image);

        // setup layout
        this.headerPanel.setLayout(new MigLayout("", "[grow]", "[46.00,grow 0][][fill][]"));
	}

	private void addReportLabel(String reportTitle) {
        StyledLabel reportLabel = new StyledLabel(reportTitle);
        reportLabel.setForeground(Color.WHITE);
        this.headerPanel.add(reportLabel, "flowx,cell 0 0");
        reportLabel.setFont(new Font("Verdana", Font.BOLD, 26));

			// The custom-time label sits in row 1 and stays empty until a custom range is chosen.
			this.customTimeLabel.setForeground(Color.WHITE);
			this.customTimeLabel.setFont(ReportViewConstants.TIME_LABEL_FONT);
			this.headerPanel.add(this.customTimeLabel, "cell 0 1");
	}

	private void createTimeButtons(final QosReport qosReport) {
		ReportRange reportRange;
		// Each QoS range gets one button, flowing left to right in row 2, and a slot in
		// timeComponents, which highlightTimeButton walks. The first listed range starts
		// highlighted.
		for (ReportRange range : ReportRange.getQosReportRanges()) {
			reportRange = range;

			final JideButton button = createReportRangeButton(reportRange);
			this.headerPanel.add(button, "flowx,cell 0 2");
			this.timeComponents.add(button);
		}

		//Look and feel
		highlightTimeButton(this.timeComponents.get(0));
	}

	private JideButton createReportRangeButton(final ReportRange reportRange) {
		final JideButton button = new JideButton(reportRange.getDisplayName());
		button.setButtonStyle(3);
		// The custom button toggles the date popup instead of selecting a range; the range becomes
		// CUSTOM only when the popup closes. Both kinds of button save the report after each
		// click.
		if (reportRange == ReportRange.CUSTOM) {
			createTimePopup(button);
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (popup.isShowing()) {
						popup.hidePopup();
					} else {
						popup.setOwner(button);
						popup.packPopup();
						popup.showPopup();
					}
					saveFields(qosReport);
				}
			});
		}
		else {
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					highlightTimeButton(button);
					// The new range goes to qosReportParams here, while highlightTimeButton has
					// already set it on the report by display name.
					qosReportParams.setReportRange(reportRange);
					executeEntryCountCommand();
					saveFields(qosReport);
				}
			});
		}
		return button;
	}

	protected void highlightTimeButton(JButton button) {
		// Every other button is dimmed; matching uses equals on the component, not its text.
		for (JComponent component : this.timeComponents) {
			if (!component.equals(button)) {
				component.setFont(ReportViewConstants.TIME_LABEL_FONT);
				component.setForeground(Color.LIGHT_GRAY);
			}
		}

		// When any button except custom is clicked, clear any customTime text
		final String buttonText = button.getText();
		if (!buttonText.equals(ReportRange.CUSTOM.getDisplayName())) {
			this.customTimeLabel.setText("");
		}

		button.setFont(ReportViewConstants.SELECTED_TIME_LABEL_FONT);
		button.setForeground(Color.WHITE);
		// The range is looked up again from the button's label, so each display name must map back
		// to a single range.
		getReport().setReportRange(ReportRange.getRangeFromDisplayName(button.getText()));
	}

	private void setCustomDatesWithValues(long offset) {
		long time = Calendar.getInstance().getTimeInMillis();

		Date startDate = new Date(time - offset);
		this.popup.setStartDate(startDate);

		Date endDate = new Date(time);
		this.popup.setEndDate(endDate);
	}

	private void createTimePopup(final JButton customTimeButton) {
		this.popup = new CustomTimePopup(this.services);

		this.popup.addPopupMenuListener(new PopupMenuListenerAdapter() {
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				// Each bound combines the calendar day picked in the popup with the separately
				// picked time of day. The result is written into the existing qosReportParams Date
				// objects in place.
				setTime(popup.getStartTime(), popup.getStartDate().getTime(), qosReportParams.getStartDate());
				setTime(popup.getEndTime(), popup.getEndDate().getTime(), qosReportParams.getEndDate());

				setCustomTimeLabel();

				customTimeLabel.setVisible(true);

				// The range is set after the dates are stored, and highlighting the custom button
				// leaves the new label text in place.
				qosReportParams.setReportRange(ReportRange.CUSTOM);
				executeEntryCountCommand();
				highlightTimeButton(customTimeButton);
			}
		});
	}

	/**
	 * Keeps the year, month, day and milliseconds of timeMillis, takes the hour, minute, second
	 * and AM/PM from time, then writes the result into date. For example, a day at midnight plus a
	 * time of 2:30:15 PM gives that day at 2:30:15 PM.
	 */
	private void setTime(Date time, long timeMillis, Date date) {
		Date tempDate = time;
		Calendar tempCalendar1 = Calendar.getInstance();
		Calendar tempCalendar2 = Calendar.getInstance();
		tempCalendar1.setTimeInMillis(timeMillis);
		tempCalendar2.setTime(tempDate);

		tempCalendar1.set(Calendar.HOUR, tempCalendar2.get(Calendar.HOUR));
		tempCalendar1.set(Calendar.MINUTE, tempCalendar2.get(Calendar.MINUTE));
		tempCalendar1.set(Calendar.SECOND, tempCalendar2.get(Calendar.SECOND));
		tempCalendar1.set(Calendar.AM_PM, tempCalendar2.get(Calendar.AM_PM));

		date.setTime(tempCalendar1.getTimeInMillis());
	}

	public void setCustomTimeLabel() {
		Date startDate = this.qosReportParams.getStartDate();
		Date endDate = this.qosReportParams.getEndDate();
		// Builds text of the form start date, start time, "to", end date, end time, using the
		// MM/dd/yy and hh:mm:ss a patterns.
		String startDateString = DATE_FORMAT.format(startDate);
		String endDateString = DATE_FORMAT.format(endDate);
		String startTimeString = TIME_FORMAT.format(startDate);
		String endTimeString = TIME_FORMAT.format(endDate);
		String dateString = startDateString + ", " + startTimeString;
		dateString += " to " + endDateString + ", " + endTimeString;
		// Burstable rate reports also show the reporting interval
		if(qosReport.getReportType() == QosReportType.BURSTABLE_RATE){
			this.customTimeLabel.setText(dateString+"    Data bin: 5 minutes");
		}else
			this.customTimeLabel.setText(dateString);
	}
	
	protected void resetReport(){
		// Hands the report the constructor's copy; the qosReportParams field still refers to the
		// edited object.
		qosReport.setQosReportParams(originalReportParameters);
	}

	public void clearCustomTimeLabel() {
		this.customTimeLabel.setText("");
	}

	public JPanel getHeaderPanel() {
		return this.headerPanel;
	}

	public void setExecutionAction(final Action executionAction) {
		this.executeButtonAction = executionAction;
		// Needs the panel to be built, since executeButton is created in the constructor; it
		// replaces whatever action the button had.
		this.executeButton.setAction(this.executeButtonAction);
	}

	public void clickExecuteButton() {
		// Fires the button's current action on the calling thread; with no action set, it does
		// nothing.
		this.executeButton.doClick();
	}

	@Override
	public QosReport getReport() {
		return this.qosReport;
	}

	@Override
    public void executeReport() {
		// Behaves the same as clickExecuteButton.
		this.executeButton.doClick();
    }
}
