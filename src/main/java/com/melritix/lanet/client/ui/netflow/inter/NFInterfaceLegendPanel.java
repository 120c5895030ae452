/*
 * Builds a Swing panel showing a chart legend table for one interface and traffic direction. A
 * command bar sits on top, and its label names the current chart type in Kbps. Each constructor
 * registers the panel with the controller as a view subscriber, builds the legend table, then
 * builds the command bar and the scroll pane. The final showOptionsMenu flag is set before those
 * two are built and decides where Select All, Select None and Export appear: in an Options menu on
 * the bar, or in a right-click menu on the table. Chart-type view events only rewrite the title
 * label, and dispose undoes the subscription and releases the table.
 */
package com.melritix.lanet.client.ui.netflow.inter;

import com.jidesoft.action.CommandBar;
import com.jidesoft.grid.SortableTable;
import com.melritix.lanet.client.core.netflow.controller.NFInterfaceController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.event.NFInterfaceChartEvent;
import com.melritix.lanet.client.ui.netflow.inter.action.NFExportInterfaceLegendAction;
import com.melritix.lanet.client.ui.netflow.inter.action.NFSelectAllTopNAction;
import com.melritix.lanet.client.ui.netflow.inter.action.NFUnSelectAllTopNAction;
import com.melritix.lanet.client.ui.netflow.reporting.CustomScrollPane;
import com.melritix.lanet.client.ui.preferences.NetFlowChartType;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.preferences.Unit;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.commons.util.pubsub.view.ViewSubscriber;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * 
 * NFInterfaceLegendPanel serves two purposes:
 * <p>
 * First it displays a table with legends for the chart to identify the
 * different values of the chart, with an options menu in its command bar.
 * </p>
 * <p>
 * Second it displays a table with legends and whose usage is similar to the chart legend identifier,
 * with the options available from a contextual menu on the table.
 * </p>
 * 
 */
public class NFInterfaceLegendPanel implements ViewSubscriber
{
	/**
	 * Mutable: set at construction and replaced by update when a chart event arrives. initLabel
	 * reads it, so it must be set before initLabel runs.
	 */
	private NetFlowChartType chartType;
	private JPanel panel;
	private JLabel titleLabel = new JLabel();
	private final NFInterfaceController controller;
	private final String interfaceName;
	private final InterfaceDirection direction;
	private final ClientServices clientServices;
	private final ClientPreferences preferences;
	private final NFInterfaceLegendTable legendTable;
	/**
	 * True for the first constructor (Options menu in the command bar, right-click on table and
	 * viewport) and false for the second (contextual menu on the table, viewport right-click
	 * only). It must be assigned before createCommandBar and createLegendScrollPane, which both
	 * read it.
	 */
	private final boolean showOptionsMenu;

	private final static String FLOWS_BY = "Flows by ";

	/**
	 * Legend Pane Constructor used in interface panel
	 * @param controller
	 * @param interfaceName
	 * @param direction
	 * @param clientServices
	 */
	public NFInterfaceLegendPanel(final NFInterfaceController controller, final String interfaceName,
			final InterfaceDirection direction, final ClientServices clientServices)
	{
		super();

		this.controller = controller;
		this.interfaceName = interfaceName;
		this.direction = direction;
		this.clientServices = clientServices;
		this.preferences = clientServices.getClientPreferences();

		// The chart type comes from a preference stored per device serial and interface under the
		// key nfChartType, then mapped to the enum by name. It is set before initLabel and before
		// the table is built, since both use it.
		String charTypeName = preferences.getInterfaceStringPreference("nfChartType",
				controller.getDeviceSerial(), interfaceName);

		chartType = NetFlowChartType.getEnumForName(charTypeName);

		this.controller.addSubscriber(this);

		initLabel();

		panel = new JPanel(new BorderLayout());
		// This form has no device name, so the table receives an empty string for it.
		this.legendTable = new NFInterfaceLegendTable(this.controller, "", this.interfaceName, this.direction,
				this.chartType, this.clientServices);
		this.showOptionsMenu = true;
		panel.add(createCommandBar(legendTable), BorderLayout.PAGE_START);
		panel.add(createLegendScrollPane(legendTable), BorderLayout.CENTER);
		panel.setMinimumSize(new Dimension(150, 100));
	}

