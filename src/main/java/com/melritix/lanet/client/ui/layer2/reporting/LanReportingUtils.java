/*
 * Builds and opens the LAN reporting window and exports what it shows to CSV.
 * createLanReportingFrame assembles a LanReportingFrame holding every canned report and the report
 * manager's custom reports, wires its save, remove, print and export actions, and registers a
 * config listener that is removed again when the window closes. displayLanReportingFrame and
 * drillDownToFlexReport both build the frame through it, then pick a report and show the frame.
 * displayExportToCsvDialogBox checks which panel the frame currently holds and picks one of two
 * CSV writers: a fixed-column writer for bandwidth or drops rows, or a templater-driven writer for
 * the spanning tree state table.
 */
package com.melritix.lanet.client.ui.layer2.reporting;

import com.jidesoft.tree.TreeUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.devicestore.ClientDeviceSystemNameResolver;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dashboard.LanReportButtonAction;
import com.melritix.lanet.client.ui.dialogs.ClientDialogs;
import com.melritix.lanet.client.ui.ipsla.reporting.ReportPanel;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.lan.LanJobListResult;
import com.melritix.lanet.commons.core.lan.LanReportGroupNames;
import com.melritix.lanet.commons.core.lan.LanReportRowBean;
import com.melritix.lanet.commons.core.lan.StpPort;
import com.melritix.lanet.commons.core.lan.reporting.BaseLanReportParams;
import com.melritix.lanet.commons.core.lan.reporting.LanReport;
import com.melritix.lanet.commons.core.lan.reporting.LanReportParams;
import com.melritix.lanet.commons.core.lan.reporting.LanReportType;
import com.melritix.lanet.commons.core.lan.reporting.StpStateReport;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.DeviceSerialResolver;
import com.melritix.lanet.commons.remote.request.LanTimeRangeDeviceVlanParams;
import com.melritix.lanet.server.core.lan.reporting.StpPortStateRowBean;
import com.melritix.lanet.server.core.tech.reporting.GenericTableReportTemplater;
import com.melritix.lanet.server.core.tech.reporting.StpStateReportTemplater;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class LanReportingUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Static helpers only; the private constructor keeps the class from being instantiated.
     */
    private LanReportingUtils() {
    }

    /**
     * Opens a reporting window preloaded with parameters for the given device and centred on the
     * main frame; both arguments are null-checked before anything is built.
     */
    public static void displayLanReportingFrame(ClientServices services, DeviceSerial serial) {
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(serial);

        LanReportingFrame frame = createLanReportingFrame(services, new LanReportParams(serial));

        frame.setLocationRelativeTo(services.getClientActions().getMainFrame());
        frame.setVisible(true);
    }

    /**
     * cachedParams may be null, in which case nothing is cached and the frame keeps its own
     * defaults. The first canned report is always selected here, so callers that want another
     * report select it afterwards.
     */
    private static LanReportingFrame createLanReportingFrame(ClientServices services, BaseLanReportParams cachedParams) {

        Collection<CustomReport> reports = LanReportsCollection.getAllCannedReports();

        // The cast through Object relies on getAllCannedReports returning an ImmutableList. Index
        // 0 is the report for the first LanReportType constant, and the cast to LanReport holds
        // only when that constant is BANDWIDTH or DROPS, because SPANNING_TREE_STATE yields a
        // StpStateReport.
        LanReport report = (LanReport) ((ImmutableList) (Object) reports).get(0);

        LanReportingFrame frame = new LanReportingFrame(services, new LanReportPanelFactory(services));

        frame.addCannedReports(reports);
        frame.addCustomLanReports(services.getReportManager().getCustomReports());

        frame.configureSearchField();

        if (cachedParams != null) {
            frame.cacheReportParams(cachedParams);
        }

        frame.selectReport(report);

        frame.setSaveAction(new LanReportSaveAction(services, frame));
        frame.setSaveAsAction(new LanReportSaveAsAction(services, frame));

        LanReportRemoveAction removeAction = new LanReportRemoveAction(services, frame);
        // Canned reports cannot be removed, so the remove action starts disabled whenever the
        // initially selected report is canned.
        removeAction.setEnabled(!report.isCannedReport());
        frame.setRemoveAction(removeAction);

        frame.setPrintAction(new LanReportPrintAction(services, frame));
        frame.setExportAction(new LanReportExportToCsvAction(services, frame));

        // The listener is kept in a final local so the window-closing handler can unregister the
        // very same instance; without that removal the config manager would keep a reference to
        // the closed frame.
        final SdfConfigListener listener = new LanCustomReportListener(frame);
        services.getSdfConfigManager().addSdfConfigListener(listener);

        // Expands every node so all report groups are visible when the window opens.
        TreeUtils.expandAll(frame.getReportsTree());

        // The size is set here, before callers position the frame relative to the main frame.
        frame.setSize(new Dimension(1200, 768));
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                services.getSdfConfigManager().removeSdfConfigListener(listener);
            }
        });
        return frame;
    }

    /**
     * Wraps a LanReportButtonAction in a menu item; all three arguments are required.
     */
    public static JMenuItem createLanReportsMenu(String label, ClientServices services, DeviceSerialResolver deviceSerialResolver) {
        ValidationUtils.checkNull(label);
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(deviceSerialResolver);
        JMenuItem lanReportsItem = new JMenuItem(new LanReportButtonAction(label, services, deviceSerialResolver));
        return lanReportsItem;
    }

    /**
     * Walks up the Swing hierarchy from c and returns null when c is not inside a
     * LanReportingFrame.
     */
    public static LanReportingFrame getReportFrame(Component c) {
        ValidationUtils.checkNull(c);
        return (LanReportingFrame) SwingUtilities.getAncestorOfClass(LanReportingFrame.class, c);
    }

    /**
     * A LanReportPanel has its row beans written directly, while a BaseLanReportPanel must be
     * showing the spanning tree state report and is exported through a templater built from its
     * results table. Empty results show a message instead of a file prompt, and a cancelled file
     * prompt writes nothing.
     */
    public static void displayExportToCsvDialogBox(
            final ClientPreferences preferences,
            final HistoricalDeviceInfoService historicalDeviceInfoService,
            final LanReportingFrame frame) {
        ValidationUtils.checkNull(frame);

        final ReportPanel<?> reportPanel = frame.getReportPanel();

        if (reportPanel instanceof LanReportPanel) {
            LanReportPanel panel = (LanReportPanel) reportPanel;

            LanReportType reportType = panel.getReport().getReportType();
            LanReportGroupNames groupName = panel.getReport().getGroupName();

            // Checked before prompting, so the user is never asked for a file when there is
            // nothing to write.
            if (panel.getLanReportRowBeans().size() == 0) {
                JOptionPane.showMessageDialog(frame, "No data has been generated for report.");
                return;
            }

            File file = ClientDialogs.promptExportLanReportData(preferences, frame);
            if (file != null) {
                try {
                    LanReportingUtils.generateReportCSV(file, panel.getLanReportRowBeans(), groupName, reportType);
                } catch (Exception e) {
                    // Write failures are only logged here; I/O errors have already been shown to
                    // the user inside generateReportCSV.
                    LOGGER.error(e.getMessage(), e);
                }
            }
        } else if (reportPanel instanceof BaseLanReportPanel) {
            BaseLanReportPanel panel = (BaseLanReportPanel) reportPanel;
            LanReportType reportType = panel.getReport().getReportType();
            // Only the spanning tree state report has an export path for a BaseLanReportPanel; any
            // other type is rejected.
            if (reportType != LanReportType.SPANNING_TREE_STATE) {
                throw new IllegalArgumentException("Unsupported LAN report type: " + reportType.name());
            }
            LanJobListResult<StpPort> reportResults = (LanJobListResult<StpPort>) panel.getReportResults();
            // Results are null until the report has been executed, which is the no-data case for
            // this panel.
            if (reportResults == null) {
                JOptionPane.showMessageDialog(frame, "No data has been generated for report.");
                return;
            }
            // These are the time range, device and VLAN parameters that produced the results; the
            // templater receives them together with the report name.
            LanTimeRangeDeviceVlanParams reportParams = (LanTimeRangeDeviceVlanParams) reportResults.getRequest()
                    .getRequestParams();

            StpStateReportResultsPanel resultsPanel = (StpStateReportResultsPanel) panel.getReportResultsPanel();
            // Rows are taken from the results panel's table rather than the raw results, and the
            // panel's column order goes to the templater as well.
            List<StpPortStateRowBean> tableBeans = resultsPanel.getTableData();
            if (tableBeans.isEmpty()) {
                JOptionPane.showMessageDialog(frame, "No data has been generated for report.");
                return;
            }

            ClientDeviceSystemNameResolver systemNameResolver = new ClientDeviceSystemNameResolver(historicalDeviceInfoService);
            GenericTableReportTemplater templater = new StpStateReportTemplater(
                    systemNameResolver,
                    preferences.getUseDeviceNamePreference(),
                    panel.getReport().getName(),
                    reportParams,
                    resultsPanel.getColumnOrder(),
                    tableBeans);

            File file = ClientDialogs.promptExportLanReportData(preferences, frame);
            if (file != null) {
                try {
                    generateReportCsv(file, templater);
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        } else {
            // Any other panel kind is rejected with an exception rather than a message to the
            // user.
            throw new IllegalArgumentException("Frame does not contain a recognized panel");
        }
    }

    /**
     * Writes a header, one line per bean and a final Total line in UTF-8, with the platform line
     * separator between lines and none after Total. Columns are interface name, then device name
     * only for the SYSTEM group, then in and out values labelled as Kbps bandwidth for BANDWIDTH
     * and as drops for any other type.
     */
    private static void generateReportCSV(
            File file,
            List<LanReportRowBean> beans,
            LanReportGroupNames groupName,
            LanReportType reportType) throws Exception {

        ValidationUtils.checkNull(file);
        ValidationUtils.checkNull(beans);
        ValidationUtils.checkNull(groupName);
        ValidationUtils.checkNull(reportType);

        // Try-with-resources closes the writer before the stream; an IOException, including
        // failure to open the file, is shown in an error dialog and not rethrown.
        try (OutputStream out = new FileOutputStream(file);
             Writer writer = new OutputStreamWriter(out, "utf-8")) {
            String lf = System.getProperty("line.separator");

            String header = "Interface Name,";
            if (groupName.equals(LanReportGroupNames.SYSTEM)) {
                header += "Device Name,";
            }
            if (reportType.equals(LanReportType.BANDWIDTH)) {
                header += "Input Bandwidth (Kbps),Output Bandwidth (Kbps)";
            } else {
                header += "Input Drops,Output Drops";
            }
            writer.write(header);
            writer.write(lf);

            // Running sums, not averages: each bean's averages are added up for the Total line.
            // For example, rows with inputs 1.5 and 2.5 give a Total input of 4.0.
            float averageIn = 0;
            float averageOut = 0;

            for (int i = 0; i < beans.size(); i++) {
                // Values are written unquoted and unescaped, joined by commas.
                writer.write(beans.get(i).getInterfaceName() + ",");

                if (groupName.equals(LanReportGroupNames.SYSTEM)) {
                    writer.write(beans.get(i).getDeviceName() + ",");
                }

                writer.write(beans.get(i).getAverageIn() + ",");
                averageIn += beans.get(i).getAverageIn();
                writer.write("" + beans.get(i).getAverageOut());
                averageOut += beans.get(i).getAverageOut();
                writer.write(lf);
            }

            // For SYSTEM the extra empty cell sits under the device name column, keeping the
            // totals aligned under the in and out columns.
            String line = "Total,";
            if (groupName.equals(LanReportGroupNames.SYSTEM)) {
                line += ",";
            }
            line += averageIn + "," + averageOut;

            writer.write(line);
        } catch (java.io.IOException e) {
            // A null parent shows the dialog without an owner window.
            JOptionPane.showMessageDialog(null, "Error encountered while saving file:\n" + e.getMessage(), "Error Exporting CSV", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Writes the templater's headers and then each data row as comma-joined lines, each ended by
     * the platform line separator, in UTF-8. Commas are written only when hasNext says another
     * value follows, so no line ends with a trailing comma.
     */
    private static void generateReportCsv(File file, GenericTableReportTemplater templater) {

        ValidationUtils.checkNull(file);
        ValidationUtils.checkNull(templater);

        try {
            final String lf = System.getProperty("line.separator");

            // Nested finally blocks flush and close the writer and then the stream even when
            // writing fails; any IOException from opening, writing or closing reaches the catch
            // below and is shown in an error dialog.
            final OutputStream out = new FileOutputStream(file);
            try {
                Writer writer = new OutputStreamWriter(out, "utf-8");
                try {
                    List<String> headerNames = templater.getTableHeaders();
                    for (ListIterator<String> iterator = headerNames.listIterator(); iterator.hasNext(); ) {
                        String headerName = iterator.next();
                        writer.write(headerName);
                        if (iterator.hasNext()) {
                            writer.write(",");
                        }
                    }
                    writer.write(lf);

                    List<List<String>> tableData = templater.getTableData();
                    for (List<String> tableRow : tableData) {
                        for (ListIterator<String> iterator1 = tableRow.listIterator(); iterator1.hasNext(); ) {
                            String columnData = iterator1.next();
                            writer.write(columnData);
                            if (iterator1.hasNext()) {
                                writer.write(",");
                            }
                        }
                        writer.write(lf);
                    }
                } finally {
                    writer.flush();
                    writer.close();
                }
            } finally {
                out.flush();
                out.close();
            }
        } catch (IOException e) {
            JOptionPane.showMessageDialog(null, "Error encountered while saving file:\n" + e.getMessage(), "Error Exporting CSV", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Opens a new reporting window with defaultParams cached, selects the canned report for the
     * given type and runs it at once. Nothing happens when the license features are missing or
     * historical flow is not supported.
     */
    public static void drillDownToFlexReport(ClientServices clientServices, LanReportType type,
                                             BaseLanReportParams defaultParams) {

        if (clientServices.getClientLicensePropertiesService().getLicenseFeatures() == null ||
                !clientServices.getClientLicensePropertiesService().getLicenseFeatures().isHistoricalFlowSupported()) {
            return;
        }

        LanReportingFrame frame = createLanReportingFrame(clientServices, defaultParams);

        Collection<CustomReport> reports = LanReportsCollection.getAllCannedReports();

        CustomReport report = null;

        // Linear search by name; getAllCannedReports names every report after its type's display
        // name, so each type finds its own report.
        for (int i = 0; i < reports.size(); i++) {
            report = (CustomReport) ((ImmutableList) (Object) reports).get(i);
            if (report.getName().equals(type.getDisplayName())) {
                break;
            }
        }

        // report can stay null only when the canned collection is empty.
        if (report == null) {
            return;
        }

        // Replaces the default selection made in createLanReportingFrame before the frame is
        // shown.
        frame.selectReport(report);
        frame.setLocationRelativeTo(clientServices.getClientActions().getMainFrame());
        frame.setVisible(true);

        // Execution is triggered only after the frame is visible. A LanReportPanel is clicked
        // directly, and for the STP report the panel is cast to BaseLanReportPanel.
        if (frame.getReportPanel() instanceof LanReportPanel) {
            ((LanReportPanel) frame.getReportPanel()).clickExecuteButton();
        } else if (report instanceof StpStateReport) {
            ((BaseLanReportPanel) frame.getReportPanel()).clickExecuteButton();
        }
    }
}
