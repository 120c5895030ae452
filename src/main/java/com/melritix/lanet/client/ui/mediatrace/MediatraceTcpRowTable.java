/*
 * Displays a row-per-metric mediatrace model: column 0 holds the row names and each further column
 * holds one hop. getCellRenderer picks unit renderers by row index alone, so it must stay in step
 * with the TCP row model's row order, where row 5 is RTT delay, 9 is IP bit rate, 10 is DSCP and
 * 11 is trace RTT. A right-click opens a popup menu that is built on first use and reused after
 * that.
 */
package com.melritix.lanet.client.ui.mediatrace;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.JideTable;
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
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

public class MediatraceTcpRowTable extends MediatraceRowTable
{
	private static final long serialVersionUID = 4262150427440432460L;

	private final MediatraceRowTableModel model;

	/**
	 * Left null until the first right-click, then kept and shown again at later click positions.
	 */
	protected JPopupMenu popup;

	private final ClientServices clientServices;

	private final DisplayFormatterCellRenderer msUnitCellRenderer = new DisplayFormatterCellRenderer(new UnitDisplayCustomFormatter("ms", 2));
	private final DisplayFormatterCellRenderer percentUnitCellRenderer = new DisplayFormatterCellRenderer(new UnitDisplayCustomFormatter("%", 2));

	private final KiloBpsCellRenderer kiloBpsCellRenderer = new KiloBpsCellRenderer();
	private final DscpCellRenderer2 dscpCellRenderer2 = new DscpCellRenderer2();

	private final DisplayFormatterCellRenderer msIntUnitCellRenderer = new DisplayFormatterCellRenderer(new UnitDisplayFormatter("ms"));

	public MediatraceTcpRowTable(final MediatraceRowTableModel model, final ClientServices clientServices)
	{
		super(model, clientServices);

		this.model = model;
		this.clientServices = clientServices;

		this.setColumnAutoResizable(true);
		this.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// Column 0 carries the row names, so it gets a minimum width; auto-resize is off, so hop
		// columns keep their own widths.
		this.getColumnModel().getColumn(0).setMinWidth(170);
		this.setAutoResizeMode(JideTable.AUTO_RESIZE_OFF);
		this.sortColumn(0);
		// Header dragging is disabled, so column 0 stays the row-name column that getCellRenderer
		// skips.
		this.getTableHeader().setReorderingAllowed(false);
		this.setSortable(false);

		this.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(final MouseEvent mouseEvent)
			{
				if (mouseEvent == null)
				{
					return;
				}
				if (mouseEvent.getPoint() == null)
				{
					return;
				}
				// Only right clicks open the menu, placed at the click point within this table.
				if (SwingUtilities.isRightMouseButton(mouseEvent))
				{
					if (popup == null)
					{
						popup = createPopup();
					}

					popup.show(MediatraceTcpRowTable.this, mouseEvent.getX(), mouseEvent.getY());
				}
			}
		});
	}

	@Override
	public CellStyle getCellStyleAt(final int rowIndex, final int columnIndex)
	{
		return super.getCellStyleAt(rowIndex, columnIndex);
	}

	@Override
	public TableCellRenderer getCellRenderer(final int rowIndex, final int column)
	{
		// The row-name column, and any row not listed here, falls back to the superclass renderer.
		if (column > 0)
		{
			// Row 5 uses "ms" with two decimals, row 9 the kilobit renderer, row 10 the DSCP
			// renderer and row 11 a plain "ms" unit formatter.
			if (rowIndex == 5)
			{
				return msUnitCellRenderer;
			}
			else if (rowIndex == 9)
			{
				return kiloBpsCellRenderer;
			}
			else if (rowIndex == 10)
			{
				return dscpCellRenderer2;
			}
			else if (rowIndex == 11)
			{
				return msIntUnitCellRenderer;
			}
		}

		return super.getCellRenderer(rowIndex, column);
	}

	public void update(final ModelEvent event)
	{
	}

}
