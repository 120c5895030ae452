/*
 * Builds a Swing panel that shows QoS charts and legends for one interface of one device, with an
 * input section stacked above an output section. The constructor reads per-interface preferences
 * and registers with the hierarchy monitor model. It then creates one chart, one legend and one
 * shared data feed for every chart type, and lays out only the chart types of the current chart
 * group. Chart data events for this device and interface are cached and pushed into the feeds,
 * which pass data to their charts and legends, and legend selections flow back into the feed. The
 * split panes share one horizontal proportion, and close stores that proportion and detaches the
 * listeners.
 */
package com.melritix.lanet.client.ui.qos.interfce;

import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.swing.JideBoxLayout;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSplitPane;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.qos.clazz.QosClassChartsManager;
import com.melritix.lanet.client.ui.util.SDFScreenCaptureUtil;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.QosStrings;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.MonitorModelAdapter;
import com.melritix.lanet.commons.monitormodel.ServicePolicyMonitorModel;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDataEvent;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.dto.qos.QosDataType;
import com.melritix.lanet.commons.remote.listener.DataListener;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.preferences.UnitType;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Receives chart data events through dataFired and chart maximum changes through newChartMax; its
 * own charts report those maximum changes because createChart registers this panel with each of
 * them.
 */
public class QosChartsPanel extends JPanel implements DataListener<QosChartDataEvent>, ChartMaxListener
{
    private static final Logger LOGGER = LogManager.getLogger();
    private final ClientServices services;
    private final ClientPreferences preferences;
    private final HierarchyMonitorModel monitorModel;
    /**
     * Together with interfaceName, this serial is the key for preference reads and writes, monitor
     * model lookups and event filtering.
     */
    private DeviceSerial deviceSerial;
    private String deviceName;
    private String interfaceName;
    /**
     * Text handed to every legend; it is "N/A" when the monitor model has no entry for the
     * interface, otherwise the speed value as a string.
     */
    private String interfaceSpeed;
    private QosClassChartsManager qosClassChartManager;
    private long pollInterval;
    /**
     * Number of samples each chart is built with; the two shorter constructors pass 30.
     */
    private int sampleCount;
    private BannerPanel inBanner;
    private BannerPanel outBanner;
    /**
     * Registered in the constructor and removed in close.
     */
    private QosMonitorModelListener monitorModelListener = new QosMonitorModelListener();
    /**
     * The constructor accepts only QOS or QUEUING; this value is passed to every data feed.
     */
    private final PolicyMapType policyType;

    private JPanel inPanel;
    private JPanel outPanel;
    private JideButton expandButtonIn;
    private JideButton expandButtonOut;

    /**
     * The input charts column and the input legends column share this synchronizer, so their row
     * dividers move together and chart row i stays level with legend row i.
     */
    private SplitPaneSynchronizer verSplitSynchronizerIn = new SplitPaneSynchronizer();
    private SplitPaneSynchronizer verSplitSynchronizerOut = new SplitPaneSynchronizer();
    /**
     * Links inSplit and outSplit so both directions show the same chart/legend width;
     * horSplitSyncListener also listens here to record that width.
     */
    private SplitPaneSynchronizer horSplitSynchronizer = new SplitPaneSynchronizer();
    private SyncSplitListener horSplitSyncListener = new SyncSplitListener();
    private SynchronizedSplitPane inSplit;
    private SynchronizedSplitPane outSplit;
    private SynchronizedSplitPane inChartsSplit;
    private SynchronizedSplitPane inLegendsSplit;
    private SynchronizedSplitPane outChartsSplit;
    private SynchronizedSplitPane outLegendsSplit;

