/*
 * Builds a single shared window of four stacked line charts, each paired with a tree combo box
 * where the user picks a device and one of its non-string polled fields. A random UUID is made for
 * each row, and it keys that row's combo, chart, data listener, data request and title in the maps
 * below. Selecting a field registers a per-row listener and starts a data stream with the polling
 * chart controller. Each incoming event is turned into a chart Dataset and drawn on that row's
 * chart, and deselecting removes the listener and stream again. Config events from the config
 * manager clear rows whose selected field left the device's polling list, then rebuild every
 * combo's tree.
 */
package com.melritix.lanet.client.ui.monitor.misc;

import com.jidesoft.combobox.TreeComboBox;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.service.misc.MiscPollingChartDataControllerImpl;
import com.melritix.lanet.client.ui.charts.MiscLineChart;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MiscMibPollingItem;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.misc.MiscPollingChartDataEvent;
import com.melritix.lanet.commons.remote.dto.misc.MiscPollingDatasetDto;
import com.melritix.lanet.commons.remote.listener.DataListener;
import com.melritix.lanet.commons.remote.request.DataRequest;
import com.melritix.lanet.commons.remote.request.DataRequestImpl;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.ve.kavachart.chart.Dataset;
import com.ve.kavachart.chart.Datum;
import com.ve.kavachart.chart.Globals;

import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dialog to display the charting panels for the Miscellaneous Device
 * Configuration Fields
 *
 */
public class MiscChartingDialog extends JFrame {

    private final static Logger LOGGER = LogManager.getLogger();

    // The list of charts to be displayed in this dialog
    private List<MiscLineChart> chartList = new ArrayList<MiscLineChart>();
    /**
     * Handed to every MiscLineChart built in createContentPanel, so all four charts get this fixed
     * serial whatever device is later selected.
     */
    private DeviceSerial serial = new DeviceSerial("FHK0906F2S9");
    /**
     * All maps here share the row UUIDs: treeComboMap and chartMap get all four keys in
     * createContentPanel, while the listener, request and name maps gain a key only once a field
     * is selected in that row.
     */
    private Map<UUID,TreeComboBox> treeComboMap = new HashMap<>();
    private Map<UUID, MiscLineChart> chartMap = new HashMap<UUID,MiscLineChart>();
    private Map<UUID, MiscPollingDataListener> pollingDataListenerMap = new HashMap<UUID, MiscChartingDialog.MiscPollingDataListener>();
    private Map<UUID, DataRequest> dataRequestMap = new HashMap<UUID, DataRequest>();
    private Map<UUID, String> dataNameMap = new HashMap<UUID, String>();

    final int NUM_CHARTS = 4;
    private final ClientServices services;

    /**
     * Cached instance; after the first call, showMiscChartingDialog returns it unchanged and its
     * later arguments have no effect.
     */
    private static MiscChartingDialog dialog;
    /**
     * Only creates or returns the window; it does not call setVisible, so showing it is up to the
     * caller.
     */
    public static MiscChartingDialog showMiscChartingDialog(Window parent, boolean modal, ClientServices services) {
        if (dialog == null) {
            dialog = new MiscChartingDialog(parent, modal, services);
        }
        return dialog;
    }

    private MiscChartingDialog(Window parent, boolean modal, ClientServices services) {
        this.services = services;
        addWindowListener(new WindowListener() {

            @Override
            public void windowOpened(WindowEvent arg0) {
            }

            @Override
            public void windowIconified(WindowEvent arg0) {
            }

            @Override
            public void windowDeiconified(WindowEvent arg0) {
            }

            @Override
            public void windowDeactivated(WindowEvent arg0) {
            }

            @Override
            public void windowClosing(WindowEvent arg0) {
            }

            @Override
            public void windowClosed(WindowEvent arg0) {
            }

            @Override
            public void windowActivated(WindowEvent arg0) {
            }
        });
        // The rows are built here, before the config listener below is added, so treeComboMap is
        // already filled when the first config event is handled.
        setContentPane(createContentPanel());
        setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());

