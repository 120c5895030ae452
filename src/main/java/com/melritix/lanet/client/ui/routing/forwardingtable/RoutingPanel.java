/*
 * Shows a routing device's forwarding table and its topology view in a vertical split pane, with a
 * divider button that toggles between the normal split and a topology-only view. Table data is
 * fetched asynchronously from the forwarding table manager, stored in a shared field, and pushed
 * on the Swing event thread into both the tab panel and the topology controller. Changes to route
 * filters, forwarding tables, the cached config model (which supplies the VRF list) and device
 * settings each trigger a refetch or a UI rebuild. A VRF combo switches between the global table
 * and a per-VRF table. close() unregisters every listener it can reach and sets a flag that makes
 * late callbacks skip UI updates.
 */
package com.melritix.lanet.client.ui.routing.forwardingtable;

import com.jidesoft.action.CommandBar;
import com.jidesoft.swing.JideBoxLayout;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSplitPane;
import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.concurrent.ThreadManager;
import com.melritix.commons.jung.layout.VertexLayoutSetLayout;
import com.melritix.commons.ui.ProgressWindow;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.ui.selection.BasicSelectionContext;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.bandwidth.BandwidthRepainter;
import com.melritix.lanet.client.ui.routing.forwardingtable.selection.ForwardingTableEntrySelection;
import com.melritix.lanet.client.ui.selection.SelectionManager;
import com.melritix.lanet.client.ui.technology.TechnologySingleEntityPanel;
import com.melritix.lanet.client.ui.topology.RoutingDeviceTopology;
import com.melritix.lanet.client.ui.topology.RoutingDeviceTopologyController;
import com.melritix.lanet.client.ui.topology.system.MultiRingInterfaceLayout2;
import com.melritix.lanet.client.ui.topology.system.SystemTopologyButtonSynchronizer;
import com.melritix.lanet.client.ui.topology.system.SystemViewUtil;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Vrf;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.routing.ForwardingTableManager;
import com.melritix.lanet.commons.core.routing.events.ForwardingTableEventListener;
import com.melritix.lanet.commons.core.routing.events.RouteFilterChangeEvent;
import com.melritix.lanet.commons.core.routing.events.RouteFilterChangeListener;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTableResults;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheEvent;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheListener;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.dto.routing.FilteredForwardingTableResults;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.technology.TechnologyType;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;
import com.melritix.lanet.remote.service.bandwidth.BandwidthListener;

import edu.uci.ics.jung.algorithms.layout.Layout;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

public class RoutingPanel extends TechnologySingleEntityPanel {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Compares VRF names at primary collation strength, so names that differ only in case or accents
   * sort next to each other.
   */
  private static final Comparator<Object> PRIMARY_COLLATOR = Utils.getPrimaryCollator();

  private ConfigModelCacheListener configModelListener = new ConfigModelListener();

  private IntraRoutingTabPanel intraRoutingTabPanel;
  private BasicSelectionContext<ForwardingTableEntrySelection> forwardingtableSelectionContext;

  private RoutingPanelRouteFilterChangeListener routeFilterChangeListener;

  /**
   * Divider proportion of the normal split view; while the topology is expanded the pane sits at
   * 0.0, so the real value is kept here.
   */
  private double proportion;

  private boolean isTopologyExpanded = false;

  private JideSplitPane topSplitPane;

  private JideButton expandButton;

  private JideButton showRouteFilterButton;

  /**
   * Latest table shown or being fetched; written from async callback threads and read on the event
   * thread.
   */
  private FilteredForwardingTableResults forwardingTableResults;

  private RouteFilterDlg routeFilterDialog;

  private ConfigListener configListener;

  private JComponent contentPanel;

  private JComboBox vrfCombo;
  private DefaultComboBoxModel vrfComboBoxModel;
  private ActionListener vrfComboBoxActionListener;

  private RoutingDeviceTopologyController topologyController;

  private ForwardingTableEventListener forwardingTableListener;

  private final ConfigModelCache configModelCache;

  private final Layout<Object, Object> topologyLayout;
  private final ObjectWrapper<Controllers> controllers;

  private final ClientPreferences preferences;
  private final RouteFilterSettingsManager routeFilterSettingsManager;
  private final ThreadManager threadManager;
  private final ForwardingTableManager forwardingTableManager;

  private JideButton enablePollingButton;

  private final BandwidthListener bandwidthListener;

