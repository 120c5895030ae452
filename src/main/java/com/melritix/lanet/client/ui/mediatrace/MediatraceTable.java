/*
 * Shows a mediatrace table model in a sortable single-selection grid whose columns are found by
 * their display-name headers and given widths and unit renderers. The IP protocol passed in
 * decides whether the RTP jitter and loss columns or the round-trip delay and lost-event columns
 * are configured; the other columns are set up in every case. A right click opens a lazily built
 * popup whose one action exports the data. That action asks for a CSV file, forces the extension,
 * confirms overwrites and then hands the file to the model's saveData. Model events arrive through
 * ModelSubscriber but are ignored.
 */
package com.melritix.lanet.client.ui.mediatrace;

import com.jidesoft.grid.JideTable;
import com.jidesoft.grid.SortableTable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.renderer.DscpCellRenderer2;
import com.melritix.lanet.client.ui.netflow.renderer.KiloBpsCellRenderer;
import com.melritix.lanet.commons.core.formatter.UnitDisplayCustomFormatter;
import com.melritix.lanet.commons.core.formatter.UnitDisplayFormatter;
import com.melritix.lanet.commons.core.msi.xml.IpProtocol;
import com.melritix.lanet.commons.ui.dialogs.SDFOverwriteConfirmDialog;
import com.melritix.lanet.commons.ui.netflow.renderer.DisplayFormatterCellRenderer;
import com.melritix.lanet.commons.util.GenericFileFilter;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

public class MediatraceTable extends SortableTable implements ModelSubscriber
{
    private static final long serialVersionUID = 4262150427440432460L;

    /**
     * Kept so the export action can hand the chosen file to the model.
     */
    private final MediatraceTableModel model;

    /**
     * Built on the first right click and reused afterwards.
     */
    protected JPopupMenu popup;
    private final ClientServices clientServices;

    public MediatraceTable(MediatraceTableModel model, ClientServices clientServices)
    {
        // Defaults to UDP, so the RTP column setup is applied.
        this(model, clientServices, IpProtocol.UDP);
    }