        // The listener is registered through the ExecutorProxy wrapper built with async() and
        // onEdt(), so config events reach DeviceConfigListener through that proxy rather than
        // directly.
        services.getSdfConfigManager().addSdfConfigListener((SdfConfigListener) ExecutorProxy.wrap(new DeviceConfigListener()).async().onEdt());
    }

    /**
     * Gives every combo its own freshly built tree model, so devices and fields changed in the
     * config manager show up; at first all four combos share one model from createContentPanel.
     */
    private void rebuildOidTree() {
        Iterator<UUID> itr = treeComboMap.keySet().iterator();
        while (itr.hasNext()) {
            UUID key = itr.next();
            TreeComboBox tcb = treeComboMap.get(key);
            MiscPollingDeviceTreeModel model = new MiscPollingDeviceTreeModel(services);
            tcb.setTreeModel(model);
        }
    }


    private class MiscOidChartPanel extends JPanel implements DataListener<MiscPollingChartDataEvent> {
        @Override
        public void dataFired(MiscPollingChartDataEvent event) {
        }
    }

    /**
     * First maps each device's serial string to its system name for the combo renderer, then adds
     * four label, combo and chart rows to one MigLayout panel.
     */
    public JComponent createContentPanel() {
        JPanel groupPanel = new JPanel(new MigLayout("", "[grow][grow][]", ""));
        Iterator<DeviceSerial> itr = services.getSdfConfigManager().getDeviceSerials().iterator();
        Map<String,String> devicesMap = new HashMap();
        while (itr.hasNext()) {
            DeviceSerial iSrl = itr.next();
            final DeviceInfo info = services.getSdfConfigManager().getDeviceInfo(iSrl);
            // Expects getDeviceInfo to return info for every serial that getDeviceSerials lists.
            devicesMap.put(iSrl.getSerialString(), info.getSystemName());
        }

        // Create chart panels based on the number of charts we want
        MiscPollingDeviceTreeModel model = new MiscPollingDeviceTreeModel(services);
        // Four rows; each gets its own UUID, which ties together its combo, chart and later
        // listener.
        for (int x=1;x<=4;x++) {
            JLabel deviceLabel = new JLabel("Polled Device/Field: ");
            TreeComboBox deviceOidCombo = new TreeComboBox(model) {
                @Override
                protected boolean isValidSelection(TreePath path) {
                    // Only root-device-field paths (three components) or an empty path can be
                    // selected, so a device alone can't be chosen; the item listeners and
                    // updateTree rely on this when they read component 1 as the device and the
                    // last component as the field.
                    return (path.getPathCount() == 3 || path.getPathCount() == 0 );
                }
            };
            UUID sampleID = UUID.randomUUID();
            // The listener keeps this row's UUID, which is how selection changes in this combo
            // find this row's chart and maps.
            deviceOidCombo.addItemListener(new DeviceFieldItemListener(sampleID));
            deviceOidCombo.setEditable(false);
            deviceOidCombo.setCellRenderer(new MiscPollingTreeRenderer(services));
            // Gets the serial-to-system-name map built above, so the closed combo can show a name
            // for the selected device.
            deviceOidCombo.setRenderer(new DeviceMiscPollComboRenderer(devicesMap));
            MiscLineChart miscLineChart = new MiscLineChart(services, serial);
            miscLineChart.setPreferredSize(700, 220);
            miscLineChart.getChart().getYAxis().setAutoScale(true);
            miscLineChart.setVisible(true);
            groupPanel.add(deviceLabel);
            groupPanel.add(deviceOidCombo,"grow x, wrap");
            // The chart spans both grow columns under its label and combo and has a 10-pixel gap
            // beneath, so the four rows stack vertically.
            groupPanel.add(miscLineChart, "span 2, grow x, gapbottom 10, wrap");
            chartList.add(miscLineChart);
            // Stored under the same key as the chart, so updateTree and the listeners can find the
            // matching pair.
            treeComboMap.put(sampleID, deviceOidCombo);
            chartMap.put(sampleID, miscLineChart);
        }
        return groupPanel;
    }

    /**
     * Replaces the row's chart data with one dataset and sets the title stored when the field was
     * chosen; the first argument is not read, and the caller passes the dataset's name there.
     */
    private void regenerateChart(String deviceSerial, UUID sampleID, Dataset dataset) {
        List<Dataset> dataSets = new ArrayList<Dataset>();

        new Globals();

        // DataSets
        dataSets.add(dataset);

        // sampleID always comes from a MiscPollingDataListener made for one of the four rows, so
        // the lookup finds a chart.
        MiscLineChart sdfChart = chartMap.get(sampleID);
        sdfChart.updateDataSets(dataSets);
        sdfChart.setTitle(dataNameMap.get(sampleID));
    }

    private class DeviceConfigListener extends SdfConfigAdapter {

        @Override
        public void deviceConfigBulkEvent(DeviceConfigBulkEvent event) {
            // A bulk event carries settings for several devices at once.
            updateTree(event.getDeviceSettingsMap());
        }

        @Override
        public void deviceConfigEvent(DeviceConfigEvent event) {
            // A single-device event is turned into a one-entry map so both event kinds share
            // updateTree.
            final Map<DeviceSerial, DeviceSettings> settingsMap = new HashMap<DeviceSerial, DeviceSettings>();
            settingsMap.put(event.getDeviceInfo().getSerial(), event.getDeviceSettings());
            updateTree(settingsMap);
        }

        /**
         * Marks a row when its selected device appears in the event and its new polling list no
         * longer holds the selected item. Example: a row showing field X of device A, and an event
         * for A whose list is {Y}, marks the row; an event only for device B leaves it alone.
         */
        private void updateTree(Map<DeviceSerial, DeviceSettings> settingsMap) {
            // checking if the pollfield has been modified for existing device
            if (!settingsMap.isEmpty()) {
                final Collection<DeviceSerial> serials = settingsMap.keySet();

                // Keys are only collected here; clearing the charts is posted to the event thread
                // afterwards.
                final List<UUID> keysToUpdate = new ArrayList<UUID>();

                for (UUID key : treeComboMap.keySet()) {
                    try {
                        final TreeComboBox tcb = treeComboMap.get(key);
                        // With the selection rule above, a non-null selection is a
                        // root-device-field TreePath, so components 1 and 2 are the device and
                        // field nodes.
                        final Object object = tcb.getSelectedItem();
                        if (object != null) {
                            final TreePath tp = (TreePath) object;
                            final DefaultMutableTreeNode deviceNode = (DefaultMutableTreeNode) tp.getPathComponent(1);
                            final DeviceSerial fieldDeviceSerial = (DeviceSerial) deviceNode.getUserObject();
                            final DefaultMutableTreeNode itemNode = (DefaultMutableTreeNode) tp.getPathComponent(2);
                            final MiscMibPollingItem item = (MiscMibPollingItem) itemNode.getUserObject();

                            // Rows whose device is not in this event are kept, since their
                            // settings did not come with it.
                            if (serials.contains(fieldDeviceSerial)) {
                                final Set<MiscMibPollingItem> items = settingsMap.get(fieldDeviceSerial).getMiscPollingList();

                                if (!items.contains(item)) {
                                    keysToUpdate.add(key);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        LOGGER.error("", ex);
                    }
                }
                // For each marked row, clears the title and data, repaints, then calls
                // removeListener, which sets the title to "Polling Item Disabled" and stops the
                // stream.
                Runnable run = new Runnable() {

                    @Override
                    public void run() {
                        for (UUID key : keysToUpdate) {
                            chartMap.get(key).setTitle("");
                            chartMap.get(key).getChart().clearAllData();
                            chartMap.get(key).repaint();
                            removeListener(key);
                        }
                        // Runs even when no row was marked, so every non-empty config event
                        // refreshes all four trees.
                        rebuildOidTree();
                    }
                };
                SwingUtilities.invokeLater(run);
            }
        }
    }

    /**
     * One per selected row; turns each event's dataset DTO into a chart Dataset and redraws the
     * chart of the row whose UUID it holds.
     */
    private class MiscPollingDataListener implements DataListener<MiscPollingChartDataEvent> {
        private UUID sampleID;
        public MiscPollingDataListener(UUID sampleID) {
            this.sampleID = sampleID;
        }

        @Override
        public void dataFired(MiscPollingChartDataEvent event) {
            // Any exception while converting or drawing is caught and dropped, so the chart keeps
            // its earlier data.
            try {
                MiscPollingDatasetDto dto = event.getChartsDto().getDataSetDto();
                Dataset ds = createDatasetsFromDto(dto);

                regenerateChart(dto.getName(), sampleID, ds);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Builds a dataset named after the DTO, with a line width of 2 and one datum per data point,
     * each labelled with that same name.
     */
    protected Dataset createDatasetsFromDto(MiscPollingDatasetDto mpds) {
        // Declare a new dataset object
        Dataset dataset = new Dataset();

        // If reading the DTO throws partway, the datums added so far are still returned.
        try {
            dataset.setName(mpds.getName());

            // Populate it with data... Need a Globals :(
            Globals g = new Globals();

            int lineStyle = -1;
            dataset.getGc().setLineWidth(2);
            // Add Datums
            for (DataPointDto<Double, Double> point : mpds.getDataPoints(Double.class, Double.class)) {
                Double x = point.getX();
                Datum datum = new Datum(x, point.getY(), true, g);
                datum.setLabel( mpds.getName());
                dataset.addDatum(datum);
            }
        } catch (Exception e) {
        }

        return dataset;
    }

    /**
     * One per row combo; its UUID tells it which row's maps to update when the selection changes.
     */
    private class DeviceFieldItemListener implements ItemListener {
        UUID sampleID;
        public DeviceFieldItemListener(UUID sampleID) {
            // A null key would merge this row's entries into a shared null entry in the maps, so
            // it is rejected up front.
            if (sampleID == null) {
                throw new NullPointerException("Itemlistener cannot have null sampleID");
            }
            this.sampleID = sampleID;

        }
        @Override
        public void itemStateChanged(ItemEvent evt) {
            // A Swing combo fires DESELECTED for the old item before SELECTED for the new one, so
            // the old stream is torn down before the new one starts.
            if (evt.getStateChange() == ItemEvent.DESELECTED) {
                // an item has been deselected, so stop listening for and streaming its data
                if (pollingDataListenerMap.containsKey(sampleID)) {
                    MiscPollingChartDataControllerImpl miscController = services.getMiscPollingChartDataController();
                    final TreePath tp = (TreePath) evt.getItem();
                    final DefaultMutableTreeNode tn = (DefaultMutableTreeNode) tp.getLastPathComponent();
                    final DefaultMutableTreeNode deviceNode = (DefaultMutableTreeNode) tp.getPathComponent(1);
                    final MiscMibPollingItem item = (MiscMibPollingItem) tn.getUserObject();
                    // The path is [device serial string, formatted OID], the same shape used when
                    // the listener was added on selection.
                    Collection<String> path = new ArrayList();
                    path.add(((DeviceSerial)deviceNode.getUserObject()).getSerialString());
                    path.add(item.getOid().format());
                    miscController.removeListener(path, pollingDataListenerMap.get(sampleID));
                    miscController.removeStream(dataRequestMap.get(sampleID));
                }

            } else if (evt.getStateChange() == ItemEvent.SELECTED) {
                // Both instanceof checks guard the casts below against items that are not tree
                // paths of nodes.
                if (evt.getItem() instanceof TreePath) {
                    final TreePath tp = (TreePath) evt.getItem();
                    if (tp.getLastPathComponent() instanceof TreeNode) {
                        final DefaultMutableTreeNode tn = (DefaultMutableTreeNode) tp.getLastPathComponent();
                        final DefaultMutableTreeNode deviceNode = (DefaultMutableTreeNode) tp.getPathComponent(1);
                        final String deviceSerStr = ((DeviceSerial) deviceNode.getUserObject()).getSerialString();
                        final MiscMibPollingItem item = (MiscMibPollingItem) tn.getUserObject();


                        // Create a listener for this sampleID
                        MiscPollingDataListener miscPollingListener = new MiscPollingDataListener(sampleID);
                        pollingDataListenerMap.put(sampleID, miscPollingListener);

                        MiscPollingChartDataControllerImpl miscController = services.getMiscPollingChartDataController();
                        // The request names the device serial and the formatted OID, the same pair
                        // used in the listener path.
                        DataRequest chartDataRequest = new DataRequestImpl((DeviceSerial)deviceNode.getUserObject(), item.getOid().format());
                        dataRequestMap.put(sampleID, chartDataRequest);
                        // Chart title, with no space before the unit: a field named "Temp" with
                        // unit "C" gives "Temp(C)".
                        dataNameMap.put(sampleID, item.getName() + "(" + item.getUnit() + ")");
                        Collection<String> path = new ArrayList();
                        path.add(((DeviceSerial)deviceNode.getUserObject()).getSerialString());
                        path.add(item.getOid().format());
                        // The listener is registered under the path, then the stream is started
                        // and recorded with addStream; the deselect branch and removeListener
                        // later pass this same request object to removeStream.
                        miscController.addListener(path,miscPollingListener);
                        miscController.startDataStream(chartDataRequest);

                        services.getMiscPollingChartDataController().addStream(chartDataRequest);
                    }
                }
            }
        }
    }

    /**
     * Used by updateTree for rows whose field was dropped: sets the title, then, if a listener is
     * held, unregisters it, removes it from the map and removes the row's stream; the request and
     * name entries stay in their maps.
     */
    private void removeListener(UUID listenerID) {
        if (chartMap.containsKey(listenerID)) {
            chartMap.get(listenerID).setTitle("Polling Item Disabled");
        }

        if (treeComboMap.containsKey(listenerID)) {
        }

        if (pollingDataListenerMap.containsKey(listenerID)) {
            services.getMiscPollingChartDataController().removeListener(pollingDataListenerMap.get(listenerID));
            pollingDataListenerMap.remove(listenerID);
            MiscPollingChartDataControllerImpl miscController = services.getMiscPollingChartDataController();
            miscController.removeStream(dataRequestMap.get(listenerID));

        }
    }

}