    /**
     * These three maps are keyed by chart type and filled for every QosChartType in
     * initComponents, including types the current group does not show, so a group switch reuses
     * existing instances.
     */
    Map<QosChartType, QosChart> qosCharts = new HashMap<QosChartType, QosChart>();
    Map<QosChartType, QosLegendPanel> qosLegends = new HashMap<QosChartType, QosLegendPanel>();
    Map<QosChartType, QosDataFeed> dataFeeds = new HashMap<QosChartType, QosDataFeed>();
    /**
     * Fallback group, also used when the stored group preference cannot be resolved.
     */
    private QosChartGroup currentChartGroup = QosChartGroup.NBAR_CLASS;
    
    /**
     * Fraction of the horizontal split given to the charts column. It is read from the preference,
     * updated by SyncSplitListener only while the legend is collapsed, and written back in close.
     */
    private double proportion = 0.5;
    /**
     * Divider width in pixels, wide enough to hold the expand button panel.
     */
    private int divider_width = 11;
    /**
     * When true, both horizontal splits sit at proportion 0 instead of proportion.
     */
    private boolean isLegendExpanded = false;
    private boolean reportSorting = false;
    
    /**
     * Chart map of the last accepted event. It stays null until the first event arrives, and
     * updateCharts replays it when the chart group changes.
     */
    private Map<QosChartType, QosChartDto> qosChartDtos;
    
    public QosChartsPanel(ClientServices services, ObjectWrapper<Controllers> controllers, DeviceSerial deviceSerial, String devicename, String inter, QosClassChartsManager qosClassChartsManager, boolean reportSorting)
    {
        // The poll interval comes from the "pollingInterval" general preference and is cast to
        // Long, so that preference must hold a Long; the sample count is 30 and the policy type is
        // QOS.
        this(services, controllers, deviceSerial, devicename, inter, qosClassChartsManager, ((Long) services.getClientPreferences().getGeneralPreference("pollingInterval")).longValue(), 30, PolicyMapType.QOS, reportSorting);
    }

    public QosChartsPanel(ClientServices services, ObjectWrapper<Controllers> controllers, DeviceSerial deviceSerial, String devicename, String inter, QosClassChartsManager qosClassChartsManager, long pollInterval, PolicyMapType policyType, boolean reportSorting)
    {
        // Same as the full constructor with a sample count of 30.
        this(services, controllers, deviceSerial, devicename, inter, qosClassChartsManager, pollInterval, 30, policyType, reportSorting);
    }

    public QosChartsPanel(ClientServices services, ObjectWrapper<Controllers> controllers, DeviceSerial deviceSerial, String devicename, String inter, QosClassChartsManager qosClassChartsManager, long pollInterval, int sampleCount, PolicyMapType policyType, boolean reportSorting)
    {
        // services, controllers, deviceSerial and inter must be non-null; a null devicename is
        // replaced by "Unknown Device".
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(controllers);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(inter);

        this.services = services;
        this.preferences = services.getClientPreferences();
        this.deviceSerial = deviceSerial;
        if (devicename == null)
        {
            this.deviceName = "Unknown Device";
        }
        else
        {
            this.deviceName = devicename;
        }
        this.interfaceName = inter;
        this.qosClassChartManager = qosClassChartsManager;
        this.pollInterval = pollInterval;
        this.sampleCount = sampleCount;
        // This check runs after most fields are assigned, but an unsupported type still aborts
        // construction with IllegalArgumentException.
        if (policyType != PolicyMapType.QOS && policyType != PolicyMapType.QUEUING)
        {
            throw new IllegalArgumentException("Unsupported policy map type: " + policyType);
        }
        this.policyType = policyType;
        this.reportSorting = reportSorting;

        // These layout preferences are stored per device and interface, so each interface keeps
        // its own legend width and expanded state.
        this.proportion = preferences.getInterfaceDoublePreference("qosLegendProportion", deviceSerial, interfaceName);
        this.isLegendExpanded = preferences.getInterfaceBooleanPreference("qosLegendExpanded", deviceSerial, interfaceName);

        String chartGroup = preferences.getInterfaceStringPreference("qosChartType", deviceSerial, interfaceName);
        // Any exception from resolving the stored display name falls back to NBAR_CLASS, so a bad
        // stored value never prevents the panel from opening.
        try
        {
            currentChartGroup = QosChartGroup.getEnumForDispalyName(chartGroup);
        }
        catch (Exception e)
        {
            currentChartGroup = QosChartGroup.NBAR_CLASS;
        }

        monitorModel = services.getHierarchyMonitorModel();
        // Policy changes for this interface retitle the banners through this listener until close
        // removes it.
        monitorModel.addMonitorModelListener(monitorModelListener);

        InterfaceMonitorModel interMonitorModel = monitorModel.getInterface(deviceSerial, interfaceName);
        if (interMonitorModel == null)
        {
            interfaceSpeed = "N/A";
        }
        else
        {
            interfaceSpeed = String.valueOf(interMonitorModel.getSpeed());
        }
        
        // initComponents needs interfaceSpeed and currentChartGroup to be set already, because the
        // legends receive the speed and the layout uses the group.
        initComponents();

        // From here on, moves of the horizontal dividers are recorded into proportion.
        horSplitSynchronizer.addListener(horSplitSyncListener);
    }

