/*
 * Serves IP SLA chart data for a device, either streamed through IpslaChartQueryManager or
 * answered once through IpslaChartQueryTask2. Both paths are sized by the sample count fixed at
 * construction. The single-answer path reads the config manager and SNMP store from the shared
 * services. It never lets a query failure escape: it logs the error and returns an event holding
 * an empty charts object. The time-range overload returns null.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.qos.QueryKey;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaChartDataEvent;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaChartsDto;
import com.melritix.lanet.commons.remote.request.DataRequest;
import com.melritix.lanet.commons.remote.request.DataStreamRequest;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.ipsla.query.IpslaChartQueryManager;
import com.melritix.lanet.server.core.tech.ipsla.query.IpslaChartQueryTask2;
import com.melritix.lanet.server.core.tech.qos.QosNodeDataServices;
import com.melritix.lanet.server.core.tech.query.QueryManager;

import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NSPIpslaChartDataServiceImpl extends AbstractNodeDataService<IpslaChartDataEvent> {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Number of samples requested per chart. It is 30 with the one-argument constructor, and
     * otherwise the value passed in, with no range check.
     */
    private final int sampleCount;

    public NSPIpslaChartDataServiceImpl(QosNodeDataServices services) {
        super(services);
        this.sampleCount = 30;
    }

    public NSPIpslaChartDataServiceImpl(QosNodeDataServices services, ClientStreamSender sender, int sampleCount) {
        super(services);
        this.sampleCount = sampleCount;
    }

    @Override
    protected QueryManager<IpslaChartDataEvent> getQueryManager(QosNodeDataServices services, DataStreamRequest dataStreamRequest) {
        return new IpslaChartQueryManager(services, dataStreamRequest.getSerial(), sampleCount, dataStreamRequest.getKey());
    }

    @Override
    public IpslaChartDataEvent getData(DataRequest request) {

        DeviceSerial deviceSerial = request.getSerial();
        SdfConfigManager configManager = services.getConfigManager();
        FlowStore snmpStore = services.getSnmpStore();

        IpslaChartQueryTask2 task = new IpslaChartQueryTask2(deviceSerial, sampleCount, configManager, snmpStore);
        IpslaChartsDto chartsDto;
        try {
            // Runs the task on the calling thread, so this method blocks until the query finishes.
            // Any Exception, checked or unchecked, falls into the catch below, so the method still
            // returns an event.
            chartsDto = task.call();
        } catch (Exception ex) {
            // If an exception occurs, we simply send back an empty ChartsDto
            LOGGER.error("An exception occurred while querying for the latest IP SLA data", ex);
            chartsDto = new IpslaChartsDto();
        }
        // The event pairs the serial with the request key in its QueryKey, whether chartsDto holds
        // data or is the empty fallback.
        IpslaChartDataEvent dataEvent = new IpslaChartDataEvent(deviceSerial, new QueryKey(deviceSerial, request.getKey()),
                chartsDto);

        return dataEvent;
    }

    @Override
    public IpslaChartDataEvent getData(DataRequest request, Date start, Date stop) {
        return null;
    }
}
