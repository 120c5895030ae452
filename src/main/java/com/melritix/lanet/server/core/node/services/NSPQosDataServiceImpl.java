/*
 * Serves QoS interface chart data for a node in two ways: as a streaming query manager, or as a
 * one-shot snapshot. getQueryManager builds a QosInterfaceChartQueryManager for stream requests
 * that carry a key. Each getData call builds a fresh QosInterfaceChartQueryTask from the shared
 * node services plus the three collaborators held here. It then copies every chart the task
 * creates into a new QosChartDataEvent. The two getData overloads differ only in whether a start
 * and end date are handed to the task.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.qos.QueryKey;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDataEvent;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDto;
import com.melritix.lanet.commons.remote.request.DataRequest;
import com.melritix.lanet.commons.remote.request.DataStreamRequest;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.qos.QosNodeDataServices;
import com.melritix.lanet.server.core.tech.qos.query.QosInterfaceChartQueryManager;
import com.melritix.lanet.server.core.tech.qos.query.QosInterfaceChartQueryTask;
import com.melritix.lanet.server.core.tech.query.QueryManager;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;

import java.util.Collection;
import java.util.Date;

public class NSPQosDataServiceImpl extends AbstractNodeDataService<QosChartDataEvent> {
    private final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager;
    private final SiteResolver siteResolver;
    private final ServerToNodeSettingsService serverToNodeSettingsService;

    public NSPQosDataServiceImpl(QosNodeDataServices services,
                                 SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager,
                                 SiteResolver siteResolver,
                                 ServerToNodeSettingsService serverToNodeSettingsService) {
        super(services);

        // Only these two collaborators are null-checked here; siteResolver is stored exactly as
        // passed in.
        ValidationUtils.checkNull(snmpStoreSchemaVersionManager);
        ValidationUtils.checkNull(serverToNodeSettingsService);

        this.snmpStoreSchemaVersionManager = snmpStoreSchemaVersionManager;
        this.siteResolver = siteResolver;
        this.serverToNodeSettingsService = serverToNodeSettingsService;
    }

    @Override
    protected QueryManager<QosChartDataEvent> getQueryManager(QosNodeDataServices services,
                                                              DataStreamRequest dataStreamRequest) {
        // A null key also takes this branch, because "".equals(null) is false; only an exact empty
        // key is turned away.
        if (!"".equals(dataStreamRequest.getKey())) {
            return new QosInterfaceChartQueryManager(services, snmpStoreSchemaVersionManager, siteResolver,
                    serverToNodeSettingsService,
                    dataStreamRequest.getSerial(), dataStreamRequest.getKey(), dataStreamRequest.getTopN());
        }
        else {
            // An empty key yields no query manager at all.
            return null;
        }
    }

    @Override
    public QosChartDataEvent getData(DataRequest request) {
        // The event and its QueryKey are both built from the request's serial and key, so the
        // result is tagged with the same identity the caller asked for.
        QosChartDataEvent dataEvent = new QosChartDataEvent(request.getSerial(), request.getKey(), new QueryKey(request.getSerial(), request.getKey()), request.getTopN());
        final QosInterfaceChartQueryTask task = new QosInterfaceChartQueryTask(services.getConfigManager(), services.getHistoricalDeviceInfoService(), services.getSnmpStore(), snmpStoreSchemaVersionManager, siteResolver, serverToNodeSettingsService,
                request.getSerial(), request.getKey(), request.getTopN());
        // The current wall-clock time is the reference instant for the snapshot charts.
        final Collection<QosChartDto> charts = task.createCharts(System.currentTimeMillis());
        // Charts are added one by one in the order the task's collection returns them; an empty
        // collection gives an event with no charts.
        for (QosChartDto chart : charts) {
            dataEvent.addChart(chart);
        }
        return dataEvent;
    }

    @Override
    public QosChartDataEvent getData(DataRequest request, Date start, Date end)  {
        QosChartDataEvent dataEvent = new QosChartDataEvent(request.getSerial(), request.getKey(), new QueryKey(request.getSerial(), request.getKey()), request.getTopN());
        // Same construction as the snapshot overload, except that the requested start and end
        // dates are passed on to the task.
        final QosInterfaceChartQueryTask task = new QosInterfaceChartQueryTask(services.getConfigManager(), services.getHistoricalDeviceInfoService(), services.getSnmpStore(), snmpStoreSchemaVersionManager, siteResolver, serverToNodeSettingsService,
                request.getSerial(), request.getKey(), request.getTopN(), start, end);
        final Collection<QosChartDto> charts = task.createCharts(System.currentTimeMillis());
        for (QosChartDto chart : charts) {
            dataEvent.addChart(chart);
        }
        return dataEvent;
    }
}