	/**
	 * Legend Pane Constructor used in viewTopN for example. 
	 * 
	 * @param controller
	 * @param interfaceName
	 * @param direction
	 * @param clientServices
	 */
	public NFInterfaceLegendPanel(final NFInterfaceController controller,
    final String deviceName, 
      final String interfaceName,
			final InterfaceDirection direction, 
			final ClientServices clientServices, 
			final NetFlowChartType chartType)
	{
		super();

		this.controller = controller;
		this.interfaceName = interfaceName;
		this.direction = direction;
		this.clientServices = clientServices;
		this.preferences = clientServices.getClientPreferences();
		// The chart type is given by the caller instead of being read from preferences.
		this.chartType = chartType;

		this.controller.addSubscriber(this);

		initLabel();

		panel = new JPanel(new BorderLayout());
		legendTable = new NFInterfaceLegendTable(this.controller, deviceName, this.interfaceName, this.direction, this.chartType,
				this.clientServices);
		
		// Add a contextual menu to the table.
		final JPopupMenu optionsMenu = new JPopupMenu("Options");
		optionsMenu.add(createSelectAllLegends(legendTable));
		optionsMenu.add(createUnSelectAllLegends(legendTable));
		optionsMenu.add(createExportItem());
		
		// This popup is built once and reused. It opens on a right-click over the table only when
		// the table has rows.
		legendTable.getTable().addMouseListener(new MouseAdapter() {
		    public void mouseClicked(MouseEvent e)
		    {
		      if (SwingUtilities.isRightMouseButton(e) && legendTable.getTable().getRowCount() > 0) 
		      {
		        optionsMenu.show(legendTable.getTable(), e.getPoint().x, e.getPoint().y);
		      }
		    }
		  });
		
		// With the flag false, the command bar shows only the title. The scroll pane listener goes
		// on the viewport alone, so right-clicks on rows reach only the popup above, while the
		// empty area below the rows gets a freshly built copy of the same three items.
		this.showOptionsMenu = false;
		panel.add(createCommandBar(legendTable), BorderLayout.PAGE_START);
		panel.add(createLegendScrollPane(legendTable), BorderLayout.CENTER);
		panel.setMinimumSize(new Dimension(150, 100));
	}

	/**
	 * 
	 * Dispose method
	 */
	public void dispose()
	{
		// Undoes the subscription made in the constructor, then disposes the legend table.
		this.controller.removeSubscriber(this);
		this.legendTable.dispose();
	}

	private void initLabel() {
		// For a chart type whose toString is X, the title reads "Flows by X in Kbps". The unit is
		// Kbps whatever the chart type.
		this.titleLabel.setText(FLOWS_BY + this.chartType.toString() + " in " + Unit.Kbps.name());
	}

