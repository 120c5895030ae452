/*
 * Swing action that fetches QoS audit data, writes it as four HTML pages into a new temporary
 * folder and shows them in a report window. executeBuildReport runs two blocking steps behind
 * UiUtils progress windows: first a QoSAuditTaskProgressCancellable queries the QoS controller,
 * with status events reaching it through a listener stream whose token travels in the request,
 * then QosGenerateAuditHtmlReportTask writes the pages. The report frame is a static field shared
 * by every instance; initFrame creates it on first display and closeReportWindowInstance discards
 * it. Each instance caches the QoS-capable device list in deviceMap after its first run.
 */
package com.melritix.lanet.client.ui.qos.audit;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.UserDeviceUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.netflow.util.FileNameUtils;
import com.melritix.lanet.commons.core.qos.QosAuditRequest;
import com.melritix.lanet.commons.core.qos.audit.AuditReportData;
import com.melritix.lanet.commons.core.qos.audit.QoSAuditServiceStatusListener;
import com.melritix.lanet.commons.core.qos.audit.QoSAuditTaskProgressCancellable;
import com.melritix.lanet.commons.core.qos.audit.QosAuditReportType;
import com.melritix.lanet.commons.device.vendor.TechnologyType;
import com.melritix.lanet.commons.domain.device.DeviceMap;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QosAuditReportAction extends AbstractAction {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * May be null; it owns the progress windows and the error dialog, and decides how the report
	 * frame is parented.
	 */
	private final Container parentDialog;
	private final ClientServices services;
	/**
	 * Shared by all instances, so every action reuses one window until closeReportWindowInstance
	 * clears it.
	 */
	private static QosAuditHtmlFxReportFrame reportFrame = null;
	private final DeviceMap deviceMap = new DeviceMap();

	public QosAuditReportAction(Container parentDialog, ClientServices services) {
		ValidationUtils.checkNull(services);
		this.parentDialog = parentDialog;
		this.services = services;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// Parent dialog can be NULL since this action is global
		executeBuildReport();
	}

	/**
	 * Creates the shared frame only when none exists: the parent itself if it already is the
	 * report frame, else a frame owned by the parent's enclosing dialog, else one owned by the
	 * main frame. If there is no main frame either, reportFrame stays null.
	 */
	private void initFrame() {
		if (reportFrame == null) {
			if (parentDialog != null) {
				if (parentDialog instanceof QosAuditHtmlFxReportFrame) {
					reportFrame = (QosAuditHtmlFxReportFrame) parentDialog;
				} else {
					Dialog dialogParent = SdfUiUtils.getParentDialog(parentDialog);

					if (dialogParent != null) {
						reportFrame = new QosAuditHtmlFxReportFrame(dialogParent, services);
					} else {
						Frame parentFrame = services.getClientActions().getMainFrame();
						if (parentFrame != null) {
							reportFrame = new QosAuditHtmlFxReportFrame(parentFrame, services);
						}
					}
				}
			} else {
				Frame parentFrame = services.getClientActions().getMainFrame();
				if (parentFrame != null) {
					reportFrame = new QosAuditHtmlFxReportFrame(parentFrame, services);
				}
			}
		}
	}

	/**
	 * Synchronized, so overlapping calls on one instance run one after another, each fetching,
	 * rendering and then showing its report.
	 */
	public synchronized void executeBuildReport() {
		AuditReportData reportData = null;
		Map<QosAuditReportType, File> generatedReports = null;
		try {
			// build the request.
			Date endTime = services.getTimeService().getCurrentDate();
			// The query starts at endTime adjusted by FileNameUtils to a resolution of 86,400,000
			// ms, which is 24 * 60 * 60 * 1000, one day.
			long startTimeInMillis = FileNameUtils.adjustTimeToResolution(endTime.getTime(), 24 * 60 * 60 * 1000L);
			Date startTime = new Date(startTimeInMillis);
			QoSAuditServiceStatusListener qosServiceListener = new QoSAuditServiceStatusListenerImpl();
			// The listener stream ties server status events to qosServiceListener; its token is
			// passed in the request below.
			ClientStreamListenerList<QoSAuditServiceStatusListener> listenerList = services.getQosController().createStreamListenerList(QoSAuditServiceStatusListener.class);
			ClientStreamListenerList.ListenerStream<QoSAuditServiceStatusListener> listenerStream = listenerList.createListenerStream(qosServiceListener);
			List<DeviceSerial> techCapableDevices = deviceMap.getDevices();

			// On the first run, deviceMap records all QoS-capable devices; on every run only those
			// the user may view are added to the list sent with this request.
			if (techCapableDevices.isEmpty()) {
				techCapableDevices = services.getSdfConfigManager()
						.getTechnologyCapableDevices(TechnologyType.QOS);

				for (DeviceSerial serial : techCapableDevices) {
					deviceMap.addDevice(serial);
				}
			}
			// Viewing rights are checked on every run, even when the device list came from the
			// cache.
			Collection<DeviceSerial> allowedDevices = UserDeviceUtils
					.filterViewableDeviceSerials(services, techCapableDevices);
			List<DeviceSerial> devices = new ArrayList<DeviceSerial>(allowedDevices);

			QosAuditRequest request = new QosAuditRequest(
					getClass().toString(),
					devices,
					startTime,
					endTime,
					listenerStream.getStreamToken());

			QoSAuditTaskProgressCancellable queryReportCallable = new QoSAuditTaskProgressCancellable(services.getQosController(), request);
			// Links the listener to the task so status events can drive its progress.
			qosServiceListener.setProgressor(queryReportCallable);

			String title = "Gathering Data For Report...";
			// Picks the Dialog or Frame overload; a null parent goes the Frame way, and a
			// container that is neither type throws ClassCastException, which the generic handler
			// below catches.
			if (parentDialog instanceof Dialog) {
				reportData = UiUtils.runWithBackgroundableTaskWindow(
						queryReportCallable,
						(Dialog) parentDialog,
						title);
			} else {
				reportData = UiUtils.runWithBackgroundableTaskWindow(
						queryReportCallable,
						(Frame) parentDialog,
						title);
			}

			// A null or cancelled result ends the run without rendering or showing anything.
			if (reportData != null && !reportData.isCancelled()) {
				Map<QosAuditReportType, File> fileNames = new EnumMap<QosAuditReportType, File>(QosAuditReportType.class);
				// createTempFile reserves a unique name; the file is then deleted and the same
				// path recreated as a folder.
				File tempFolder = File.createTempFile("_QosAudit", "");
				if (tempFolder.exists()) {
					tempFolder.delete();
				}
				if (tempFolder.mkdir()) {
					// All four pages live in one folder, which cleanupExistingReportFiles relies
					// on when it deletes a report through the parent of any one file.
					fileNames.put(QosAuditReportType.MAIN, File.createTempFile("_QosAudit", ".htm", tempFolder));
					fileNames.put(QosAuditReportType.PERFORMANCE, File.createTempFile("_QosAudit", ".htm", tempFolder));
					fileNames.put(QosAuditReportType.ISSUES, File.createTempFile("_QosAudit", ".htm", tempFolder));
					fileNames.put(QosAuditReportType.POLICIES, File.createTempFile("_QosAudit", ".htm", tempFolder));

					Callable<Map<QosAuditReportType, File>> generateReportCallable = new QosGenerateAuditHtmlReportTask(fileNames, reportData, true);

					title = "Generating Report...";
					if (parentDialog instanceof Dialog) {
						generatedReports = UiUtils.runWithProgressWindow(
								generateReportCallable,
								(Dialog) parentDialog,
								title, true);
					} else {
						generatedReports = UiUtils.runWithProgressWindow(
								generateReportCallable,
								(Frame) parentDialog,
								title, true);
					}

				} else {
					LOGGER.error("Unable to create temporary folder for QoS audit report: " + tempFolder);
				}
			}
		} catch (IOException ioe) {
			LOGGER.error("An error occurred while creating a temporary file used for the QoS audit report", ioe);
		} catch (SecurityException se) {
			LOGGER.error("A security exception occurred while creating a temporary file used for the QoS audit report. The current user might not have sufficient security privileges to write to the user's temporary folder.", se);
		} catch (Exception e) {
			LOGGER.error("Unable to build report", e);
			String message = "An error occured while creating the report.";
			JOptionPane.showMessageDialog(
					parentDialog,
					message,
					"QoS Audit Report",
					JOptionPane.ERROR_MESSAGE);
		}

		// Showing needs both fetched data and written pages. Swing components must be used on the
		// event dispatch thread, so the call is queued there when this method runs on another
		// thread.
		if (reportData != null && generatedReports != null) {
			final AuditReportData finalReportData = reportData;
			final Map<QosAuditReportType, File> finalGeneratedReports = generatedReports;
			if (SwingUtilities.isEventDispatchThread()) {
				showReportWindow(finalReportData, finalGeneratedReports);
			} else {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						showReportWindow(finalReportData, finalGeneratedReports);
					}
				});
			}
		}

	}

	/**
	 * Creates the frame if needed, makes it visible, restores it from the minimized state, raises
	 * it and then hands over the data and page files.
	 */
	private void showReportWindow(AuditReportData reportData, Map<QosAuditReportType, File> reports) {
		this.initFrame();
		if (!reportFrame.isVisible()) {
			reportFrame.setVisible(true);
		}
		if (reportFrame.getState() == Frame.ICONIFIED) {
			reportFrame.setState(Frame.NORMAL);
		}
		reportFrame.toFront();
		reportFrame.setContent(reportData, reports);
	}

	/**
	 * Static so any code can close the shared frame; clearing the field makes the next report
	 * build a new frame.
	 */
	public static void closeReportWindowInstance() {
		if (reportFrame != null) {
			reportFrame.close();
			reportFrame = null;
		}
	}

}
