/*
 * Describes one QoS report and works out, from its required parameters and validators, whether the
 * report accepts the all-devices and all-interfaces selections. The constructor passes the
 * descriptive data to AbstractReportResource and computes both flags. It then removes defaults
 * from the given DefaultParameterValueContainer that would select all devices or all interfaces
 * where the flag forbids it. Each flag is null when the matching parameter is not required, and
 * true or false otherwise. allowsAllWanDevices follows the same null rule but reads a report-type
 * set in QosReportFactory.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.server.rest.parameters.DefaultParameterValueContainer;
import com.melritix.lanet.server.rest.parameters.ParameterOptionsContainer;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.DeviceInterfaceValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.SpecificDeviceSerialValidator;
import com.melritix.lanet.server.rest.qos.QosReportFactory;
import com.melritix.lanet.server.rest.reports.ReportCategory;

import java.util.List;
import java.util.Set;

public class QosReportResource extends AbstractReportResource {

    private final QosReportType reportType;

    /**
     * Three-state values: null means the parameter does not apply, so callers must check for null
     * before unboxing.
     */
    private final Boolean allowsAllDevices;
    private final Boolean allowsAllInterfaces;

    /**
     * defaultValues is changed in place, so the caller's container may lose its device or
     * interface default during construction.
     */
    public QosReportResource(
            String id,
            QosReportType reportType,
            String group,
            List<ParameterValidator> requiredValidators,
            ChartType defaultChartType,
            List<ChartType> supportedChartTypes,
            Set<QueryParameterType<?>> requiredParameters,
            boolean isSavedReport,
            DefaultParameterValueContainer defaultValues,
            ParameterOptionsContainer parameterOptionsContainer) {

        super(
                ReportCategory.QOS,
                id,
                reportType.toString(),
                reportType.getDisplayName(),
                group,
                defaultChartType,
                supportedChartTypes,
                requiredParameters,
                isSavedReport,
                defaultValues,
                parameterOptionsContainer
        );

        this.reportType = reportType;

        // This code assumes that all validator lists follow the same rules regarding devices
        // and interfaces.

        if (!requiredParameters.contains(QueryParameterType.DEVICE_SERIAL)) {
            this.allowsAllDevices = null;
        } else {
            // Any SpecificDeviceSerialValidator in the list turns all-devices off. Without one,
            // all devices are allowed.
            if (requiredValidators.stream().anyMatch(pv -> pv instanceof SpecificDeviceSerialValidator)) {
                allowsAllDevices = false;
            } else {
                allowsAllDevices = true;
            }
        }

        if (!requiredParameters.contains(QueryParameterType.DEVICE_INTERFACE)) {
            this.allowsAllInterfaces = null;
        } else {
            // True if at least one DeviceInterfaceValidator accepts all interfaces, and false when
            // the list holds no interface validator. Example: validators answering false and true
            // give true.
            this.allowsAllInterfaces = requiredValidators.stream()
                .filter(pv -> pv instanceof DeviceInterfaceValidator)
                .map(pv -> DeviceInterfaceValidator.class.cast(pv))
                .anyMatch(DeviceInterfaceValidator::isAcceptAllInterfaces);
        }

        // Drop a default that selects all devices or all interfaces when the report does not allow it.

        if (allowsAllDevices != null) {
            DeviceSerial defaultDevice = defaultValues.getValue(QueryParameterType.DEVICE_SERIAL);

            // Example: with allowsAllDevices false and a default equal to
            // ReportingConstants.ALL_DEVICES_SERIAL, the DEVICE_SERIAL default is removed; a
            // specific serial default stays.
            if (!this.allowsAllDevices && (defaultDevice != null)
                    && ReportingConstants.ALL_DEVICES_SERIAL.equals(defaultDevice)) {
                defaultValues.removeValue(QueryParameterType.DEVICE_SERIAL);
            }
        }

        if (allowsAllInterfaces != null) {
            String defaultInterface = defaultValues.getValue(QueryParameterType.DEVICE_INTERFACE);

            // The literal must match exactly, so a default with other casing or spacing is kept.
            if (!this.allowsAllInterfaces && (defaultInterface != null) && "All Interfaces".equals(defaultInterface)) {
                defaultValues.removeValue(QueryParameterType.DEVICE_INTERFACE);
            }
        }
    }

    public QosReportType getReportType() {
        return reportType;
    }

    @Override
    public Boolean allowsAllDevices() {
        return this.allowsAllDevices;
    }

    @Override
    public Boolean allowsAllWanDevices() {
        // Indicates whether the report can accept all WAN devices as input.

        if (!getRequiredParameters().contains(QueryParameterType.DEVICE_SERIAL)) {
            return null;
        }

        // Once DEVICE_SERIAL is required, the answer depends only on reportType, not on the
        // validators.
        return QosReportFactory.ALL_WAN_DEVICES_CAPABLE_REPORTS.contains(reportType);
    }

    @Override
    public Boolean allowsAllInterfaces() {
        return this.allowsAllInterfaces;
    }
}