    private void initComponents()
    {
        // Every chart and legend is created before any layout, because createDirectionPanel looks
        // them up in qosCharts and qosLegends.
        for (QosChartType chartType : QosChartType.values())
        {
            createChart(chartType);
            createLegend(chartType);
        }

        setLayout(new JideBoxLayout(this, JideBoxLayout.Y_AXIS));

        add(createDirectionPanel(InterfaceDirection.INPUT));
        add(createDirectionPanel(InterfaceDirection.OUTPUT));

        // The stored expanded state is applied only after both direction panels exist, because
        // expand and collapse touch both split panes and both buttons.
        setLegendPanelExpanded(isLegendExpanded);

        // inSplit and outSplit are assigned inside createDirectionPanel, so they can only be
        // registered with the shared synchronizer after those calls.
        horSplitSynchronizer.addListener(inSplit);
        horSplitSynchronizer.addListener(outSplit);
    }
    
    /**
     * @return the currentChartGroup
     */
    public QosChartGroup getCurrentChartGroup()
    {
        return currentChartGroup;
    }

    /**
     * @return the qosCharts
     */
    public Map<QosChartType, QosChart> getQosCharts()
    {
        return qosCharts;
    }

    /**
     * @return the qosLegends
     */
    public Map<QosChartType, QosLegendPanel> getQosLegends()
    {
        return qosLegends;
    }

