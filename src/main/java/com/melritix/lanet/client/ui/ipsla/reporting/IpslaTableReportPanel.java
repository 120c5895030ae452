package com.melritix.lanet.client.ui.ipsla.reporting;

import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.swing.JidePopupMenu;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.dashboard.IpslaReportPopupAction;
import com.melritix.lanet.client.ui.reporting.ReportingFrame;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportType;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.ipsla.reporting.IpslaReportParams;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaReportResult;
import com.melritix.lanet.commons.remote.reporting.request.ReportAdvisory;

import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Comparator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * This is the base class for an IPSLA report panel that uses a table to present the report data.
 *
 * @param <R> the report type
 * @param <S> the report selection
 * @param <V> the report result
 */
public abstract class IpslaTableReportPanel<R extends IpslaReport, S extends IpslaReportSelection, V extends IpslaReportResult>
    extends JPanel implements IpslaReportPanel<R, S, V> {

    private Window parent;
    private SortableTable table;
    private ClientServices services;
    private R report;
    private V result;
    /**
     * The params the report held when setReport ran; resetCustomReportParams restores them.
     */
    private IpslaReportParams originalReportParams;

    /**
     * Sorts the table, if one is set, descending by the "Normal", "Warning" or "Errors" column
     * according to the given sort order. Any other sort order sorts by the "Normal" column.
     *
     * @param sortOrder the sort order
     */
    public void sortTable(IpslaReportSortOrder sortOrder) {
        // Does nothing while no table is set, so it is safe to call before createTable.
        ValidationUtils.checkNull(sortOrder);

        if (table != null) {
            // Clears any earlier sort so that only the chosen column orders the rows.
            table.unsort();

            // These names must match the model's column labels, such as those in
            // IpslaSystemHealthTableModel, because the sort finds its column by name.
            String columnName = "Normal";

            switch (sortOrder) {
                case WARNING:
                    columnName = "Warning";
                    break;
                case ERRORS:
                    columnName = "Errors";
                    break;
                default:
                    break;
            }
            table.sortColumn(columnName, false, false);
        }
    }

    /**
     * This is used to make the table because most of the derived class, has the same table properties
     *
     * @param model the model value to create the table
     * @return the sortable table for the report
     */
    public SortableTable createTable(TableModel model) {
        // Wraps the model so sorting changes only the view order. Model rows keep their order,
        // which is why row lookups go through getActualRowAt.
        SortableTableModel stm = new SortableTableModel(model) {
            @Override
            protected Comparator getComparator(int column) {
                // The device column holds HistoricalDeviceInfo2 objects, so it sorts by device
                // system name. The index comes from IpslaOverallHealthTableModel and is applied to
                // whichever model is passed in.
                if (IpslaOverallHealthTableModel.DEVICE_COLUMN == column) {
                    return new Comparator<HistoricalDeviceInfo2>() {
                        @Override
                        public int compare(HistoricalDeviceInfo2 o1, HistoricalDeviceInfo2 o2) {
                            return (o1.getDeviceSystemName()).compareTo(o2.getDeviceSystemName());
                        }
                    };
                } else {
                    return super.getComparator(column);
                }
            }
        };
        SortableTable table = new SortableTable(stm);
        table.setFont(ReportViewConstants.TABLE_FONT);
        table.getTableHeader().setFont(ReportViewConstants.TABLE_FONT);
        table.setNestedTableHeader(true);
        table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Must be stored before the next three calls, which all read the table through the field
        // or getTable.
        setTable(table);

        initColumnWidth();

        applyDefaultCellRenderer();

        // A new table starts sorted descending by the "Normal" column.
        sortTable(IpslaReportSortOrder.PASSING);

        return table;
    }

    /**
     * Apply the default cell renderer to every column of the table
     */
    public void applyDefaultCellRenderer() {
        // One renderer instance is shared by every column, so requires the table to have been set.
        IpslaReportTableCellRenderer ensReport = new IpslaReportTableCellRenderer();
        TableColumnModel cmodel = table.getColumnModel();
        for (int colIdx = 0; colIdx < cmodel.getColumnCount(); colIdx++) {
            TableColumn column = cmodel.getColumn(colIdx);
            column.setCellRenderer(ensReport);
        }
    }

    /**
     * Initialise the preferred widths of the table's columns
     */
    public void initColumnWidth() {
        TableColumnModel columnModel = getTable().getColumnModel();
        // Assumes at least five columns. Column 1 and any columns after 4 keep their default
        // width.
        columnModel.getColumn(0).setPreferredWidth(30);
        columnModel.getColumn(2).setPreferredWidth(125);
        columnModel.getColumn(3).setPreferredWidth(100);
        columnModel.getColumn(4).setPreferredWidth(125);
    }

    public SortableTable getTable() {
        return table;
    }

    public void setTable(SortableTable table) {
        this.table = table;
    }

    /**
     * Common getter for services
     */
    public ClientServices getServices() {
        return services;
    }

    /**
     * Common setter for services
     */
    public void setServices(ClientServices services) {
        this.services = services;
    }

    /**
     * Get the report which has been set
     */
    @Override
    public R getReport() {
        return report;
    }

    /**
     * Set the report into this report panel
     */
    @Override
    public void setReport(R report) {
        // report must not be null. Its current params are kept as the originals to reset to.
        this.report = report;
        originalReportParams = report.getReportParams();
    }

    /**
     * Method that attach the time series report popup action to the IpslaOverallHealth and IpslaSystemHealth tables.
     *
     * @param sortableTable   the table to add the listener to
     * @param model           the model for our table
     * @param deviceInfoIndex index of the column holding the HistoricalDeviceInfo object for the table row
     * @param idColumn        index of the column holding the IPSLA config ID for the table row
     * @param typeColumn      index of the column holding the IPSLA config Type for the table row
     */
    public void attachTimeSeriesAction(final SortableTable sortableTable, final TableModel model,
                                       final int deviceInfoIndex, final int idColumn, final int typeColumn) {
        sortableTable.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent event) {
                // Some platforms report the popup trigger on press rather than release.
                mouseReleased(event);
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                if (event.isPopupTrigger()) {
                    // Retrieve the selected object and if the type conforms to the columns we want, show the popup menu
                    JTable table = (JTable) event.getSource();

                    // rowAtPoint returns a view row, or -1 outside any row. getActualRowAt maps it
                    // to the model row, because the model passed in is not sorted.
                    int selectedRow = table.rowAtPoint(event.getPoint());
                    int actualRow = sortableTable.getActualRowAt(selectedRow);
                    if (actualRow >= 0) {

                        // IPSLA config id
                        Object value = model.getValueAt(actualRow, idColumn);
                        // The ID cell must not be null; its text becomes the IPSLA ID of the time
                        // series selection.
                        String ipslaId = value.toString();

                        //IPSLA test type
                        Object ipslaTypeObject = model.getValueAt(actualRow, typeColumn);
                        // A row whose type cell does not hold an IpSla.Type gets no popup.
                        if (!(ipslaTypeObject instanceof IpSla.Type)) {
                            return;
                        }
                        IpSla.Type type = (IpSla.Type) ipslaTypeObject;

                        // HistoricalDeviceInfo value
                        HistoricalDeviceInfo2 historicalDeviceInfo = (HistoricalDeviceInfo2) model.getValueAt(actualRow, deviceInfoIndex);
                        IpslaReportType reportType = IpslaReportType.SINGLE_TEST_TIME_SERIES;

                        R report = getReport();
                        // The device column must hold HistoricalDeviceInfo2 or null, as
                        // IpslaSystemHealthTableModel.getValueAt provides. A null device means no
                        // popup, and a model that returns a name string here would fail the cast
                        // above.
                        if (null != historicalDeviceInfo) {
                            final JidePopupMenu jidePopupMenu = new JidePopupMenu();
                            IpslaTSReportSelection selection = null;

                            //Custom report and default report
                            if (ReportRange.CUSTOM == report.getReportRange()) {
                                // A custom range passes explicit start and end dates; any other
                                // range is passed as it is.
                                selection = new IpslaTSReportSelection(reportType, report.getStartDate(), report.getEndDate(),
                                    IpslaReportSortOrder.PASSING, historicalDeviceInfo.getDeviceSerial(), ipslaId, type);

                            } else {
                                selection = new IpslaTSReportSelection(reportType, report.getReportRange(), IpslaReportSortOrder.PASSING,
                                    historicalDeviceInfo.getDeviceSerial(), ipslaId, type);
                            }
                            // The time series report reuses the threshold settings of the current
                            // report.
                            selection.setIpslaThresholdSettings(report.getThresholdSettings());
                            jidePopupMenu.add(new IpslaReportPopupAction(getServices(), ReportViewConstants.SHOW_TS_REPORT, selection));
                            jidePopupMenu.show(event.getComponent(), event.getX(), event.getY());
                        }
                    }
                }
            }

        });
    }

    public void resetCustomReportParams() {
        // Canned reports keep their params. Only custom reports go back to the params held when
        // setReport ran.
        if (getReport().isCannedReport()) {
            return;
        }
        getReport().setReportParams(originalReportParams);
    }

    /**
     * Saves the report parameters currently shown in the panel
     */
    public abstract void saveReportParams();

    /**
     * Loads the panel's fields
     */
    public abstract void loadFields();

    /**
     * Set the report param into the report
     *
     * @param reportParams the report parameters
     */
    public void setReportParams(IpslaReportParams reportParams) {
        // Requires setReport to have run first; the params are stored as given.
        report.setReportParams(reportParams);
    }

    /**
     * Get a copy of the report param from the report
     *
     * @return the report params, or null if the report has none
     */
    public IpslaReportParams getReportParams() {
        // Returns a new IpslaReportParams instance, so callers work on their own object rather
        // than the one the report holds.
        return report.getReportParams() == null ? null : new IpslaReportParams(report.getReportParams());
    }

    /**
     * Get the current report param from UI
     *
     * @return the current selected report parameters
     */
    public abstract IpslaReportParams getCurrentReportParams();

    /**
     * Get the result value
     */
    @Override
    public V getResult() {
        return result;
    }

    /**
     * Set the result value for this report panel
     *
     * @param result the result to update
     */
    public void setResult(V result) {
        ValidationUtils.checkNull(result);
        this.result = result;
        // Advisories reach the user only when the parent is a ReportingFrame; otherwise they are
        // dropped.
        updateReportAdvisories(result.getReportAdvisories());
    }

    /**
     * Cache the parent UI component of this panel
     */
    @Override
    public void setParent(Window parent) {
        ValidationUtils.checkNull(parent);
        this.parent = parent;
    }

    /**
     * This is used when sub classes require to show about the server advisory to end user
     *
     * @param messages the messages to update
     */
    public void updateReportAdvisories(List<ReportAdvisory> messages) {
        if (parent != null && parent instanceof ReportingFrame) {
            ((ReportingFrame) parent).updateReportAdvisoryFrame(messages);
        }
    }
}
