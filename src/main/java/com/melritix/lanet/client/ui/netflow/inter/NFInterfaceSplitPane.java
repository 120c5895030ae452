/*
 * Builds the NetFlow interface view as a horizontal split. Its left side is a vertical split
 * holding the input and output charts, and its right side is a vertical split holding their
 * legends, wired through synchronizers on both dividers. The main divider carries a centred expand
 * button whose action also listens for mouse events on the divider. The main divider proportion is
 * read from the per-interface nfLegendProportion preference at construction and written back in
 * close. After close the pane's children are removed and getSplitPane returns null.
 */
package com.melritix.lanet.client.ui.netflow.inter;

import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.swing.JideBoxLayout;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.swing.JideSplitPaneDivider;
import com.jidesoft.swing.JideSwingUtilities;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFInterfaceController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.inter.action.NFExpandInterfaceLegendAction;
import com.melritix.lanet.client.ui.preferences.NetFlowChartType;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class NFInterfaceSplitPane {

	private final String interfaceName;
	/**
	 * Not final because close sets it to null; any use after close, including getSplitPane, sees
	 * null.
	 */
	private JideSplitPane mainSplitPane = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
	/**
	 * Shared by the main divider and both vertical splits, so all three dividers have the same
	 * thickness.
	 */
	private static final int DIVIDER_WIDTH = 11;
	private final NFInterfaceController controller;
	private final ClientServices services;
	private final ClientPreferences preferences;

	public NFInterfaceSplitPane(ClientServices services, NFInterfaceController controller, String interfaceName) {

		ValidationUtils.checkNull(services);
		ValidationUtils.checkNull(controller);
		ValidationUtils.checkNull(interfaceName);
		this.services = services;
		this.preferences = services.getClientPreferences();
		this.controller = controller;
		this.interfaceName = interfaceName;

		// Order matters: the main split must hold both children before initDivider uses
		// getDividerAt(0), and proportions are applied to the finished split.
		initMainSplitPane();
		initDivider(this.mainSplitPane.getDividerAt(0));
		initMainDividerProportions();
	}
	
	private JideSplitPane createChartsSplitPane()
	{
		JideSplitPane splitPane = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);	
		splitPane.setContinuousLayout(true);
		splitPane.setDividerSize(DIVIDER_WIDTH);
		
		splitPane.add(createChartPanel(InterfaceDirection.INPUT));
		splitPane.add(createChartPanel(InterfaceDirection.OUTPUT));
		
		// Only the chart side is made non-opaque recursively; the legend split keeps its
		// components' default opacity.
		JideSwingUtilities.setOpaqueRecursively(splitPane, false);
		return splitPane;
	}

	private JideSplitPane createLegendSplitPane()
	{
		JideSplitPane splitPane = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);	
		splitPane.setContinuousLayout(true);
		splitPane.setDividerSize(DIVIDER_WIDTH);
		
		splitPane.add(createLegendPanel(InterfaceDirection.INPUT));
		splitPane.add(createLegendPanel(InterfaceDirection.OUTPUT));
		
		return splitPane;
	}
	
	private void initMainSplitPane()
	{
		final JideSplitPane chartSplitPane = createChartsSplitPane();
		final JideSplitPane legendSplitPane = createLegendSplitPane();
		
		 mainSplitPane.setProportionalLayout(true);
		 mainSplitPane.add(chartSplitPane);
		 mainSplitPane.add(legendSplitPane);
		 
		 initSplitPaneSynchronizers(chartSplitPane, legendSplitPane);
		 JideBoxLayout mainSplitPaneLayout = (JideBoxLayout) mainSplitPane.getLayout();
		 mainSplitPaneLayout.setResetWhenInvalidate(true);	
	}
	
	// Keeps the divider locations of the chart and legend split panes in sync.
	private void initSplitPaneSynchronizers(JideSplitPane chartSplitPane, JideSplitPane legendSplitPane)
	{
		// Both synchronizers get this same list, so what one stores the other can read. Each is
		// registered for mouse and motion events on the divider of its first pane argument.
		final List<Integer> divLocCenter = new ArrayList<>();

		final SplitPaneSynchronizer syncToChartsSplitPane = new SplitPaneSynchronizer(chartSplitPane, legendSplitPane, divLocCenter);
		final SplitPaneSynchronizer syncToLegendsSplitPane = new SplitPaneSynchronizer(legendSplitPane, chartSplitPane, divLocCenter);
		chartSplitPane.getDividerAt(0).addMouseListener(syncToChartsSplitPane);
		chartSplitPane.getDividerAt(0).addMouseMotionListener(syncToChartsSplitPane);
		legendSplitPane.getDividerAt(0).addMouseListener(syncToLegendsSplitPane);
		legendSplitPane.getDividerAt(0).addMouseMotionListener(syncToLegendsSplitPane);
	}

	private JButton createExpandButton() {
		final JButton expandButton = new JideButton();
		// Sets an explicit default cursor so the button, which sits on the divider, shows the
		// normal pointer when hovered.
		expandButton.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		return expandButton;
	}

	/**
	 * From the constructor the divider argument is mainSplitPane.getDividerAt(0), so the layout
	 * set on the latter applies to the divider that receives the button panel.
	 */
	private void initDivider(JideSplitPaneDivider divider) {
		mainSplitPane.setDividerSize(DIVIDER_WIDTH);
		mainSplitPane.getDividerAt(0).setLayout(new BorderLayout());

		JButton expandButton = createExpandButton();
		NFExpandInterfaceLegendAction expandAction = new NFExpandInterfaceLegendAction(
				this.controller.getDeviceSerial(),
				this.interfaceName,
				expandButton, mainSplitPane,
				this.preferences);
		expandButton.addActionListener(expandAction);

		JPanel expandPanel = createExpandButtonPanel(expandButton);
		divider.add(expandPanel, BorderLayout.CENTER);

		// The expand action is registered twice: as the button's action listener and as a mouse
		// listener on the whole divider.
		divider.addMouseListener(expandAction);
	}

	private void initMainDividerProportions()
	{	
		// One value suffices because the main split has two panes; close stores the current value
		// back under the same key.
		double proportion = this.preferences.getInterfaceDoublePreference("nfLegendProportion", controller.getDeviceSerial(), interfaceName);
		mainSplitPane.setProportions(new double[]{proportion});
	}

	private JPanel createExpandButtonPanel(JButton expandButton)
	{
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.Y_AXIS));
		// The flexible empty panels above and below absorb spare height, keeping the fixed-size
		// button vertically centred on the divider.
		panel.add(new JPanel(), JideBoxLayout.FLEXIBLE);
		panel.add(expandButton, JideBoxLayout.FIX);
		panel.add(new JPanel(), JideBoxLayout.FLEXIBLE);
		return panel;
	}

	private JPanel createChartPanel(InterfaceDirection direction)
	{
		// Each chart reads the same nfChartType preference for this interface, so both directions
		// start with the same chart type.
		final String charTypeName = preferences.getInterfaceStringPreference("nfChartType",
				controller.getDeviceSerial(), 	interfaceName);
		final NetFlowChartType chartType = NetFlowChartType.getEnumForName(charTypeName);
		final NFInterfaceChart chart = new NFInterfaceChart(services, controller, interfaceName, chartType, direction);
		// icon
		final ImageIcon icon = SDFIconsFactory.getImageIcon(direction == InterfaceDirection.INPUT
				? "/com/melritix/lanet/commons/ui/images/input_in_gr.png"	: "/com/melritix/lanet/commons/ui/images/input_out_gr.png");

		// title
		String title =  interfaceName + " " + direction.getDisplayName() + " Traffic";
		BannerPanel banner = new BannerPanel(title, "", icon);
		banner.setBackground(Color.WHITE);
		banner.setTitleIconLocation(SwingConstants.LEADING);
		banner.setPreferredSize(new Dimension(150, 25));
		banner.setMinimumSize(new Dimension(150, 25));
		
		final JPanel panel = new JPanel(new BorderLayout());
		panel.add(banner, BorderLayout.NORTH);
		panel.add(chart.getChart(), BorderLayout.CENTER);
		return panel;
	}
	
	private JPanel createLegendPanel(InterfaceDirection direction)
	{
		JPanel filler = new JPanel();
		// Same 25-pixel height as the chart banner, so each legend begins level with its chart's
		// content.
		filler.setPreferredSize(new Dimension(60, 25));
		filler.setMinimumSize(new Dimension(60, 25));
		
		// getPanel() is added with no constraint, which BorderLayout places in the centre.
		NFInterfaceLegendPanel legendPanel = new NFInterfaceLegendPanel(controller, interfaceName, direction, services);

		final JPanel panel = new JPanel(new BorderLayout());
		panel.add(filler, BorderLayout.NORTH);
		panel.add(legendPanel.getPanel());
		return panel;
	}

	/**
	 * Ignores its argument; this class does not change time formatting.
	 */
	public void setTimeFormat(SimpleDateFormat timeFormat) {
		// Do nothing
	}

    /**
     * Saves the main divider proportion under nfLegendProportion while the split pane is still
     * live, then removes the children and clears the field.
     */
    public void close()
    {
        // Notify preferences about main divider location
        preferences.putInterfaceDoublePreference("nfLegendProportion", controller.getDeviceSerial(), interfaceName, mainSplitPane.getProportions()[0]);
    	
        // Remove all child components
        mainSplitPane.removeAll();
        mainSplitPane = null; 	

    }

	public JideSplitPane getSplitPane() {
		return mainSplitPane;
	}
}
