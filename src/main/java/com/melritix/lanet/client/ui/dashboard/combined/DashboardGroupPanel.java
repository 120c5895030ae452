/*
 * Builds a titled group of dashboard tables and charts laid out in a MigLayout grid, with one
 * table and/or chart per component configuration that the configuration manager returns for a
 * technology and sub-category. Each created panel is stored in a map keyed by its
 * FlexComponentConfiguration, so updateData, updateDataMultiSort and the listener methods reach
 * the panel that belongs to a configuration. Configurations with no panel of a given kind are
 * ignored by those methods. Time listeners added through addTimeListener are told the data time
 * range on every updateData call.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateFieldProcessing;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.device.vendor.TechnologyType;
import com.melritix.lanet.commons.remote.dashboard.combined.SystemFlexEntry;
import com.melritix.lanet.commons.ui.dashboard.combined.DashboardTableConfiguration;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class DashboardGroupPanel extends JPanel 
{
    /**
     * Lookups depend on FlexComponentConfiguration's equals and hashCode. If two equal
     * configurations are returned, both panels are laid out, but only the later one stays
     * reachable here.
     */
    private HashMap<FlexComponentConfiguration, DashboardTablePanel> dashboardTables;
    private HashMap<FlexComponentConfiguration, DashboardChartPanel> dashboardCharts;
    /**
     * Stays null when no interval is given or showTime is false, which makes setIntervalLabelText
     * do nothing.
     */
    private JLabel intervalLabel;
    private List<DashboardTimeDataListener> timeListeners;

    public DashboardGroupPanel(String groupTitle, String interval, DashboardConfigurationManager configManager, TechnologyType technology, String subCategory, FlexFlowTemplateFieldProcessing process, ClientServices services)
    {
        this(groupTitle, interval, 2, configManager, technology, subCategory, process, services, true);
    }

    public DashboardGroupPanel(String groupTitle, String interval, DashboardConfigurationManager configManager, TechnologyType technology, String subCategory, FlexFlowTemplateFieldProcessing process, ClientServices services, boolean showTime)
    {
        this(groupTitle, interval, 2, configManager, technology, subCategory, process, services, showTime);
    }

    public DashboardGroupPanel(String groupTitle, String interval, int spanLayoutSize, DashboardConfigurationManager configManager, TechnologyType technology, String subCategory, FlexFlowTemplateFieldProcessing process, ClientServices services, boolean showTime)
    {
        this.dashboardTables = new HashMap<>();
        this.dashboardCharts = new HashMap<>();
        this.timeListeners = new ArrayList<>();

        String wrapper = "2";
        int tableWidth = 375;

        // spanLayoutSize sets both the column count and the preferred table width. 2 keeps 2
        // columns at 375 px, 3 gives 125 px, 4 gives 100 px, and any other value n gives "wrap n"
        // at 100 px; for example, 5 yields "fillx, wrap 5".
        switch(spanLayoutSize)
        {
            case 2:
            {
                break;
            }
            case 3:
            {
                wrapper = "3";
                tableWidth = 125;
                break;
            }
            case 4:
            {
                wrapper = "4";
                tableWidth = 100;
                break;
            }
            default:
            {
                wrapper = "" + spanLayoutSize;
                tableWidth = 100;
                break;
            }
        }

        setLayout(new MigLayout("fillx, wrap " + wrapper));

        // Title goes in the left cell and the interval in the right, with push between them so the
        // interval sits at the far edge.
        JPanel labelsPanel = new JPanel(new MigLayout("insets 0 6 0 6", "[]push[]", ""));
        labelsPanel.setBackground(Color.WHITE);

        if(groupTitle != null)
        {
            JLabel groupLabel = new JLabel(groupTitle);
            groupLabel.setFont(ReportViewConstants.CHART_LABEL_FONT);
            labelsPanel.add(groupLabel, "cell 0 0");
        }

        if(interval != null && showTime)
        {
            intervalLabel = new JLabel(interval);
            intervalLabel.setFont(ReportViewConstants.FILTER_LABEL_FONT);
            labelsPanel.add(intervalLabel, "cell 1 0, al right");
        }

        // The header row is added only when it holds a title or an interval label, and it spans
        // every column so the panels start on the next row.
        if(labelsPanel.getComponentCount() > 0)
        {
            add(labelsPanel, "span " + wrapper + ", growx");
        }

        setBackground(Color.WHITE);

        // A configuration with both a table and a chart adds two grid cells, table first. Each
        // configuration must have a non-null component name, since equals is called on it.
        List<FlexComponentConfiguration> componentConfigs = configManager.getDashboardComponentConfigs(technology, subCategory);

        for(FlexComponentConfiguration flexComponentConfiguration : componentConfigs)
        {
            DashboardTableConfiguration tableConfig = flexComponentConfiguration.getTableConfiguration();

            if(tableConfig != null)
            {
                DashboardTablePanel tablePanel = new DashboardTablePanel(tableConfig, flexComponentConfiguration.getComponentName(), process, services);

                String conmponentName = flexComponentConfiguration.getComponentName();
                // The two site components get a 750 px width and span the whole row. All others
                // take one cell, capped at 245 px high.
                if(conmponentName.equals(DashboardConfigurationManager.QOS_SITE) || conmponentName.equals(DashboardConfigurationManager.PFR_SITE_SERVICE_PROVIDER_UTILIZATION_TITLE))
                {
                    tablePanel.setPreferredSize(new Dimension(750, 245));
                    add(tablePanel, "growx, span " + wrapper);    
                }
                else
                {
                    tablePanel.setPreferredSize(new Dimension(tableWidth, 245));
                    add(tablePanel, "growx, hmax 245");
                }

                dashboardTables.put(flexComponentConfiguration, tablePanel);
            }

            DashboardChartConfiguration chartConfig = flexComponentConfiguration.getChartConfiguration();

            if(chartConfig != null)
            {
                DashboardChartPanel chartPanel = new DashboardChartPanel(chartConfig, services);

                String conmponentName = flexComponentConfiguration.getComponentName();
                if(conmponentName.equals(DashboardConfigurationManager.QOS_SITE) || conmponentName.equals(DashboardConfigurationManager.PFR_SITE_SERVICE_PROVIDER_UTILIZATION_TITLE))
                {
                    chartPanel.setPreferredSize(new Dimension(750, 245));
                    add(chartPanel, "growx, span " + wrapper);    
                }
                else
                {
                    chartPanel.setPreferredSize(new Dimension(tableWidth, 245));
                    add(chartPanel, "growx, hmax 245");
                }

                dashboardCharts.put(flexComponentConfiguration, chartPanel);
            }
        }
    }

    public void setIntervalLabelText(String text)
    {
        if(intervalLabel != null)
        {
            intervalLabel.setText(text);
        }
    }

    /**
     * Uses a new default FlexFlowOptionsManager for callers that have no options of their own.
     */
    public void updateData(FlexComponentConfiguration config, HashMap<InfoElementId, List<SystemFlexEntry>> data, long dataStartTime, long dataEndTime)
    {
        updateData(config, new FlexFlowOptionsManager(), data, dataStartTime, dataEndTime);
    }

    /**
     * Re-renders from the raw data the chart already holds. Nothing happens until the chart has
     * details, that is, before its first data update.
     */
    public void refreshChart(FlexFlowOptionsManager flexFlowOptionsManager, FlexComponentConfiguration config)
    {
        DashboardChartPanel dashboardChartPanel = dashboardCharts.get(config);
        if(dashboardChartPanel != null && dashboardChartPanel.getDetails() != null)
        {
            dashboardChartPanel.refreshChart(flexFlowOptionsManager, dashboardChartPanel.getDetails().getRawData());
        }
    }

    public void updateData(FlexComponentConfiguration config, FlexFlowOptionsManager flexFlowOptionsManager, Map<InfoElementId, List<SystemFlexEntry>> data, long dataStartTime, long dataEndTime)
    {
        // Listeners get the time range even when the configuration matches no table or chart.
        for(DashboardTimeDataListener timeListener : timeListeners)
        {
            timeListener.setTime(dataStartTime, dataEndTime);
        }
       
        DashboardTablePanel dashboardTablePanel = dashboardTables.get(config);

        if(dashboardTablePanel != null)
        {
            dashboardTablePanel.setDataTimeRange(dataStartTime, dataEndTime);
            FlexEntryTableModel tableModel = dashboardTablePanel.getTableModel();
            // Clears the datasets first so each call replaces the table contents instead of adding
            // to them; each map entry then becomes one dataset keyed by its InfoElementId. An
            // empty map leaves the table empty.
            tableModel.clearDatasets();
            
            for(Map.Entry<InfoElementId, List<SystemFlexEntry>> entry : data.entrySet())
            {
                tableModel.addDataset(entry.getKey(), flexFlowOptionsManager, entry.getValue());
            }
        }

        DashboardChartPanel dashboardChartPanel = dashboardCharts.get(config);

        if(dashboardChartPanel != null)
        {
            // Stores the new data in the chart first, so refreshChart then renders that data with
            // the same options manager.
            dashboardChartPanel.updateData(flexFlowOptionsManager, data, dataStartTime, dataEndTime);
            refreshChart(flexFlowOptionsManager, config);
        }
    }
    
    /**
     * Same replacement as updateData but keyed by lists of ids. It only updates the table; charts
     * and time listeners are left unchanged.
     */
    public void updateDataMultiSort(FlexComponentConfiguration config, FlexFlowOptionsManager flexFlowOptionsManager, HashMap<List<InfoElementId>, List<SystemFlexEntry>> data, long dataStartTime, long dataEndTime)
    {
        DashboardTablePanel dashboardTablePanel = dashboardTables.get(config);

        if(dashboardTablePanel != null)
        {
            dashboardTablePanel.setDataTimeRange(dataStartTime, dataEndTime);
            FlexEntryTableModel tableModel = dashboardTablePanel.getTableModel();
            tableModel.clearDatasets();

            for(Map.Entry<List<InfoElementId>, List<SystemFlexEntry>> entry : data.entrySet())
            {
                tableModel.addDataset(entry.getKey(), flexFlowOptionsManager, entry.getValue());
            }
        }
    }

    public void addTablePanelListener(FlexComponentConfiguration config, DashboardTablePanelListener listener)
    {
        DashboardTablePanel panel = dashboardTables.get(config);

        if(panel != null)
        {
            panel.addPanelListener(listener);
        }
    }

    public void addChartPanelListener(FlexComponentConfiguration config, DashboardChartPanelListener listener)
    {
        DashboardChartPanel panel = dashboardCharts.get(config);

        if(panel != null)
        {
            panel.addPanelListener(listener);
        }
    }

    public void addTimeListener(DashboardTimeDataListener listener)
    {
        timeListeners.add(listener);
    }

    public void removeTableMouseListener(FlexComponentConfiguration config, MouseListener listener)
    {
        DashboardTablePanel panel = dashboardTables.get(config);

        if(panel != null)
        {
            panel.removeTableMouseListener(listener);
        }
    }

    /**
     * Linear scan by component name that returns null when nothing matches. Because HashMap order
     * is unspecified, which panel is returned is not fixed when several configurations share a
     * name.
     */
    public DashboardTablePanel getTablePanel(String componentName)
    {
        for(Map.Entry<FlexComponentConfiguration, DashboardTablePanel> entry : dashboardTables.entrySet())
        {
            if(componentName.equals(entry.getKey().getComponentName()))
            {
                return entry.getValue();
            }
        }

        return null;
    }
    
    /**
     * Applies only to tables; chart panels are unaffected.
     */
    public void enableClickableTitles(boolean enable)
    {
        for(DashboardTablePanel panel : dashboardTables.values())
        {
            panel.setTitleClickable(enable);
        }
    }
}