    /**
     * Builds one direction's section: a banner above a horizontal split of charts and legends. The
     * policy name is "N/A" without a service policy, and the multiple-policies text when several
     * apply. Returns null for a direction other than INPUT or OUTPUT.
     */
    private JComponent createDirectionPanel(InterfaceDirection dir)
    {
        String policyName = "";
        ServicePolicyMonitorModel spMonitorModel = monitorModel.getServicePolicy(deviceSerial, interfaceName, dir);
        if (spMonitorModel == null)
        {
            policyName = "N/A";
        }
        else
        {
            policyName = spMonitorModel.hasMultiplePolicies() ? QosStrings.MULTIPLE_POLICIES : spMonitorModel.getName();
        }

        if (dir == InterfaceDirection.INPUT)
        {
            inPanel = new JPanel();
            inPanel.setLayout(new BorderLayout());
            inPanel.add(createBanner(dir, policyName), BorderLayout.NORTH);

            inChartsSplit = new SynchronizedSplitPane(SynchronizedSplitPane.VERTICAL_SPLIT, verSplitSynchronizerIn);
            inChartsSplit.setContinuousLayout(true);
            inChartsSplit.setProportionalLayout(true);

            inLegendsSplit = new SynchronizedSplitPane(SynchronizedSplitPane.VERTICAL_SPLIT, verSplitSynchronizerIn);
            inLegendsSplit.setContinuousLayout(true);
            inLegendsSplit.setProportionalLayout(true);

            verSplitSynchronizerIn.addListener(inChartsSplit);
            verSplitSynchronizerIn.addListener(inLegendsSplit);

            // Chart panes and legend panes are added in the same order, so with, for example,
            // three input types the third chart row lines up with the third legend row.
            for (QosChartType chartType : currentChartGroup.getInputChartTypes())
            {
                inChartsSplit.addPane(createChartContainer(qosCharts.get(chartType)));
                inLegendsSplit.addPane(qosLegends.get(chartType));
            }

            // The charts column goes on the left and the legends column on the right; sharing
            // horSplitSynchronizer with outSplit keeps both directions at the same width.
            inSplit = new SynchronizedSplitPane(SynchronizedSplitPane.HORIZONTAL_SPLIT, horSplitSynchronizer);
            inSplit.setContinuousLayout(true);
            inSplit.setProportionalLayout(true);
            inSplit.add(inChartsSplit);
            inSplit.add(inLegendsSplit);

            inSplit.setDividerSize(divider_width);
            // The divider hosts the expand button panel, and a double click anywhere on the
            // divider toggles the expanded state of both directions; other clicks do nothing.
            inSplit.getDividerAt(0).setLayout(new BorderLayout());
            inSplit.getDividerAt(0).add(createExpandButtonPanel(InterfaceDirection.INPUT), BorderLayout.CENTER);
            inSplit.getDividerAt(0).addMouseListener(new MouseAdapter() {
                  public void mouseClicked( MouseEvent me )
                  {
                      if ( me.getClickCount() == 2 )
                      {
                          setLegendPanelExpanded(!isLegendExpanded);
                      }
                      else
                      {
                          return;
                      }
                  }
            });
            // Starts at the stored proportion; setLegendPanelExpanded in initComponents sets it to
            // 0 afterwards when the stored state is expanded.
            inSplit.setProportions(new double[]{proportion});

            inPanel.add(inSplit, BorderLayout.CENTER);

            return inPanel;
        }
        else if (dir == InterfaceDirection.OUTPUT)
        {
            // Mirrors the input branch using the output synchronizer, output chart types and
            // output fields.
            outPanel = new JPanel();
            outPanel.setLayout(new BorderLayout());
            outPanel.add(createBanner(dir, policyName), BorderLayout.NORTH);

            outChartsSplit = new SynchronizedSplitPane(SynchronizedSplitPane.VERTICAL_SPLIT, verSplitSynchronizerOut);
            outChartsSplit.setContinuousLayout(true);
            outChartsSplit.setProportionalLayout(true);

            outLegendsSplit = new SynchronizedSplitPane(SynchronizedSplitPane.VERTICAL_SPLIT, verSplitSynchronizerOut);
            outLegendsSplit.setContinuousLayout(true);
            outLegendsSplit.setProportionalLayout(true);

            verSplitSynchronizerOut.addListener(outChartsSplit);
            verSplitSynchronizerOut.addListener(outLegendsSplit);

            for (QosChartType chartType : currentChartGroup.getOutputChartTypes())
            {
                outChartsSplit.addPane(createChartContainer(qosCharts.get(chartType)));
                outLegendsSplit.addPane(qosLegends.get(chartType));
            }

            outSplit = new SynchronizedSplitPane(SynchronizedSplitPane.HORIZONTAL_SPLIT, horSplitSynchronizer);
            outSplit.setContinuousLayout(true);
            outSplit.setProportionalLayout(true);
            outSplit.add(outChartsSplit);
            outSplit.add(outLegendsSplit);

            outSplit.setDividerSize(divider_width);
            outSplit.getDividerAt(0).setLayout(new BorderLayout());
            outSplit.getDividerAt(0).add(createExpandButtonPanel(InterfaceDirection.OUTPUT), BorderLayout.CENTER);
            outSplit.getDividerAt(0).addMouseListener(new MouseAdapter() {
              public void mouseClicked( MouseEvent me )
              {
                  if ( me.getClickCount() == 2 )
                  {
                      setLegendPanelExpanded(!isLegendExpanded);
                  }
                  else
                  {
                      return;
                  }
              }
            });
            outSplit.setProportions(new double[]{proportion});

            outPanel.add(outSplit, BorderLayout.CENTER);

            return outPanel;
        }
        else
        {
            return null;
        }
    }