    public MediatraceTable(MediatraceTableModel model, ClientServices clientServices, IpProtocol ipProtocol)
    {
        super(model);
        this.model = model;
        this.clientServices = clientServices;
        setColumnAutoResizable(true);
        getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        setAutoResizeMode(JideTable.AUTO_RESIZE_OFF);
        sortColumn(1);

        // initializeTable looks up columns by header text, and JTable's getColumn throws
        // IllegalArgumentException when no column has that identifier. The model must therefore
        // expose a column for each display name used for the chosen protocol.
        initializeTable(ipProtocol);

        // Activate the table header
        getTableHeader().setReorderingAllowed(true);
        setSortable(true);

        // Only right clicks act; events without a position are dropped before the popup is shown
        // at the click point.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent mouseEvent)
            {
                if ( mouseEvent == null ) {
                    return;
                }
                if ( mouseEvent.getPoint() == null ) {
                    return;
                }

                if (SwingUtilities.isRightMouseButton(mouseEvent)) {
                    if (popup == null) {
                        createPopup();
                    }
                    popup.show(MediatraceTable.this, mouseEvent.getX(), mouseEvent.getY());
                }
            }
        });
    }

    private void initializeTable(IpProtocol ipProtocol)
    {
        // Set up the column widths
        getColumn(MediatraceTableColumn.DEVICE.getDisplayName()).setPreferredWidth(115);
        getColumn(MediatraceTableColumn.INGRESS_INTERFACE.getDisplayName()).setPreferredWidth(60);
        getColumn(MediatraceTableColumn.EGRESS_INTERFACE.getDisplayName()).setPreferredWidth(60);
        getColumn(MediatraceTableColumn.IP_PACKET_DROPS.getDisplayName()).setPreferredWidth(90);
        getColumn(MediatraceTableColumn.IP_PACKET_DROP_REASON.getDisplayName()).setPreferredWidth(120);
        getColumn(MediatraceTableColumn.DSCP.getDisplayName()).setPreferredWidth(60);
        getColumn(MediatraceTableColumn.DSCP.getDisplayName()).setCellRenderer(new DscpCellRenderer2());
        getColumn(MediatraceTableColumn.MEDIA_BIT_RATE.getDisplayName()).setPreferredWidth(80);
        getColumn(MediatraceTableColumn.MEDIA_BIT_RATE.getDisplayName()).setCellRenderer(new KiloBpsCellRenderer());
        getColumn(MediatraceTableColumn.IP_BIT_RATE.getDisplayName()).setPreferredWidth(70);
        getColumn(MediatraceTableColumn.IP_BIT_RATE.getDisplayName()).setCellRenderer(new KiloBpsCellRenderer());
        getColumn(MediatraceTableColumn.TRACE_RTT.getDisplayName()).setPreferredWidth(60);
        getColumn(MediatraceTableColumn.TRACE_RTT.getDisplayName()).setCellRenderer(new DisplayFormatterCellRenderer(new UnitDisplayFormatter("ms")));

        // Protocols other than UDP and TCP get only the common columns configured above.
        if (ipProtocol == IpProtocol.UDP)
        {
            getColumn(MediatraceTableColumn.RTP_JITTER.getDisplayName()).setPreferredWidth(60);
            getColumn(MediatraceTableColumn.RTP_JITTER.getDisplayName()).setCellRenderer(new DisplayFormatterCellRenderer(new UnitDisplayCustomFormatter("ms", 2)));
            getColumn(MediatraceTableColumn.RTP_PACKET_LOST.getDisplayName()).setPreferredWidth(90);
            getColumn(MediatraceTableColumn.RTP_PACKET_LOSS.getDisplayName()).setPreferredWidth(105);
            getColumn(MediatraceTableColumn.RTP_PACKET_LOSS.getDisplayName()).setCellRenderer(new DisplayFormatterCellRenderer(new UnitDisplayCustomFormatter("%", 2)));

        }
        else if (ipProtocol == IpProtocol.TCP)
        {
            getColumn(MediatraceTableColumn.RTT_DELAY.getDisplayName()).setPreferredWidth(60);
            getColumn(MediatraceTableColumn.RTT_DELAY.getDisplayName()).setCellRenderer(new DisplayFormatterCellRenderer(new UnitDisplayCustomFormatter("ms", 2)));
            getColumn(MediatraceTableColumn.LOST_EVENT_COUNT.getDisplayName()).setPreferredWidth(90);
        }

    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column)
    {
        return super.getCellRenderer(row, column);
    }

    private void createPopup()
    {
        popup = new JPopupMenu();
        popup.add(new AbstractAction("Export Data") {

            // Only the CSV filter is offered because the all-files filter is turned off, and the
            // dialog opens in the application data directory.
            public void actionPerformed(ActionEvent ae) {
                JFileChooser chooser = new JFileChooser();
                chooser.setAcceptAllFileFilterUsed(false);
                chooser.setCurrentDirectory(clientServices.getFileLocations().getAppDataDir());
                GenericFileFilter filter = new GenericFileFilter();
                filter.setExtension("csv");
                filter.setDescription("*.csv");
                chooser.addChoosableFileFilter(filter);
                chooser.setFileFilter(filter);
                MediatraceTable.this.saveData(chooser);
            }

        });
    }

    private void saveData(JFileChooser chooser)
    {
        int returnVal = chooser.showSaveDialog(UiUtils.getParentWindow(this));
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            try {
                File file = chooser.getSelectedFile();
                // The cast holds because the CSV filter set above is the only one the chooser
                // offers.
                GenericFileFilter genericFilter = (GenericFileFilter)chooser.getFileFilter();
                String ext = genericFilter.getExtension();
                String fileName = file.getAbsolutePath();
                // Appends the filter's extension when it is missing: "report" and "report." both
                // become "report.csv", while "report.csv" is kept as is.
                if ( !fileName.endsWith("."+ext) ) {
                    if ( fileName.endsWith(".") == true ) {
                        file = new File(fileName+ext);
                    } else {
                        file = new File(fileName+"."+ext);
                    }
                }
                if (file.exists()) {
                    int response = SDFOverwriteConfirmDialog.showSDFOverwriteConfirmDialog(file.getName());
                    // Answering no reopens the same chooser by recursion and drops this attempt;
                    // any other answer goes on to overwrite the file.
                    if (response == JOptionPane.NO_OPTION) {
                        saveData(chooser);
                        return;
                    }
                }
                model.saveData(UiUtils.getParentWindow(this), file);
            }
            catch (HeadlessException e) {
                JOptionPane.showMessageDialog(this,
                "Error saving file!\n" + e.getMessage(),
                "Save Data Counts", JOptionPane.ERROR_MESSAGE);
            }
        }
    }


    /**
     * Events are accepted but ignored, so the table changes only through its model.
     */
    public void update(ModelEvent event)
    {
        // No automatic updating
    }

    /**
     * removeAll detaches child components only; the model and the mouse listener stay attached.
     */
    public void cleanUp()
    {
        removeAll();
    }




}