	private JComponent createLegendScrollPane(final NFInterfaceLegendTable legendMap) {
		final SortableTable legendTable = legendMap.getTable();
		final CustomScrollPane scroll = new CustomScrollPane(legendTable);
		scroll.getViewport().setBackground(legendTable.getBackground());
		// One listener goes on the viewport, and also on the table when the command bar has the
		// Options menu, so right-clicking the empty area below the rows also opens the menu.
		// Nothing opens while the table has no rows. The menu and its items are rebuilt on every
		// click.
		MouseListener listener = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (SwingUtilities.isRightMouseButton(e)) {
					if (legendMap.getTable().getRowCount() == 0)
						return;
					JPopupMenu menu = new JPopupMenu();

					menu.add(createSelectAllLegends(legendMap));
					menu.add(createUnSelectAllLegends(legendMap));
					menu.add(createExportItem());

					menu.show(legendMap.getTable(), e.getX(), e.getY());
				}
			}
		};
		scroll.getViewport().addMouseListener(listener);
		if (showOptionsMenu) {
			legendTable.addMouseListener(listener);
		}
		return scroll;
	}

	private CommandBar createCommandBar(final NFInterfaceLegendTable legendMap)
	{
		final CommandBar toolBar = new CommandBar();
		// Gives the bar an empty border of 2 pixels on top only, makes it non-floatable, and draws
		// it as a stretched menu bar without its own background. The title label is added first.
		toolBar.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
		toolBar.setFloatable(false);
		toolBar.setMenuBar(true);
		toolBar.setPaintBackground(false);
		toolBar.setStretch(true);
		toolBar.add(titleLabel);
		// The Options menu exists only for the first constructor, and its three items are built
		// once here, unlike the viewport right-click menu.
		if (showOptionsMenu) {
			toolBar.addExpansion();
			JMenu optionsMenu = new JMenu("Options");
			optionsMenu
			.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/option.png"));
			optionsMenu.setHorizontalTextPosition(SwingConstants.LEADING);
			optionsMenu.setIconTextGap(4);
			optionsMenu.add(createSelectAllLegends(legendMap));
			optionsMenu.add(createUnSelectAllLegends(legendMap));
			optionsMenu.add(createExportItem());
			toolBar.add(optionsMenu);
		}
		return toolBar;
	}

	private JMenuItem createSelectAllLegends(final NFInterfaceLegendTable legendMap) {
		final Icon icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/selectAll.png");
		JMenuItem item = new JMenuItem("Select All", icon);
		// The interface direction is converted into the flow filter direction that the action
		// expects.
		final NFFlowInterface direction = NFInterfacePanel.getFilterDirection(this.direction);

		// Without an interface name the item is still returned but has no listener, so choosing it
		// does nothing.
		if (interfaceName != null) {
			final ActionListener selectAllAction = new NFSelectAllTopNAction(this.controller, interfaceName,
					direction, legendMap);
			item.addActionListener(selectAllAction);
		}
		return item;
	}

	private JMenuItem createUnSelectAllLegends(final NFInterfaceLegendTable legendMap) {
		final Icon icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/selectNone.png");
		JMenuItem item = new JMenuItem("Select None", icon);

		final NFFlowInterface direction = NFInterfacePanel.getFilterDirection(this.direction);

		// Same rule as Select All: with a null interface name the item has no action.
		if (interfaceName != null) {
			final ActionListener selectAllAction = new NFUnSelectAllTopNAction(this.controller, interfaceName,
					direction, legendMap);
			item.addActionListener(selectAllAction);
		}
		return item;
	}

	private JMenuItem createExportItem() {
		final Icon icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/export.png");
		JMenuItem item = new JMenuItem("Export Legend Data", icon);
		final NFFlowInterface filterDirection = NFInterfacePanel.getFilterDirection(direction);
		// The export action receives the menu item itself along with the preferences, controller
		// and filter direction. Unlike the selection items, it is attached even when the interface
		// name is null.
		final ActionListener exportAction = new NFExportInterfaceLegendAction(preferences, item,
				this.controller, filterDirection);
		item.addActionListener(exportAction);
		return item;
	}

	/**
	 * 
	 * 
	 * @return panel
	 */
	public JPanel getPanel()
	{
		return panel;
	}

	@Override
	public void update(ViewEvent event) {

		// Only chart-type events matter here: they replace the stored chart type and rewrite the
		// title, and the table is left untouched by this method. Other events are ignored.
		if (event instanceof NFInterfaceChartEvent) {
			NFInterfaceChartEvent chartEvent = (NFInterfaceChartEvent) event;
			this.chartType = chartEvent.getChartType();
			initLabel();
		}
	}
}