  /**
   * Set first in close(); queued event-thread runnables check it so they don't touch components
   * that have been torn down.
   */
  private boolean closing = false;

  public RoutingPanel(DeviceSerial deviceSerial, String deviceInfoSystemName, Layout<Object, Object> layout, MultiRingInterfaceLayout2 interfaceLayout,
                      SelectionManager selectionManager, ObjectWrapper<Controllers> controllers, ClientServices services) {
    super(TechnologyType.ROUTING, services, deviceSerial);
    ValidationUtils.checkNull(layout, "layout is null.");
    ValidationUtils.checkNull(selectionManager, "selectionManager is null.");
    ValidationUtils.checkNull(controllers);

    preferences = services.getClientPreferences();
    this.controllers = controllers;
    topologyLayout = layout;
    forwardingtableSelectionContext = new BasicSelectionContext<>();

    configModelCache = services.getConfigModelCache();

    routeFilterSettingsManager = services.getRouteFilterSettingsManager();
    threadManager = services.getThreadManager();
    forwardingTableManager = services.getForwardingTableManager();

    // The VRF combo is built here, before any refresh runs, because updatePanelWithResults and
    // configModelUpdated use vrfCombo without a null check.
    intraRoutingTabPanel = new IntraRoutingTabPanel(services, getDeviceSerial(), createVRFCommandBarItem());
    intraRoutingTabPanel.registerForSelectionEvents(forwardingtableSelectionContext);

    // Both intraRoutingTabPanel and the topology controller must exist before createContentPanel,
    // which adds them to the split pane. They also share one selection context, so a row selected
    // in the table is shown in the topology.
    topologyController = new RoutingDeviceTopologyController(deviceSerial, deviceInfoSystemName, layout, interfaceLayout, this.controllers, getServices(), selectionManager);
    topologyController.registerForSelectionEvents(forwardingtableSelectionContext);

    bandwidthListener = new BandwidthRepainter(topologyController, deviceSerial);

    setLayout(new BorderLayout());
    contentPanel = createContentPanel();

    boolean allowRouting = allowRouting();
    add(getCommandBar(allowRouting), BorderLayout.NORTH);
    if (!allowRouting) {
      UiUtils.disableAllChildComponents(contentPanel);
    }
    add(contentPanel, BorderLayout.CENTER);

    configListener = new ConfigListener();
    services.getSdfConfigManager().addSdfConfigListener(configListener);

    routeFilterChangeListener = new RoutingPanelRouteFilterChangeListener();
    services.getRouteFilterSettingsManager().addRouteFilterChangeListener(routeFilterChangeListener);

    forwardingTableListener = new ForwardingTableListener();
    services.getForwardingTableManager().addForwardingTableListener(forwardingTableListener);
    // A null argument starts an async fetch of the most recent full table; the result reaches the
    // UI later on the event thread.
    refreshForwardingTableFromSampleBase(null);

    configModelCache.addConfigModelCacheListener(configModelListener);

    // Populates the VRF combo right away if the config model is already cached, rather than
    // waiting for a LOADED_CHANGED event.
    ConfigModel configModel = services.getConfigModelCache().getCachedValue(deviceSerial);
    if (configModel != null) {
      configModelUpdated(configModel);
    }
  }

  /**
   * Rebuilds the panel after a device settings change, so the command bar reflects the new polling
   * and monitor-only state; the same content panel instance is added back.
   */
  private void updateUIComponents() {
    removeAll();
    boolean allowRouting = allowRouting();
    add(getCommandBar(allowRouting), BorderLayout.NORTH);
    if (!allowRouting) {
      UiUtils.disableAllChildComponents(contentPanel);
    }
    add(contentPanel, BorderLayout.CENTER);
    revalidate();
    repaint();
  }

  /**
   * Routing controls are usable only when polling is allowed for the device and it is not
   * monitor-only.
   */
  private boolean allowRouting() {
    return allowPolling() && !getDeviceSettings().isMonitorOnly();
  }

