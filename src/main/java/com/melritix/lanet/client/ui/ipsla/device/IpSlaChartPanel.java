/*
 * Base Swing panel for one device's IP SLA view: the constructor stores the device, poll and
 * sample settings, then places a banner titled with the router name (plus the test type's display
 * name when a type is given) above a content area that the subclass builds. Subclasses receive
 * chart data through updateCharts, and legend changes through legendSelectionChanged, which only
 * forwards the map to notifyLegendSelectionListeners. The protected helpers turn IpslaDatasetDto
 * collections into KavaChart datasets. getAttemptPoints collects the x values of attempt points
 * per dataset name, and createDatasetsFromDto takes such a map to give matching datums a distinct
 * marker style.
 */
package com.melritix.lanet.client.ui.ipsla.device;

import com.jidesoft.dialog.BannerPanel;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaChartsDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaDatasetDto;
import com.ve.kavachart.chart.Dataset;
import com.ve.kavachart.chart.Datum;
import com.ve.kavachart.chart.Globals;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class IpSlaChartPanel extends JPanel implements LegendSelectionListener {

    protected final ClientServices clientServices;

    protected ClientPreferences preferences;

    protected DeviceSerial deviceSerial;

    protected String routerName;

    /**
     * Null is allowed: both title builders then use the bare router name.
     */
    private  IpSla.Type ipslaType;

    protected long pollInterval;

    protected int sampleCount;

    /**
     * Assigned in createBannerPanel during construction, so setDeviceNameInTitle can rely on it
     * afterwards.
     */
    private BannerPanel bannerPanel;

    public IpSlaChartPanel(DeviceSerial deviceSerial, String routerName, IpSla.Type ipslaType, long pollInterval, int sampleCount, ClientServices clientServices) {
        this.clientServices = clientServices;
        this.preferences = this.clientServices.getClientPreferences();
        this.deviceSerial = deviceSerial;
        this.routerName = routerName;
        this.ipslaType = ipslaType;
        this.pollInterval = pollInterval;
        this.sampleCount = sampleCount;

        setLayout(new BorderLayout());

        // createContentPanel is called inside this constructor, so a subclass override runs before
        // the subclass's own field initializers and constructor body; it can only use the fields
        // set above.
        add(createBannerPanel(), BorderLayout.NORTH);
        add(createContentPanel(), BorderLayout.CENTER);
    }

    protected abstract JComponent createContentPanel();

    private JComponent createBannerPanel() {
        String title = routerName;
        if(ipslaType != null){
            title = title + " - " + ipslaType.getDisplayName();
        }
        bannerPanel = new BannerPanel(title);
        return bannerPanel;
    }

    /**
     * Keeps the plain name in routerName but shows it with the type suffix: with a non-null type,
     * "core1" becomes "core1 - " followed by the type's display name.
     */
    public void setDeviceNameInTitle(String name){
        routerName = name;
        if(ipslaType != null){
            name = name + " - " + ipslaType.getDisplayName();
        }
        bannerPanel.setTitle(name);
    }

    @Override
    public void legendSelectionChanged(Map<String, Boolean> map) {
        notifyLegendSelectionListeners(map);
    }

    public abstract void updateCharts(IpslaChartsDto chartsDto);

    public abstract void notifyLegendSelectionListeners(Map<String, Boolean> map);

    public abstract void close();

    public abstract void setXAxisRange(Date startDate, Date endDate);

    public abstract void setPollInterval(long pollInterval);

    public abstract void setSampleCount(int sampleCount);

    /**
     * Builds the "Error" series: each error point is placed at its x with y 0, and its label is
     * the point's message, or an empty string when the message is null.
     */
    private Dataset createErrorDataset(List<DataPointDto> errorDataPoints, Globals globals) {
        Dataset errorDataset = new Dataset();
        errorDataset.setName("Error");
        // Fully transparent, no line: only the error markers are drawn
        Color errorLineColor = new Color(0x00, 0x00, 0x00, 0x00);
        int errorLineStyle = -1;
        errorDataset.getGc().setLineColor(errorLineColor);
        errorDataset.getGc().setLineStyle(errorLineStyle);

        for (DataPointDto<Number, String> point : errorDataPoints) {
            Datum errorDatum = new Datum(point.getX().doubleValue(), 0D, true, globals);
            String msg = point.getY();
            errorDatum.setLabel(msg == null ? "" : msg);
            errorDataset.addDatum(errorDatum);
        }

        return errorDataset;
    }

    /**
     * Returns the error dataset first, then one dataset per DTO in iteration order; each is named
     * DTO name plus postfix and uses the DTO color for line, fill and datum fill. With postfix
     * "_SD" or "_DS" the names carry the suffix that IpslaChart.filterDatasets strips and
     * IpslaComboLineChart.updateChart styles by.
     */
    protected List<Dataset> createDatasetsFromDto(Map<String, List<Double>> attemptPointsMap, Collection<IpslaDatasetDto> datasetDtos, List<DataPointDto> errorDataPoints, String postfix, Globals globals) {
        List<Dataset> datasets = new ArrayList<>();

        Dataset dataset = createErrorDataset(errorDataPoints, globals);
        datasets.add(dataset);

        for (IpslaDatasetDto datasetDto : datasetDtos) {
            // Attempt points are keyed by the bare DTO name, without postfix; a missing entry
            // yields null, which the check below handles.
            List<Double> attemptPoints = attemptPointsMap.get(datasetDto.getName());
            dataset = new Dataset();
            dataset.setName(datasetDto.getName() + postfix);
            Color datasetColor = datasetDto.getColor();
            dataset.getGc().setLineColor(datasetColor);
            dataset.getGc().setLineWidth(2);
            dataset.getGc().setFillColor(datasetColor);

            for (DataPointDto<Number, Number> point : datasetDto.getDataPoints(Number.class, Number.class)) {
                double x = point.getX().doubleValue();
                Datum datum = new Datum(x, point.getY().doubleValue(), true, globals);
                datum.getGc().setFillColor(datasetColor);
                datum.getGc().setMarkerSize(9);
                datum.setLabel(datasetDto.getName() + postfix);
                // A datum gets the attempt marker only when its x equals an attempt x exactly,
                // e.g. 1000.0 matches 1000.0 but not 1000.5.
                if (attemptPoints != null && attemptPoints.contains(x)) datum.getGc().setMarkerStyle(1);
                dataset.addDatum(datum);
            }

            datasets.add(dataset);
        }

        return datasets;
    }

    /**
     * Same as the overload above, except that it adds no error dataset, sets line style -1 on each
     * dataset and sets no dataset fill color.
     */
    protected List<Dataset> createDatasetsFromDto(Map<String, List<Double>> attemptPointsMap, Collection<IpslaDatasetDto> datasetDtos,
                                                  String postfix, Globals globals) {
        List<Dataset> datasets = new ArrayList<>();

        for (IpslaDatasetDto datasetDto : datasetDtos) {
            List<Double> attemptPoints = attemptPointsMap.get(datasetDto.getName());
            Dataset dataset = new Dataset();
            dataset.setName(datasetDto.getName() + postfix);
            Color datasetColor = datasetDto.getColor();
            int datasetLineStyle = -1;
            dataset.getGc().setLineColor(datasetColor);
            dataset.getGc().setLineStyle(datasetLineStyle);
            dataset.getGc().setLineWidth(2);
            for (DataPointDto<Number, Number> point : datasetDto.getDataPoints(Number.class, Number.class)) {
                double x = point.getX().doubleValue();
                Datum datum = new Datum(x, point.getY().doubleValue(), true, globals);
                datum.getGc().setFillColor(datasetColor);
                datum.getGc().setMarkerSize(9);
                datum.setLabel(datasetDto.getName() + postfix);
                if (attemptPoints != null && attemptPoints.contains(x)) datum.getGc().setMarkerStyle(1);
                dataset.addDatum(datum);
            }
            datasets.add(dataset);
        }

        return datasets;
    }

    /**
     * Maps each attempt DTO name to the x values of its points, in point order; the y values do
     * not reach the result. A later DTO with the same name replaces the earlier entry, and an
     * empty collection gives an empty map.
     */
    protected Map<String, List<Double>> getAttemptPoints(Collection<IpslaDatasetDto> attempts){
        Map<String, List<Double>> attemptPointsMap = new HashMap<>();
        int num = 0;
        for(IpslaDatasetDto ipslaDto : attempts){
            num = 0;
            List<Double> attemptPoints = new ArrayList<Double>();
            for (DataPointDto<Number, Number> point : ipslaDto.getDataPoints()) {
                attemptPoints.add(point.getX().doubleValue());
                num = point.getY().intValue();
            }
            attemptPointsMap.put(ipslaDto.getName(), attemptPoints);
        }
        return attemptPointsMap;
    }
}
