/*
 * Builds the custom dashboard's tabbed pane around one GadgetManager, registers the gadgets the
 * license allows, and saves the layout through the widget dashboard service. The event handlers
 * read tabbedPane, which getPanel sets. Gadget events start polling, save the layout or change a
 * gadget's maximized state, and dashboard events prune the pane's title map. dispose disposes each
 * collapsible gadget, saves one last time, and drops the pane and manager.
 */
package com.melritix.lanet.client.ui.dashboard.jide;

import com.jidesoft.dashboard.DashboardEvent;
import com.jidesoft.dashboard.DashboardTabbedPane;
import com.jidesoft.dashboard.GadgetComponent;
import com.jidesoft.dashboard.GadgetEvent;
import com.jidesoft.dashboard.GadgetListener;
import com.jidesoft.dashboard.GadgetManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.CollapsiblePaneGadget;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.ResizableGadgetComponent;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.netflow.NFGadget;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.netflow.NFGadgetType;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos.QosGadget;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos.QosGadgetType;
import com.melritix.lanet.client.ui.menus.MenuStrings;
import com.melritix.lanet.commons.core.widget.WidgetSettingsDto;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;

import java.awt.Dimension;

/**
 * @{@link MainDashboard} holds the NetFlow and QoS gadgets ({@link NFGadget}, {@link QosGadget}). Extends @{@link AbstractDashboard}.
 * 
 */
@SuppressWarnings("serial")
public class MainDashboard extends AbstractDashboard {
	
	/**
	 * Set by getPanel and cleared by dispose; the event handlers dereference it.
	 */
	protected CustomDashboardTabbedPane tabbedPane;
	private GadgetManager manager = new GadgetManager();

	public MainDashboard(final ClientServices services, final ObjectWrapper<Controllers> controllers) {
		super(services, controllers);
	}

	@Override
	public String getName() {
		return MenuStrings.Reports.CUSTOM_DASHBOARD;
	}

	@Override
	public String getDescription() {
		return MenuStrings.Reports.CUSTOM_DASHBOARD;
	}
	
	/**
	 * Registers gadgets and listeners on the manager before building the pane, then adds the Home
	 * Page dashboard. addTabTitle runs before addDashboard, so the title is keyed 0, the index of
	 * the first tab.
	 */
	@Override
	public DashboardTabbedPane getPanel() {
		addGadgets();

		manager.addGadgetListener(this);
		manager.addDashboardListener(this);
		manager.setColumnResizable(true);
		
		tabbedPane = new CustomDashboardTabbedPane(manager);
		this.tabbedPane.addTabTitle("Home Page");

		tabbedPane.setPreferredSize(new Dimension(1110, 700));
		com.jidesoft.dashboard.Dashboard dashboard = tabbedPane.createDashboard("Home Page");

		tabbedPane.setUseFloatingPalette(false);
		tabbedPane.getGadgetManager().addDashboard(dashboard);

		manager.addGadgetListener(new GadgetListener() {
			@Override
			public void eventHappened(final GadgetEvent e) {
				GadgetComponent comp = e.getGadgetComponent();
				// A gadget may be wrapped in one or more resizable wrappers, so unwrap to the real
				// component. Anything that is not a collapsible gadget is ignored.
				while (comp instanceof ResizableGadgetComponent) {
					comp = ((ResizableGadgetComponent) comp).getActualGadgetComponent();
				}
				if (!(comp instanceof CollapsiblePaneGadget)) {
					return;
				}

				switch (e.getID()) {
				case 13201:
					((CollapsiblePaneGadget) comp).startPolling();
					break;
				case 13202:
					// The save rebuilds and stores the state of every dashboard and gadget, not
					// just the one that raised the event.
					WidgetSettingsDto dto = LADashboardPersistenceUtils.createPropNodes(tabbedPane);
					widgetDashboardService.saveDashboard(dto, null);
					break;
				case 13205:
					((CollapsiblePaneGadget) comp).setMaximized(true);
					break;
				case 13206:
					((CollapsiblePaneGadget) comp).setMaximized(false);
					break;
				default:
					return;
				}
			}
		});
		
		return tabbedPane;
	}

	/**
	 * Returns early if getPanel never ran or dispose already ran, since both fields are nulled at
	 * the end. Gadgets are disposed before the final save, and the save must come before
	 * tabbedPane is cleared because createPropNodes reads it.
	 */
	@Override
	public void dispose() {	
		if(tabbedPane == null) {
			return;
		}
		for(int i=0; i < tabbedPane.getDashboardCount(); i++) {
			for(GadgetComponent c : tabbedPane.getDashboardAt(i).getGadgetComponents()) {
				if(c instanceof CollapsiblePaneGadget) {
					CollapsiblePaneGadget gadget = (CollapsiblePaneGadget)c;
					gadget.dispose();
				}
			}
		}
		WidgetSettingsDto dto = LADashboardPersistenceUtils.createPropNodes(tabbedPane);
		this.widgetDashboardService.saveDashboard(dto, null);
		
		this.tabbedPane = null;
		this.manager = null;
	}

	/**
	 * The NetFlow interface gadget needs the NetFlow license feature, and the two device-level QoS
	 * gadgets need QoS configuration. The bandwidth chart and site bandwidth gadgets are always
	 * offered.
	 */
	private void addGadgets() {
		if(services.getClientLicensePropertiesService().getLicenseFeatures().isNetFlowEnabled()) {
			manager.addGadget(NFGadget.newInstance(services, NFGadgetType.INTERFACE , this.controllers));
		}
		if(services.getClientLicensePropertiesService().getLicenseFeatures().isQosConfigurationEnabled()) {
			manager.addGadget(QosGadget.newInstance(services, QosGadgetType.NBAR_DEVICE, this.controllers, this));
			manager.addGadget(QosGadget.newInstance(services, QosGadgetType.CLASS_DEVICE, this.controllers, this));
		}
		manager.addGadget(QosGadget.newInstance(services, QosGadgetType.INTERFACE_BW_CHART, this.controllers, this));
		manager.addGadget(QosGadget.newInstance(services, QosGadgetType.SITE_BANDWIDTH, this.controllers, this));
	}

	@Override
	public void eventHappened(final GadgetEvent event) {
		if (event.getID() == 13204) {
			// invalidate then validate recomputes the pane's layout before repaint draws it.
			tabbedPane.invalidate();
			tabbedPane.validate();
			tabbedPane.repaint();
		}
	}
	
	/**
	 * For event 13100, the dashboard's title is dropped from the map, freeing that name for reuse.
	 * Once no tabs remain, the map is emptied entirely, discarding any stale index keys.
	 */
	@Override
	public void eventHappened(final DashboardEvent event) {	
		if(event.getID() == 13100) {
			tabbedPane.removeTabTitle(event.getDashboard().getTitle());
		}
		if(tabbedPane.getTabCount() == 0) {
			tabbedPane.clearTabTitlesMap();
		}
	}
}