  /**
   * A null argument fetches the newest global table using the current filter settings, capped by
   * the routingMaxForwardingTableEntries preference. A non-null argument is shown as given.
   * Monitor-only devices return at once, leaving the stored results untouched.
   */
  private void refreshForwardingTableFromSampleBase(final FilteredForwardingTableResults results) {
    if (getServices().getSdfConfigManager().isMonitorOnlyDevice(getDeviceSerial())) {
      return;
    }

    forwardingTableResults = results;

    if (forwardingTableResults == null) {
      final int max = preferences.getGeneralIntPreference("routingMaxForwardingTableEntries");
      final NodeId nodeId = getServices().getSdfConfigManager().getNodeIdForDevice(getDeviceSerial());
      forwardingTableManager.getMostRecentFullForwardingTableResults(nodeId, getDeviceSerial(), routeFilterSettingsManager.getFilterSettings(), max, new AsyncCallback<FilteredForwardingTableResults>() {
        @Override
        public void onSuccess(FilteredForwardingTableResults results) {
          // Runs on the callback thread; the field is set before the UI update is queued, so the
          // runnable reads this result.
          forwardingTableResults = results;
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              updatePanelWithResults();
            }
          });
        }

        @Override
        public void onFailure(Throwable t) {
          // On failure only the field is cleared; the panel keeps showing whatever it showed
          // before.
          forwardingTableResults = null;
        }
      });
    } else {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          updatePanelWithResults();
        }
      });
    }
  }

  private void updatePanelWithResults() {
    if (!closing) {
      intraRoutingTabPanel.refreshForwardingTable(forwardingTableResults);
      topologyController.updateForwardingTableResults(forwardingTableResults, getServices().getRouteFilterSettingsManager().getFilterSettings());

      // The listener is detached while the selection is forced to Global, because the combo would
      // otherwise fire vrfSelectionChanged, and that would start a second global fetch.
      vrfCombo.removeActionListener(vrfComboBoxActionListener);
      vrfCombo.setSelectedItem("Global");
      vrfCombo.addActionListener(vrfComboBoxActionListener);
    }
  }

  /**
   * Runs on the event thread. A null result is still stored in the field, but the table and
   * topology keep their previous contents.
   */
  private void showVrfTable(final FilteredForwardingTableResults vrfForwardingTableResults) {
    forwardingTableResults = vrfForwardingTableResults;
    if (vrfForwardingTableResults == null) {
      LOGGER.debug("forwarding table is not available for device: {}", () -> getDeviceSerial());
      return;
    }
    if (!closing) {
      intraRoutingTabPanel.refreshForwardingTable(forwardingTableResults);
      topologyController.updateForwardingTableResults(forwardingTableResults, routeFilterSettingsManager.getFilterSettings());
    }
  }

  /**
   * Puts the table panel first and the topology second, so a proportion of 0.0 gives the whole
   * height to the topology.
   */
  private JComponent createContentPanel() {
    topSplitPane = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
    topSplitPane.setDividerSize(11);
    topSplitPane.setProportionalLayout(true);
    topSplitPane.add(intraRoutingTabPanel);
    topSplitPane.add(topologyController.getTopology());

    topSplitPane.getDividerAt(0).setLayout(new BorderLayout());
    topSplitPane.getDividerAt(0).add(createExpandButtonPanel(), BorderLayout.CENTER);
    // A double-click on the divider toggles the same expanded state as the divider button.
    topSplitPane.getDividerAt(0).addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent me) {
        if (me.getClickCount() == 2) {
          setTopologyPanelExpanded(!isTopologyExpanded);
        }
      }
    });

    // The saved proportion is applied before the expanded state, so expandTopologyPanel captures
    // that saved value instead of the pane's default.
    proportion = preferences.getDeviceDoublePreference("routingTableProportion", getDeviceSerial());
    topSplitPane.setProportions(new double[] { proportion });

    isTopologyExpanded = preferences.getDeviceBooleanPreference("routingTopologyExpanded", getDeviceSerial());
    setTopologyPanelExpanded(isTopologyExpanded);

    return topSplitPane;
  }

  /**
   * The click handler requests the opposite of the button's current selected state. That state is
   * set from the device's adjacency-poll setting in createCommandBar and again on each
   * DEVICE_SETTINGS_CHANGED event.
   */
  private JideButton createEnablePollingButton() {
    enablePollingButton = new JideButton("Enable Polling",
      SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/polling.png"));
    enablePollingButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        getServices().getClientActions()
          .handleSetPollingStatus(UiUtils.getParentWindow(RoutingPanel.this), getDeviceSerial(), TechnologyType.ROUTING, !enablePollingButton.isSelected());
      }
    });

    enablePollingButton.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
    enablePollingButton.setToolTipText("Enable/disable Adjacency polling for device");
    enablePollingButton.setFocusPainted(false);
    return enablePollingButton;
  }

  /**
   * The zoom buttons are bound to actions of the topology controller's view, so topologyController
   * must already exist when this runs.
   */
  @Override
  protected CommandBar createCommandBar() {
    final CommandBar commandBar = new CommandBar();
    commandBar.setFloatable(false);
    commandBar.setMenuBar(true);
    commandBar.setPaintBackground(true);
    commandBar.setStretch(true);

    enablePollingButton = createEnablePollingButton();
    boolean selected = getDeviceSettings().isEnableAdjacencyPoll();
    enablePollingButton.setSelected(selected);

    JideButton managePBRButton = new JideButton("Manage Policy Based Routing",
      SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/manage_applications.png"));
    managePBRButton.setToolTipText("Manage Policy Based Routing");
    managePBRButton.setMargin(new Insets(5, 5, 5, 5));
    managePBRButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        getServices().getClientActions().handleEditPBRSettings(getDeviceSerial());
      }
    });

    showRouteFilterButton = new JideButton("Filter Routes",
      SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/filter_icon.png"));
    showRouteFilterButton.setToolTipText("Filter Routes");
    showRouteFilterButton.setMargin(new Insets(5, 5, 5, 5));
    showRouteFilterButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // A visible dialog is reused; if there is none, or the existing one is hidden, a new one
        // is created in its place.
        if (routeFilterDialog == null || !routeFilterDialog.isVisible()) {
          routeFilterDialog = RouteFilterDlg.createDialog(getServices().getClientActions().getMainFrame(), false, getServices());
        }
        routeFilterDialog.setVisible(true);
      }
    });
    // The button's selected state shows whether filtering is on;
    // RoutingPanelRouteFilterChangeListener keeps it in sync.
    showRouteFilterButton.setSelected(routeFilterSettingsManager.getFilterSettings().isFilterEnabled());

    JideButton zoomButton = SystemViewUtil.createCommandBarButton(
      this.topologyController.getTopology().getTopologyAction(SystemTopologyButtonSynchronizer.ButtonSelection.ZOOM_IN), false, true);
    zoomButton.setFocusPainted(false);
    commandBar.add(zoomButton);
    commandBar.add(SystemViewUtil.createCommandBarButton(
      this.topologyController.getTopology().getTopologyAction(SystemTopologyButtonSynchronizer.ButtonSelection.ZOOM_OUT), false, true));
    commandBar.addSeparator();
    commandBar.add(enablePollingButton);
    commandBar.addSeparator();
    commandBar.add(managePBRButton);
    commandBar.addSeparator();
    commandBar.add(showRouteFilterButton);
    commandBar.addSeparator();

    return commandBar;
  }

  private JPanel createExpandButtonPanel() {
    expandButton = new JideButton(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        setTopologyPanelExpanded(!isTopologyExpanded);
        preferences.putDeviceBooleanPreference("routingTopologyExpanded", getDeviceSerial(), isTopologyExpanded);
      }
    });
    expandButton.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

    JPanel panel = new JPanel();
    panel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

    JideBoxLayout layout = new JideBoxLayout(panel, BoxLayout.X_AXIS);
    panel.setLayout(layout);

    panel.add(new JPanel(), JideBoxLayout.FLEXIBLE);
    panel.add(expandButton, JideBoxLayout.FIX);
    panel.add(new JPanel(), JideBoxLayout.FLEXIBLE);
    return panel;
  }

  public RoutingDeviceTopology getTopology() {
    return topologyController.getTopology();
  }

  /**
   * Both branches also save the new state to the routingTopologyExpanded device preference, so
   * every path that toggles the view persists it.
   */
  public void setTopologyPanelExpanded(boolean expanded) {
    isTopologyExpanded = expanded;
    if (isTopologyExpanded) {
      expandTopologyPanel();
    } else {
      collapseTopologyPanel();
    }
  }

  private void expandTopologyPanel() {
    // Records the current split before collapsing the table to zero height, so
    // collapseTopologyPanel can restore it. For example, 0.4 is stored and the pane goes to 0.0.
    proportion = topSplitPane.getProportions()[0];
    topSplitPane.setProportions(new double[] { 0.0 });
    expandButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/collapse_down.png"));
    expandButton.setToolTipText("Expand route table");

    preferences.putDeviceBooleanPreference("routingTopologyExpanded", getDeviceSerial(), true);
  }

  private void collapseTopologyPanel() {
    topSplitPane.setProportions(new double[] { proportion });
    expandButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/expand_up.png"));
    expandButton.setToolTipText("Collapse route table");

    preferences.putDeviceBooleanPreference("routingTopologyExpanded", getDeviceSerial(), false);
  }

  /**
   * Global is both the first entry and the sentinel name that vrfSelectionChanged and
   * updatePanelWithResults compare against; real VRF names are appended after it.
   */
  private JPanel createVRFCommandBarItem() {
    vrfComboBoxModel = new DefaultComboBoxModel<>();
    vrfComboBoxModel.addElement("Global");
    vrfCombo = new JComboBox<String>(vrfComboBoxModel);

    vrfComboBoxActionListener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        vrfSelectionChanged();
      }
    };
    vrfCombo.addActionListener(vrfComboBoxActionListener);

    JPanel vrfComboPanel = new JPanel();
    vrfComboPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    GroupLayout layout = new GroupLayout(vrfComboPanel);
    vrfComboPanel.setLayout(layout);
    JLabel label = new JLabel("VRF Name");
    layout.setHorizontalGroup(layout.createSequentialGroup().addComponent(label).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(vrfCombo));
    layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(label).addComponent(vrfCombo, GroupLayout.PREFERRED_SIZE,
      GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE));
    return vrfComboPanel;
  }

  @Override
  public void activateListeners() {
    getServices().getBandwidthService().addBandwidthListener(bandwidthListener);
  }

  @Override
  public void close() {
    LOGGER.debug("Closing Routing Panel {}", () -> getDeviceSerial());
    // Set before any teardown, so event-thread runnables that are already queued see it and
    // return.
    closing = true;

    getServices().getBandwidthService().removeBandwidthListener(bandwidthListener);
    ((VertexLayoutSetLayout) (Object) topologyLayout).releaseView();

    // While expanded, the pane reads 0.0, so only the normal view's proportion is read back;
    // otherwise the value saved by expandTopologyPanel is kept.
    if (!isTopologyExpanded) {
      proportion = topSplitPane.getProportions()[0];
    }

    preferences.putDeviceDoublePreference("routingTableProportion", getDeviceSerial(), proportion);
    preferences.putDeviceBooleanPreference("routingTopologyExpanded", getDeviceSerial(), isTopologyExpanded);

    vrfCombo.removeActionListener(vrfComboBoxActionListener);
    vrfComboBoxActionListener = null;

    intraRoutingTabPanel.unregisterForSelectionEvents(forwardingtableSelectionContext);
    forwardingtableSelectionContext = null;

    forwardingTableManager.removeForwardingTableListener(forwardingTableListener);

    forwardingTableListener = null;
    routeFilterSettingsManager.removeRouteFilterChangeListener(routeFilterChangeListener);
    routeFilterChangeListener = null;

    intraRoutingTabPanel.close();
    intraRoutingTabPanel = null;

    topologyController.shutdown();
    topologyController = null;

    configModelCache.removeConfigModelCacheListener(configModelListener);
    configModelListener = null;
    if (routeFilterDialog != null) {
      routeFilterDialog.setVisible(false);
      routeFilterDialog.dispose();
      routeFilterDialog = null;
    }
    getServices().getSdfConfigManager().removeSdfConfigListener(configListener);

    removeAll();
  }

  public void zoomOut() {
    topologyController.zoomOut();
  }

  public void zoomIn() {
    topologyController.zoomIn();
  }

  /**
   * Sorting is done on the calling thread; only the combo rebuild is queued on the event thread.
   */
  private void configModelUpdated(ConfigModel configModel) {

    if (configModel != null) {
      final List<Vrf> sortedVrfs = new ArrayList<>(configModel.getVrfs());
      Collections.sort(sortedVrfs, new Comparator<Vrf>() {
        @Override
        public int compare(Vrf o1, Vrf o2) {
          return PRIMARY_COLLATOR.compare(o1.getName(), o2.getName());
        }
      });

      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          if (!closing) {
            // The current VRF name is read before the model is cleared, so the user's choice
            // survives the rebuild.
            String vrfName = (String) vrfCombo.getSelectedItem();

            vrfCombo.removeActionListener(vrfComboBoxActionListener);
            vrfComboBoxModel.removeAllElements();

            vrfComboBoxModel.addElement("Global");

            for (Vrf vrf : sortedVrfs) {
              vrfComboBoxModel.addElement(vrf.getName());
            }
            // If the old name is gone, the combo stays on Global; DefaultComboBoxModel selects the
            // first element added to an empty model.
            vrfCombo.setSelectedItem(vrfName);

            vrfCombo.addActionListener(vrfComboBoxActionListener);

            // Called by hand because the listener was detached during the rebuild. Every config
            // model update therefore refetches the table for the selected VRF, or the global
            // table.
            vrfSelectionChanged();
          }
        }
      });

    }
  }

  /**
   * A change in filter settings updates the filter button and refetches the global table with the
   * new filters. Any VRF view is dropped, because the refresh resets the combo to Global.
   */
  private class RoutingPanelRouteFilterChangeListener implements RouteFilterChangeListener {

    @Override
    public void routeFilterChanged(RouteFilterChangeEvent e) {
      showRouteFilterButton.setSelected(e.getFilterSettings().isFilterEnabled());
      refreshForwardingTableFromSampleBase(null);
    }
  }

  private class ForwardingTableListener implements ForwardingTableEventListener {

    @Override
    public void forwardingTableChanged(DeviceSerial serial, final FullForwardingTableResults forwardingTableResults) {
      if (serial.equals(getDeviceSerial())) {
        refreshForwardingTableFromSampleBase(null);
      }
    }
  }

  private class ConfigModelListener implements ConfigModelCacheListener {

    @Override
    public void configModelCacheEvents(List<ConfigModelCacheEvent> events) {
      // Events for other devices, and event types other than LOADED_CHANGED, are skipped.
      for (ConfigModelCacheEvent event : events) {
        if (getDeviceSerial().equals(event.getDeviceSerial())) {
          switch (event.getType()) {
            case LOADED_CHANGED:
              configModelUpdated(event.getConfigModel());
              break;
            default:
              break;
          }
        }
      }
    }
  }

  private class ConfigListener extends SdfConfigAdapter {
    @Override
    public void deviceConfigEvent(DeviceConfigEvent event) {
      DeviceSerial serial = event.getSerial();
      if (getDeviceSerial().equals(serial)) {
        switch (event.getType()) {
          // updateUIComponents builds the command bar again, so the polling button's selected
          // state is set after the rebuild to match the new settings.
          case DEVICE_SETTINGS_CHANGED:
            DeviceSettings deviceSettings = event.getDeviceSettings();
            boolean enableAdjacency = deviceSettings.isEnableAdjacencyPoll();
            updateUIComponents();
            if (enablePollingButton != null) {
              enablePollingButton.setSelected(enableAdjacency);
            }
            break;
          default:
        }
      }
    }
  }

  public void resetLayout() {
    getTopology().resetLayout();
  }

  public void resetView() {
    getTopology().resetView();
  }

  /**
   * Global goes through the shared refresh path. Any other name fetches that VRF's table with the
   * same filter and entry limit, and a progress window is shown while the request runs.
   */
  private void vrfSelectionChanged() {
    String selectedVrf = (String) vrfCombo.getSelectedItem();

    if ("Global".equals(selectedVrf)) {
      refreshForwardingTableFromSampleBase(null);
    } else {
      final ProgressWindow progressWindow = new ProgressWindow(UiUtils.getParentWindow(this), "Refreshing VRF...", null);

      final int max = preferences.getGeneralIntPreference("routingMaxForwardingTableEntries");
      final NodeId nodeId = getServices().getSdfConfigManager().getNodeIdForDevice(getDeviceSerial());
      forwardingTableManager.getVrfFullForwardingTableResults(nodeId, getDeviceSerial(), selectedVrf, routeFilterSettingsManager.getFilterSettings(), max, new AsyncCallback<FilteredForwardingTableResults>() {
        @Override
        public void onSuccess(final FilteredForwardingTableResults results) {
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              // The window is disposed and the result applied together on the event thread, after
              // the request finishes.
              progressWindow.dispose();
              showVrfTable(results);
            }
          });
        }

        @Override
        public void onFailure(Throwable t) {
          // On failure the stored results are cleared and the window is disposed, but the table
          // and topology keep their previous contents.
          forwardingTableResults = null;
          progressWindow.dispose();

        }
      });

      // Shown only after the request is issued; the success and failure callbacks are what dispose
      // it.
      progressWindow.setVisible(true);
    }
  }
}
