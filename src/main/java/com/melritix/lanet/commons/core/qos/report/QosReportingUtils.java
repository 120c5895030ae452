/*
 * Static helpers for QoS report output. The normalizeWindow variants and
 * normalizeComparisonTimeWindow pad a dataset's points so the series spans the whole report
 * window. Each adds zero-valued points at the window start and end and just outside the first and
 * last real points, then stores the new list back into the dataset. getInterfaceDescription looks
 * up an interface's description, first in the interface monitor model and then in the router's
 * interface configuration, and returns null when neither yields one.
 */
package com.melritix.lanet.commons.core.qos.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class QosReportingUtils {

    private QosReportingUtils() { }

    private static final Logger LOGGER = LogManager.getLogger();

    public static final String NUMBER_OF_DATASETS = "Number of datasets: ";

    /**
     * Uses the comparison window from params when isComparison is true, otherwise the main window.
     * For points at x=2000 and x=3000 in a window of 1000-5000, the result is x=1000, 1999, 2000,
     * 3000, 3001, 5000, and the four added points have y 0. first and last are taken by list
     * position, so the points must already be in x order.
     */
    public static void normalizeWindow(QosDatasetDto dataset, ComparisonReportParams params, boolean isComparison) {
        Collection<DataPointDto> dataPoints = dataset.getDataPoints();
        // The padding goes into a new ArrayList, and the padded list replaces the dataset's points
        // through setDataset at the end.
        List<DataPointDto> list = new ArrayList<>(dataPoints);

        // An empty dataset is left unchanged, with no window points added, because there is no
        // first or last point to pad around.
        if (list.isEmpty()) {
            return;
        }

        DataPointDto first = list.get(0);
        DataPointDto last = list.get(list.size() - 1);
        long startTime, endTime;

        if (isComparison) {
            startTime = params.getComparisonStartDate().getTime();
            endTime = params.getComparisonEndDate().getTime();
        } else {
            startTime = params.getStartDate().getTime();
            endTime = params.getEndDate().getTime();
        }

        DataPointDto<Double, Float> startPoint = new DataPointDto<>();
        startPoint.setValue((double) startTime, 0f);
        list.add(0, startPoint);

        DataPointDto<Double, Float> interimStartPoint = new DataPointDto<>();
        // This zero point sits one x unit before the first real point, so from the window start up
        // to that x the series stays at zero.
        interimStartPoint.setValue(first.getX().doubleValue() - 1, 0f);
        list.add(1, interimStartPoint);

        DataPointDto<Double, Float> interimEndPoint = new DataPointDto<>();
        interimEndPoint.setValue(last.getX().doubleValue() + 1, 0f);
        list.add(interimEndPoint);

        DataPointDto<Double, Float> endPoint = new DataPointDto<>();
        endPoint.setValue((double) endTime, 0f);
        list.add(endPoint);

        dataset.setDataset(list);
    }

    /**
     * Same padding as normalizeWindow, with the window bounds passed in directly instead of read
     * from params.
     */
    public static void normalizeComparisonTimeWindow(QosDatasetDto dataset, long startTime, long endTime) {
        Collection<DataPointDto> dataPoints = dataset.getDataPoints();
        List<DataPointDto> list = new ArrayList<>(dataPoints);

        if (list.isEmpty()) {
            return;
        }

        DataPointDto first = list.get(0);
        DataPointDto last = list.get(list.size() - 1);

        DataPointDto<Double, Float> startPoint = new DataPointDto<>();
        startPoint.setValue((double) startTime, 0f);
        list.add(0, startPoint);

        DataPointDto<Double, Float> interimStartPoint = new DataPointDto<>();
        interimStartPoint.setValue(first.getX().doubleValue() - 1, 0f);
        list.add(1, interimStartPoint);

        DataPointDto<Double, Float> interimEndPoint = new DataPointDto<>();
        interimEndPoint.setValue(last.getX().doubleValue() + 1, 0f);
        list.add(interimEndPoint);

        DataPointDto<Double, Float> endPoint = new DataPointDto<>();
        endPoint.setValue((double) endTime, 0f);
        list.add(endPoint);

        dataset.setDataset(list);
    }

    /**
     * Same padding, with both bounds read from the report's start and end dates.
     */
    public static void normalizeWindow(QosDatasetDto dataset, QosReport report, boolean isComparison) {
        Collection<DataPointDto> dataPoints = dataset.getDataPoints();
        List<DataPointDto> list = new ArrayList<>(dataPoints);

        if (list.isEmpty()) {
            return;
        }

        DataPointDto first = list.get(0);
        DataPointDto last = list.get(list.size() - 1);
        long startTime, endTime;

        if (isComparison) {
            startTime = report.getStartDate().getTime();
            endTime = report.getEndDate().getTime();
        } else {
            startTime = report.getStartDate().getTime();
            endTime = report.getEndDate().getTime();
        }

        DataPointDto<Double, Float> startPoint = new DataPointDto<>();
        startPoint.setValue((double) startTime, 0f);
        list.add(0, startPoint);

        DataPointDto<Double, Float> interimStartPoint = new DataPointDto<>();
        interimStartPoint.setValue(first.getX().doubleValue() - 1, 0f);
        list.add(1, interimStartPoint);

        DataPointDto<Double, Float> interimEndPoint = new DataPointDto<>();
        interimEndPoint.setValue(last.getX().doubleValue() + 1, 0f);
        list.add(interimEndPoint);

        DataPointDto<Double, Float> endPoint = new DataPointDto<>();
        endPoint.setValue((double) endTime, 0f);
        list.add(endPoint);

        dataset.setDataset(list);
    }

    /**
     * All three arguments must be non-null. If an interface monitor model exists, its description
     * is returned even when that description is null. Only when that model is missing does the
     * lookup go to the router's interface configuration, which maps the name to an index and the
     * index to interface info.
     */
    public static String getInterfaceDescription(HierarchyMonitorModel monitorModel, DeviceSerial deviceSerial, String interfaceName) {

        ValidationUtils.checkNull(monitorModel);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(interfaceName);
        InterfaceMonitorModel interfaceMonitorModel = monitorModel.getInterface(deviceSerial, interfaceName);

        if (interfaceMonitorModel != null) {
            return interfaceMonitorModel.getDescription();
        } else {
            RouterMonitorModel routerMonitorModel = monitorModel.getRouter(deviceSerial);

            if (routerMonitorModel == null) {
                LOGGER.warn("Unable to get an router monitor model for the device, no interface description will be found for " + interfaceName + " on device serial " + deviceSerial.getSerialString());
                return null;
            }

            InterfaceConfiguration interfaceConfiguration = routerMonitorModel.getInterfaceConfiguration();

            if (interfaceConfiguration == null) {
                LOGGER.warn("Unable to get an interface configuration for the interface, no description will be found for " + interfaceName + " on device serial " + deviceSerial.getSerialString());
                return null;
            }

            Integer interfaceIndex = interfaceConfiguration.getInterfaceIndex(interfaceName);
            // A missing index or missing interface info falls through to the final null without
            // logging, unlike a missing router or configuration.
            if (interfaceIndex != null) {
                InterfaceInfoV3 interfaceInfo = interfaceConfiguration.getInterfaceInfo(interfaceIndex);
                if (interfaceInfo != null) {
                    return interfaceInfo.getDescription();
                }
            }
        }

        return null;
    }
}
