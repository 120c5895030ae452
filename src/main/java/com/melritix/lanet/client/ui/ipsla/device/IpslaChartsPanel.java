/*
 * Horizontal split pane that pairs an IP SLA chart panel with its legend panel for one device and
 * routes chart data to both. initComponents picks the jitter, video or basic panel pair from the
 * test type, restores the split proportion from a per-device preference, and registers the chart
 * panel as a listener of the legend panel. Data arrives through dataFired or updateCharts, and the
 * last DTO is cached so that updateChartDisplay can rebuild both panels for a new test type and
 * refill them at once. componentResized writes the current proportion back to the same preference.
 */
package com.melritix.lanet.client.ui.ipsla.device;

import com.jidesoft.swing.JideSplitPane;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.util.SDFScreenCaptureUtil;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaChartDataEvent;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaChartsDto;
import com.melritix.lanet.commons.remote.listener.DataListener;

import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JSplitPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpslaChartsPanel extends JideSplitPane implements DataListener<IpslaChartDataEvent> {

    /**
     * Logger
     */
    private static final Logger LOGGER = LogManager.getLogger();

    private long pollInterval;

    private int sampleCount;

    private final ClientServices services;

    private final ClientPreferences preferences;

    private DeviceSerial deviceSerial;

    private IpSla.Type testType;

    /**
     * Passed to the legend panel; the five-argument constructor sets it to false.
     */
    private boolean historical = false;

    /**
     * Last DTO shown, replayed after updateChartDisplay rebuilds the panels; cleared by close.
     */
    private IpslaChartsDto chartDto;

    private IpSlaChartPanel chartPanel;

    private IpslaLegendsPanel legendPanel;

    public IpslaChartsPanel(ClientServices services, DeviceSerial deviceSerial, IpSla.Type testType, long pollInterval, int sampleCount) {
        this(services, deviceSerial, testType, pollInterval, sampleCount, false);
    }

    public IpslaChartsPanel(ClientServices services, DeviceSerial deviceSerial, IpSla.Type testType, long pollInterval,
                            int sampleCount, boolean historical) {
        super(JSplitPane.HORIZONTAL_SPLIT);

        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(deviceSerial);

        this.services = services;
        preferences = this.services.getClientPreferences();
        this.deviceSerial = deviceSerial;
        this.testType = testType;
        this.pollInterval = pollInterval;
        this.sampleCount = sampleCount;
        this.historical = historical;

        initComponents();
    }

    private void initComponents() {
        // The title name is the system name when the device-name preference is set, otherwise the
        // host name; without DeviceInfo it stays "Unknown device".
        boolean useDeviceName = preferences.getUseDeviceNamePreference();
        String deviceName = "Unknown device";
        DeviceInfo deviceInfo = services.getSdfConfigManager().getDeviceInfo(deviceSerial);
        if (deviceInfo != null) {
            if (useDeviceName) {
                deviceName = deviceInfo.getSystemName();
            } else {
                deviceName = deviceInfo.getHostName();
            }
        }

        // A null test type and any type other than JITTER or VIDEO both get the basic panel pair.
        if(testType == null){
            chartPanel = new BasicIpSlaChartPanel(deviceSerial, deviceName, pollInterval, sampleCount, services);
            legendPanel = new BasicIpslaLegendsPanel(services, deviceSerial, deviceName, historical, new ArrayList<BasicIpslaLegend>());
        }else{
            switch(testType){
                case JITTER:
                    chartPanel = new JitterIpSlaChartPanel(deviceSerial, deviceName, pollInterval, sampleCount, services);
                    legendPanel = new JitterIpslaLegendsPanel(services, deviceSerial, deviceName, historical, new ArrayList<JitterIpslaLegend>());
                    break;
                case VIDEO:
                    chartPanel = new VideoIpSlaChartPanel(deviceSerial, deviceName, pollInterval, sampleCount, services);
                    legendPanel = new VideoIpslaLegendsPanel(services, deviceSerial, deviceName, historical, new ArrayList<VideoIpslaLegend>());
                    break;
                default:
                    chartPanel = new BasicIpSlaChartPanel(deviceSerial, deviceName, pollInterval, sampleCount, services);
                    legendPanel = new BasicIpslaLegendsPanel(services, deviceSerial, deviceName, historical, new ArrayList<BasicIpslaLegend>());
                    break;
            }
        }

        this.setProportionalLayout(true);
        this.addPane(chartPanel);
        this.addPane(legendPanel);

        // Only one proportion is stored, matching the two panes added above.
        double proportion = preferences.getDeviceDoublePreference("ipslaLegendProportion", deviceSerial);
        this.setProportions(new double[]{proportion});

        // Legend selection changes reach the chart panel through this registration;
        // updateChartDisplay removes it before discarding the panels.
        legendPanel.addLegendSelectionListener(chartPanel);
    }

    @Override
    public void componentResized(ComponentEvent ce) {
        super.componentResized(ce);
        // Saves the divider position on each resize so that the next panel for this device starts
        // at the same split.
        preferences.putDeviceDoublePreference("ipslaLegendProportion", deviceSerial, this.getProportions()[0]);
    }

    public void updateChartDisplay(String testTypeName) {
        IpSla.Type testType = IpSla.Type.getEnumForName(testTypeName);

        // Unregisters the old chart panel before removeAll and initComponents replace both panes
        // with a new pair.
        legendPanel.removeLegendSelectionListener(chartPanel);
        removeAll();
        this.testType = testType;
        initComponents();
        // Replays the cached data so the new panels are not empty until the next event; nothing is
        // replayed after close or before the first update.
        if (chartDto != null) {
            chartPanel.updateCharts(chartDto);
            legendPanel.updateLegends(chartDto);
        }

    }

    /**
     * Recomputes the device name with the same preference rule as initComponents and pushes it to
     * both panel titles.
     */
    public void updateChartPanelTitle(){
        boolean useDeviceName = preferences.getUseDeviceNamePreference();
        String deviceName = "Unknown device";
        DeviceInfo deviceInfo = services.getSdfConfigManager().getDeviceInfo(deviceSerial);
        if (deviceInfo != null) {
            if (useDeviceName) {
                deviceName = deviceInfo.getSystemName();
            } else {
                deviceName = deviceInfo.getHostName();
            }
        }

        chartPanel.setDeviceNameInTitle(deviceName);
        legendPanel.setDeviceNameInTitle(deviceName);
    }

    public void updateCharts(IpslaChartsDto chartsDto) {
    	this.chartDto = chartsDto;
        chartPanel.updateCharts(chartsDto);
        legendPanel.updateLegends(chartsDto);
    }

    public void setPollInterval(long pollInterval) {
        // Forwards only a changed interval, so passing the current value again does not touch the
        // chart panel.
        if (this.pollInterval != pollInterval) {
            this.pollInterval = pollInterval;
            chartPanel.setPollInterval(this.pollInterval);
        }
    }

    public void setXAxisRange(Date startDate, Date endDate) {
        chartPanel.setXAxisRange(startDate, endDate);
    }

    public void captureScreen() {
        SDFScreenCaptureUtil.saveImage(this);
    }

    public void close() {
        chartDto = null;
        chartPanel.close();
        legendPanel.close();
    }

    @Override
    public void dataFired(IpslaChartDataEvent event) {
        // Events for other devices and events without a charts DTO are ignored.
        if (event.getSerial().equals(deviceSerial) && event.getChartsDto() != null) {
            updateCharts(event.getChartsDto());
        }
    }

}