    /**
     * The banner title uses the same "interface direction: policy" format as setPolicyName. It is
     * stored in inBanner or outBanner so that setPolicyName can retitle it later.
     */
    private BannerPanel createBanner(InterfaceDirection dir, String policy)
    {
        String id = "";
        if (dir == InterfaceDirection.INPUT)
        {
            id = "/com/melritix/lanet/commons/ui/images/input_in_gr.png";
        }
        else
        {
            id = "/com/melritix/lanet/commons/ui/images/input_out_gr.png";
        }

        ImageIcon icon = SDFIconsFactory.getImageIcon(id);

        if (dir == InterfaceDirection.INPUT)
        {
            inBanner = new BannerPanel(interfaceName + " " + dir.getDisplayName() + ": " + policy, "", icon);
            inBanner.setTitleIconLocation(SwingConstants.LEADING);
            inBanner.setPreferredSize(new Dimension(500, 25));
            inBanner.setMinimumSize(new Dimension(150, 25));

            return inBanner;
        }
        else if (dir == InterfaceDirection.OUTPUT)
        {
            outBanner = new BannerPanel(interfaceName + " " + dir.getDisplayName() + ": " + policy, "", icon);
            outBanner.setTitleIconLocation(SwingConstants.LEADING);
            outBanner.setPreferredSize(new Dimension(500, 25));
            outBanner.setMinimumSize(new Dimension(150, 25));

            return outBanner;
        }
        else
        {
            return null;
        }
    }

