/*
 * Shows mediatrace RTP metrics with one metric per row. Column 0 keeps the default renderer, while
 * the other columns choose a unit renderer by row index. A right click anywhere on the table opens
 * the export popup from the base class, which is created on first use and then reused. Model
 * events are ignored, so refreshing is up to whoever changes the model.
 */
package com.melritix.lanet.client.ui.mediatrace;

import com.jidesoft.grid.CellStyle;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.renderer.DscpCellRenderer2;
import com.melritix.lanet.client.ui.netflow.renderer.KiloBpsCellRenderer;
import com.melritix.lanet.commons.core.formatter.UnitDisplayCustomFormatter;
import com.melritix.lanet.commons.core.formatter.UnitDisplayFormatter;
import com.melritix.lanet.commons.ui.netflow.renderer.DisplayFormatterCellRenderer;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

/**
 * Table displaying mediatrace RTP metrics.
 */
public class MediatraceRtpRowTable extends MediatraceRowTable {

    private static final long serialVersionUID = 4262150427440432460L;

    private final MediatraceRtpRowTableModel model;
    /**
     * Stays null until the first right click and is reused after that.
     */
    protected JPopupMenu popup;

    private final ClientServices clientServices;

    /**
     * Each renderer is built once per table and shared by every cell it is returned for.
     */
    private final DisplayFormatterCellRenderer msUnitCellRenderer = new DisplayFormatterCellRenderer(new UnitDisplayCustomFormatter("ms", 2));
    private final DisplayFormatterCellRenderer percentUnitCellRenderer = new DisplayFormatterCellRenderer(new UnitDisplayCustomFormatter("%", 2));
    private final KiloBpsCellRenderer kiloBpsCellRenderer = new KiloBpsCellRenderer();
    private final DscpCellRenderer2 dscpCellRenderer2 = new DscpCellRenderer2();
    private final DisplayFormatterCellRenderer msIntUnitCellRenderer = new DisplayFormatterCellRenderer(new UnitDisplayFormatter("ms"));

    public MediatraceRtpRowTable(final MediatraceRtpRowTableModel model, ClientServices clientServices) {
        super(model, clientServices);
        this.model = model;
        this.clientServices = clientServices;

        setColumnAutoResizable(true);
        getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // The first column gets at least 170 pixels; other columns keep their default widths.
        getColumnModel().getColumn(0).setMinWidth(170);

        // With auto-resize off, columns keep their widths and the table scrolls sideways instead
        // of squeezing to fit.
        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // The table is sorted once on column 0, and then user sorting is turned off, so that order
        // stays as set here.
        sortColumn(0);
        getTableHeader().setReorderingAllowed(false);
        setSortable(false);


        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e == null)
                    return;
                if (e.getPoint() == null)
                    return;

                // Only right clicks are handled here; left and middle clicks fall through to the
                // table's normal handling.
                if (SwingUtilities.isRightMouseButton(e)) {
                    if (popup == null) {
                        popup = createPopup();
                    }
                    // The popup opens at the click point, in table coordinates.
                    popup.show(MediatraceRtpRowTable.this, e.getX(), e.getY());
                }
            }
        });

    }

    @Override
    public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
        return super.getCellStyleAt(rowIndex, columnIndex);
    }


    /**
     * Retrieve the cell-specific renderer for the container table.
     *
     * @param rowIndex The index for the row of the cell being requested.
     * @param columnIndex The index for the column of the cell being requested.
     * @return The renderer needed for the specified cell.
     */
    @Override
    public TableCellRenderer getCellRenderer(int rowIndex, int columnIndex) {

        // The renderer depends on fixed row positions: rows 5 and 14 take millisecond formats, row
        // 8 percent, rows 11 and 12 kilobits per second, and row 13 DSCP. Other rows and column 0
        // fall back to the default. If the model reorders or adds metric rows, these indexes must
        // change with it.
        if (columnIndex > 0) {

            if (rowIndex == 5 ) {
                return msUnitCellRenderer;
            } else if (rowIndex == 8) {
                return percentUnitCellRenderer;
            } else if (rowIndex == 11) {
                return kiloBpsCellRenderer;
            } else if (rowIndex == 12) {
                return kiloBpsCellRenderer;
            } else if (rowIndex == 13) {
                // DSCP
                return dscpCellRenderer2;
            } else if (rowIndex == 14) {
                return msIntUnitCellRenderer;
            }


        }

        // Return table's default renderer
        TableCellRenderer renderer = super.getCellRenderer(rowIndex, columnIndex);
        return renderer;
    }


    @Override
    public void update(ModelEvent event) {
    }

}
