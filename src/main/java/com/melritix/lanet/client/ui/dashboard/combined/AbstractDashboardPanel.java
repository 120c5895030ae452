/*
 * Shared base for dashboard panels. It builds a white strip of four time-interval buttons, a label
 * that shows the data window, and a helper for the placeholder topology shown when there is no
 * license. Clicking any button sets it in the selected font and the others in the normal font.
 * Subclasses supply addListeners and removeListeners. activate and deactivate call these only
 * while licenseEnabled is true, and record the result in isActive.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.jidesoft.swing.JideButton;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.TabType;
import com.melritix.lanet.client.ui.qos.system.QosSystemTopology;
import com.melritix.lanet.client.ui.topology.layout.TopologyLayouts;
import com.melritix.lanet.client.ui.topology.system.NoLicenseSystemTopologyPanel;
import com.melritix.lanet.client.ui.topology.system.QosSystemTopologyController;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardInterval;
import com.melritix.lanet.commons.core.report.ReportViewConstants;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

abstract class AbstractDashboardPanel extends JPanel {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Value given to setAnchorAtCenter on every no-license topology built here.
	 */
	private static final boolean SYSTEM_TOPOLOGY_ANCHOR_AT_CENTER = false;

	final ClientServices services;

	/**
	 * Set by activate and cleared by deactivate, but only while licenseEnabled is true; read
	 * through isActive().
	 */
	private boolean isActive = false;

	/**
	 * False when the license is not enabled; activation and deactivation are then skipped.
	 */
	protected boolean licenseEnabled = true;

	/**
	 * Time interval buttons.
	 */
	final JideButton fifteenMinutesButton;
	final JideButton thirtyMinutesButton;
	final JideButton oneHourButton;
	final JideButton fourHoursButton;
	/**
	 * Holds the same four buttons in display order, so highlightTimeButton can reset every button
	 * except the clicked one.
	 */
	private final List<JideButton> buttonsList;

	/**
	 * Panel that contains the time interval buttons.
	 */
	final JPanel buttonPanel;

	final JLabel timeLabel = new JLabel(""); //$NON-NLS-1$

	/**
	 * Date and time are formatted separately so getInterval can join them as "date, time". The hh
	 * and a pattern gives a 12-hour clock, so 14:05:09 renders as 02:05:09 PM.
	 */
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("hh:mm:ss a"); //$NON-NLS-1$
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yy"); //$NON-NLS-1$
	/**
	 * Shown by clearTimeLabel while no data window is known.
	 */
	static final String WAITING_MESSAGE = "Waiting for dashboard data..."; //$NON-NLS-1$

	public AbstractDashboardPanel(ClientServices services) {
		super();
		// Checked up front because createNoLicenseSystemTopologyPanel needs services later.
		if (services == null) {
			throw new IllegalArgumentException("services is null");
		}
		this.services = services;

		// Build the panel that holds the time interval buttons.
		buttonPanel = new JPanel();
		buttonPanel.setBackground(Color.WHITE);

		fifteenMinutesButton = customizeButton(AlertsDashboardInterval.FIFTEEN_MINUTES.getDisplayName());
		buttonPanel.add(fifteenMinutesButton);
		thirtyMinutesButton = customizeButton(AlertsDashboardInterval.THIRTY_MINUTES.getDisplayName());
		buttonPanel.add(thirtyMinutesButton);
		oneHourButton = customizeButton(AlertsDashboardInterval.ONE_HOUR.getDisplayName());
		buttonPanel.add(oneHourButton);
		fourHoursButton = customizeButton(AlertsDashboardInterval.FOUR_HOURS.getDisplayName());
		buttonPanel.add(fourHoursButton);

		// Buttons are listed in the same order they were added to buttonPanel.
		buttonsList = new ArrayList<>();
		buttonsList.add(fifteenMinutesButton);
		buttonsList.add(thirtyMinutesButton);
		buttonsList.add(oneHourButton);
		buttonsList.add(fourHoursButton);

		timeLabel.setFont(ReportViewConstants.SELECTED_TIME_LABEL_FONT);
	}

	/**
	 * The click listener reads buttonsList only when it fires, which is after the constructor has
	 * filled the list. The last setFont wins, so buttons start in TIME_LABEL_FONT.
	 */
	JideButton customizeButton(String displayString) {
		final JideButton button = new JideButton();
		button.setFont(ReportViewConstants.SELECTED_TIME_LABEL_FONT);
		button.setFont(ReportViewConstants.TIME_LABEL_FONT);
		button.setButtonStyle(3);
		button.setText(displayString);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				highlightTimeButton(button);
			}
		});

		return button;
	}

	/**
	 * Uses equals, so only the given button ends in SELECTED_TIME_LABEL_FONT and every other
	 * listed button goes back to TIME_LABEL_FONT. A button that is not in buttonsList still gets
	 * the selected font.
	 */
	protected void highlightTimeButton(JideButton button) {
		for (JideButton component : buttonsList) {
			if (!component.equals(button)) {
				component.setFont(ReportViewConstants.TIME_LABEL_FONT);
			}
		}
		button.setFont(ReportViewConstants.SELECTED_TIME_LABEL_FONT);
	}

	/**
	 * Takes epoch milliseconds for both ends and returns "date, time to date, time", formatted
	 * with DATE_FORMAT and TIME_FORMAT in the default time zone.
	 */
	String getInterval(long start, long end) {
		Date startDate = new Date(start);
		Date endDate = new Date(end);

		String startDateString = DATE_FORMAT.format(startDate);
		String endDateString = DATE_FORMAT.format(endDate);
		String startTimeString = TIME_FORMAT.format(startDate);
		String endTimeString = TIME_FORMAT.format(endDate);

		return startDateString + ", " + startTimeString + " to " + endDateString + ", " + endTimeString; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Both ends are null-checked before the text is built. The long overload wraps its values in
	 * Dates and comes here.
	 */
	void setTimeLabel(Date start, Date end) {
		ValidationUtils.checkNull(start);
		ValidationUtils.checkNull(end);
		timeLabel.setText(getInterval(start.getTime(), end.getTime()));
	}

	void setTimeLabel(long start, long end) {
		setTimeLabel(new Date(start), new Date(end));
	}

	/**
	 * Replaces any interval text with the waiting message until the next setTimeLabel call.
	 */
	void clearTimeLabel() {
		timeLabel.setText(WAITING_MESSAGE);
	}

	/**
	 * Builds a blank topology with the no-license layout and names it after the tab. It then wraps
	 * the topology in a controller and a panel, and applies the anchor setting afterwards.
	 */
	protected NoLicenseSystemTopologyPanel createNoLicenseSystemTopologyPanel(TabType tabType) {
		QosSystemTopology blankSystemTopology = new QosSystemTopology(TopologyLayouts.getNoLicenseSystemLayout());
		QosSystemTopologyController controller = new QosSystemTopologyController(blankSystemTopology);
		blankSystemTopology.setName(tabType.getDisplayName());
		NoLicenseSystemTopologyPanel noLicenseSystemTopologyPanel = new NoLicenseSystemTopologyPanel(tabType, controller, services);
		blankSystemTopology.setAnchorAtCenter(SYSTEM_TOPOLOGY_ANCHOR_AT_CENTER);

		return noLicenseSystemTopologyPanel;
	}

	/**
	 * Does nothing when licenseEnabled is false: isActive keeps its value and addListeners is not
	 * called.
	 */
	protected void activate() {
		if (licenseEnabled) {
			isActive = true;
			LOGGER.debug("activate dashboard panel: {}", () -> getClass().getSimpleName());
			addListeners();
		}
	}

	/**
	 * Mirrors activate. With no license nothing changes; otherwise isActive is cleared before
	 * removeListeners runs.
	 */
	protected void deactivate() {
		if (licenseEnabled) {
			isActive = false;
			LOGGER.debug("deactivate dashboard panel: {}", () -> getClass().getSimpleName());
			removeListeners();
		}
	}


	public boolean isActive() {
		return isActive;
	}

	/**
	 * Hooks called by activate and deactivate. ComboChangedListener also calls them back to back,
	 * without the license check.
	 */
	public abstract void addListeners();
	public abstract void removeListeners();
}