    /**
     * Flexible empty panels above and below the fixed-size button center it vertically in the
     * divider. Both buttons flip the same flag, so either one expands or collapses both
     * directions. A button gets its icon only when expand or collapse runs.
     */
    private JPanel createExpandButtonPanel(InterfaceDirection dir)
    {
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.Y_AXIS));
        panel.add(new JPanel(), JideBoxLayout.FLEXIBLE);
        if (dir == InterfaceDirection.INPUT)
        {
            expandButtonIn = new JideButton(new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent ae)
                {
                    setLegendPanelExpanded(!isLegendExpanded);
                }
            });
            // Sets an explicit default cursor on the button, so it does not take the divider's
            // cursor.
            expandButtonIn.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            panel.add(expandButtonIn, JideBoxLayout.FIX);
        }
        else if (dir == InterfaceDirection.OUTPUT)
        {
            expandButtonOut = new JideButton(new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent ae)
                {
                    setLegendPanelExpanded(!isLegendExpanded);
                }
            });
            expandButtonOut.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            panel.add(expandButtonOut, JideBoxLayout.FIX);
        }
        panel.add(new JPanel(), JideBoxLayout.FLEXIBLE);
        return panel;
    }

    /**
     * The preference is written on every toggle, not only in close, so the expanded state persists
     * even if close is never reached.
     */
    private void setLegendPanelExpanded(boolean expanded)
    {
        isLegendExpanded = expanded;
        preferences.putInterfaceBooleanPreference("qosLegendExpanded", deviceSerial, interfaceName, isLegendExpanded);
        if (isLegendExpanded)
        {
            expandLegendPanel();
        }
        else
        {
            collapseLegendPanel();
        }
    }

    private void expandLegendPanel()
    {
        // A proportion of 0 gives the charts column none of the width, so the legends fill each
        // split.
        inSplit.setProportions(new double[]{0});
        outSplit.setProportions(new double[]{0});
        expandButtonIn.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/collapse.png"));
        expandButtonIn.setToolTipText("Collapse legend panel");
        expandButtonOut.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/collapse.png"));
        expandButtonOut.setToolTipText("Collapse legend panel");
    }

    private void collapseLegendPanel()
    {
        // proportion is not updated while expanded, so collapsing restores the width that was in
        // place before expanding.
        inSplit.setProportions(new double[]{proportion});
        outSplit.setProportions(new double[]{proportion});
        expandButtonIn.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/expand.png"));
        expandButtonIn.setToolTipText("Expand legend panel");
        expandButtonOut.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/expand.png"));
        expandButtonOut.setToolTipText("Expand legend panel");
    }

    /**
     * Whichever of createChart and createLegend runs first for a type creates its feed; the other
     * reuses it, so a chart and its legend share one feed. The chart subscribes to the feed, and
     * this panel subscribes to the chart's maximum changes. A repeated call returns the existing
     * chart.
     */
    private QosChart createChart(QosChartType chartType)
    {
        // chart data feed
        QosDataFeed dataFeed = dataFeeds.get(chartType);
        if (dataFeed == null)
        {
            dataFeed = new QosDataFeed(policyType, reportSorting);
            dataFeeds.put(chartType, dataFeed);
        }

        // chart
        QosChart chart = qosCharts.get(chartType);
        if (chart == null)
        {
            chart = new QosChart(services, deviceSerial, interfaceName, chartType, pollInterval, sampleCount);
            chart.addChartMaxListener(this);
            dataFeed.addDataFeedListener(chart);
            qosCharts.put(chartType, chart);
        }

        return chart;
    }

    private JComponent createChartContainer(QosChart chart)
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        
        panel.add(chart, BorderLayout.CENTER);
        
        // The header is the chart's data type description, indented by four spaces.
        JLabel label = new JLabel("    " + chart.getChartType().getDataType().getDescription());
        label.setPreferredSize(new Dimension(500, 25));
        label.setMinimumSize(new Dimension(500, 25));
        
        panel.add(label, BorderLayout.NORTH);
        return panel;
    }

    /**
     * Links the legend and feed both ways: the feed sends legend data to the panel, and the
     * panel's selections go back to the feed.
     */
    private QosLegendPanel createLegend(QosChartType chartType)
    {
        // chart data feed
        QosDataFeed dataFeed = dataFeeds.get(chartType);
        if (dataFeed == null)
        {
            dataFeed = new QosDataFeed(policyType, reportSorting);
            dataFeeds.put(chartType, dataFeed);
        }

        // legend panel
        QosLegendPanel panel = qosLegends.get(chartType);
        if (panel == null)
        {
            panel = new QosLegendPanel(services, deviceSerial, deviceName, interfaceName, interfaceSpeed, chartType, qosClassChartManager, reportSorting);
            dataFeed.addLegendDataListener(panel);
            panel.addLegendSelectionListener(dataFeed);
            qosLegends.put(chartType, panel);
        }

        return panel;
    }
    
    /**
     * Rebuilds the rows of all four column splits for the new group, reusing the existing charts
     * and legends but wrapping each chart in a new container. It then replays the cached data so
     * newly shown charts fill without waiting for the next event. The group is not written to
     * preferences here.
     */
    public void updateChartDisplay(QosChartGroup chartGroup)
    {
        this.currentChartGroup = chartGroup;

        this.inChartsSplit.removeAll();
        this.inLegendsSplit.removeAll();

        for (QosChartType chartType : currentChartGroup.getInputChartTypes())
        {
            this.inChartsSplit.addPane(createChartContainer(qosCharts.get(chartType)));
            this.inLegendsSplit.addPane(qosLegends.get(chartType));
        }

        this.outChartsSplit.removeAll();
        this.outLegendsSplit.removeAll();

        for (QosChartType chartType : currentChartGroup.getOutputChartTypes())
        {
            this.outChartsSplit.addPane(createChartContainer(qosCharts.get(chartType)));
            this.outLegendsSplit.addPane(qosLegends.get(chartType));
        }
        updateCharts();
    }
    
    /**
     * Direction 0 shows only the input section, 1 only the output section, and any other value
     * both, in input-then-output order.
     */
    public void updateChartDisplay(int direction)
    {
        this.removeAll();
        switch (direction)
        {
            case 0:
                this.add(inPanel);
                break;
            case 1:
                this.add(outPanel);
                break;
            default:
                this.add(inPanel);
                this.add(outPanel);
                break;
        }
    }
    
    /**
     * Saves the current proportion, detaches both listeners, disposes every legend and empties the
     * maps and column splits. Afterwards qosLegends is null, so the methods that iterate it depend
     * on it being non-null.
     */
    public void close()
    {
        preferences.putInterfaceDoublePreference("qosLegendProportion", deviceSerial, interfaceName, proportion);
        monitorModel.removeMonitorModelListener(monitorModelListener);
        horSplitSynchronizer.removeListener(horSplitSyncListener);
        qosCharts.clear();

        if (qosLegends != null)
        {
            for (Map.Entry<QosChartType, QosLegendPanel> entry : qosLegends.entrySet())
            {
                entry.getValue().dispose();
            }
            qosLegends.clear();
        }
        qosLegends = null;

        dataFeeds.clear();

        inChartsSplit.removeAll();
        inLegendsSplit.removeAll();
        outChartsSplit.removeAll();
        outLegendsSplit.removeAll();
    }

    public void setPolicyName(InterfaceDirection direction, String policyName)
    {
        // Same title format as createBanner; a direction other than INPUT or OUTPUT changes
        // nothing.
        String title = interfaceName + " " + direction.getDisplayName() + ": " + policyName;
        if (direction == InterfaceDirection.INPUT)
        {
            inBanner.setTitle(title);
        }
        else if (direction == InterfaceDirection.OUTPUT)
        {
            outBanner.setTitle(title);
        }
    }

    public void setPollInterval(long pollInterval)
    {
        // Charts are touched only when the value actually changes; a repeated call with the same
        // interval does nothing.
        if (this.pollInterval != pollInterval)
        {
            this.pollInterval = pollInterval;

            for (QosChart chart : qosCharts.values())
            {
                chart.setPollInterval(pollInterval);
            }
        }
    }

    public void setShowInterfaceBw(boolean show)
    {
        for (QosChart chart : qosCharts.values())
        {
            chart.setShowInterfaceBw(show);
        }
    }

    public void setTopN(int topN)
    {
        for (QosLegendPanel legendsPanel : qosLegends.values())
        {
            legendsPanel.setTopN(topN);
        }
    }

    public void setUnitType(UnitType unitType)
    {
        for (QosLegendPanel legendsPanel : qosLegends.values())
        {
            legendsPanel.setUnitType(unitType);
        }
    }

    public void captureScreen()
    {
        SDFScreenCaptureUtil.saveImage(this);
    }



    public void dataFired(QosChartDataEvent event)
    {
        // Events for any other device or interface are ignored.
        if (event.getSerial().equals(deviceSerial) && event.getInterfaceName().equals(interfaceName))
        {

        	// The cache is replaced with the event's map rather than merged, so a chart type
        	// missing from this event is not replayed later by updateCharts.
        	if (qosChartDtos == null)
        	{
        		qosChartDtos = new HashMap<>();
        	}
        	else
        	{
        		qosChartDtos.clear();
        	}
        	qosChartDtos.putAll(event.getChartMap());

            for (Map.Entry<QosChartType, QosChartDto> entry : qosChartDtos.entrySet())
            {
                final QosChartType chartType = entry.getKey();
                // The supplier form delays building the display name until debug logging is
                // enabled.
                LOGGER.debug( "Qos Chart data event: new {}", ()->chartType.getDisplayName() );
            }
            updateCharts();
        }
    }

    /**
     * Sends each cached chart's data to its feed, and through the feed to that type's chart and
     * legend. It does nothing before the first event and skips types with no feed. Each feed's
     * exception is logged on its own, so one failing type does not stop the others.
     */
    private void updateCharts() {
        if (qosChartDtos != null)
        {
            for (Map.Entry<QosChartType, QosChartDto> entry : qosChartDtos.entrySet())
            {
                QosChartType chartType = entry.getKey();
                QosChartDto dto = entry.getValue();

                // Update the corresponding feed.
                QosDataFeed feed = dataFeeds.get(chartType);
                if (feed != null)
                {
                    final QosChartType chartTypeFinal = chartType;
                    LOGGER.debug( "{} data sent to data feed", ()->chartTypeFinal.getDisplayName());
                    try
                    {
                        feed.generateData(dto);
                    }
                    catch (Exception e)
                    {
                        LOGGER.error("Error generating chart data for " + chartTypeFinal.getDisplayName() + ".\nPossible data points mis-aligned.", e);
                    }
                }
            }
        }
    }

    /**
     * Spreads a new maximum to the other charts of the same direction. For example, an input chart
     * reporting 100.0 sets 100.0 on every other input chart except those with INTERFACE or
     * INTERFACE_DROP data types; output charts and the reporting chart keep their values.
     */
    @Override
    public void newChartMax(QosChartType chartType, Double newMax)
    {
        InterfaceDirection direction = chartType.getDirection();
        for (Map.Entry<QosChartType, QosChart> entry : qosCharts.entrySet())
        {
            QosChartType type = entry.getKey();
            if (chartType == type)
            {
                continue;
            }
            if (type.getDirection() != direction)
            {
                continue;
            }
            // interface-level charts keep their own maximum
			if (type.getDataType() == QosDataType.INTERFACE
					|| type.getDataType() == QosDataType.INTERFACE_DROP) {
				continue;
			}
            entry.getValue().setChartMax(newMax);
        }
    }

    /**
     * Retitles a banner when the service policy of this device and interface changes, choosing the
     * policy name by the same rule as createDirectionPanel.
     */
    class QosMonitorModelListener extends MonitorModelAdapter
    {
        @Override
        public void servicePolicyChanged(DeviceSerial serial, String interfaceName, ServicePolicyMonitorModel policy, InterfaceDirection direction)
        {
            if (serial.equals(deviceSerial) && interfaceName.equals(QosChartsPanel.this.interfaceName))
            {
                String policyName = policy.hasMultiplePolicies() ? QosStrings.MULTIPLE_POLICIES : policy.getName();
                setPolicyName(direction, policyName);
            }
        }
    }

    public void manageApplication(String nbarName)
    {
        // Only the exact, case-sensitive name "unknown" opens the unknown ports view; any other
        // name opens application management for the device.
        if (nbarName.equals("unknown"))
        {
            services.getClientActions().handleViewUnknownPorts(null, deviceSerial, deviceName);
        }
        else
        {
            services.getClientActions().handleManageApplications(null, deviceSerial);
        }
    }

    /**
     * Records the first divider proportion whenever the horizontal split moves, but not while the
     * legend is expanded, so the 0 used by expandLegendPanel never replaces the remembered width.
     */
    private class SyncSplitListener implements SynchronizedSplitListener
    {
        @Override
        public void splitChanged(JideSplitPane source)
        {
            if (!isLegendExpanded)
            {
                proportion = source.getProportions()[0];
            }
        }
    }

    /**
     * @return the policyType
     */
    public PolicyMapType getPolicyType()
    {
        return policyType;
    }

}
