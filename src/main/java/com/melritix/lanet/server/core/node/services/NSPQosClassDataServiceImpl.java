/*
 * Serves QoS class chart data for a device, selected by the request's path and object pair. It
 * answers as a stream, as a snapshot at the current time, or as a snapshot anchored at a given
 * stop time. Each path builds its query object from the shared services plus the site resolver,
 * SNMP store schema version manager and server-to-node settings service held here. Streams are
 * created only for requests whose key is not the empty string. Both getData overloads wrap the
 * chart from a QosClassSetupQueryTask in an event tagged with the request's serial and key.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.qos.QueryKey;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.remote.dto.qos.clazz.QosClassChartDataEvent;
import com.melritix.lanet.commons.remote.dto.qos.clazz.QosClassChartDto;
import com.melritix.lanet.commons.remote.request.DataRequest;
import com.melritix.lanet.commons.remote.request.DataStreamRequest;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.qos.QosNodeDataServices;
import com.melritix.lanet.server.core.tech.qos.query.QosClassChartQueryManager;
import com.melritix.lanet.server.core.tech.qos.query.QosClassSetupQueryTask;
import com.melritix.lanet.server.core.tech.query.QueryManager;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;

import java.util.Date;

public class NSPQosClassDataServiceImpl extends AbstractNodeDataService<QosClassChartDataEvent> {
    private final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager;
    private final SiteResolver siteResolver;
    private final ServerToNodeSettingsService serverToNodeSettingsService;

    public NSPQosClassDataServiceImpl(QosNodeDataServices services, SiteResolver siteResolver,
                                      SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager,
                                      ServerToNodeSettingsService serverToNodeSettingsService) {
        super(services);
        // Checked here, before any of them is stored, because every query path below passes all
        // three on.
        ValidationUtils.checkNull(siteResolver);
        ValidationUtils.checkNull(snmpStoreSchemaVersionManager);
        ValidationUtils.checkNull(serverToNodeSettingsService);
        this.snmpStoreSchemaVersionManager = snmpStoreSchemaVersionManager;
        this.siteResolver = siteResolver;
        this.serverToNodeSettingsService = serverToNodeSettingsService;
    }

    @Override
    protected QueryManager<QosClassChartDataEvent> getQueryManager(QosNodeDataServices services, DataStreamRequest dataStreamRequest) {
        // An empty-string key yields null and no manager. A null key does not equal the empty
        // string, so it still gets a manager.
        if (!"".equals(dataStreamRequest.getKey())) {
            return new QosClassChartQueryManager(services, snmpStoreSchemaVersionManager, siteResolver, serverToNodeSettingsService,
                    dataStreamRequest.getSerial(), dataStreamRequest.getPath(), dataStreamRequest.getObjectPair(), dataStreamRequest.getKey());
        } else {
            return null;
        }
    }

    @Override
    public QosClassChartDataEvent getData(DataRequest request) {
        // Built without an end time, unlike the ranged overload, which passes the stop time to the
        // same task class.
        QosClassSetupQueryTask task = new QosClassSetupQueryTask(services, siteResolver,
                snmpStoreSchemaVersionManager, serverToNodeSettingsService,
                request.getSerial(), request.getPath(), request.getObjectPair());
        QosClassChartDto dto = task.getChartData();
        QosClassChartDataEvent dataEvent = new QosClassChartDataEvent(new QueryKey(request.getSerial(), request.getKey()), dto);

        return dataEvent;
    }

    @Override
    public QosClassChartDataEvent getData(DataRequest request, Date start, Date stop) {
        // Only stop reaches the task, as epoch milliseconds from getTime, so stop must be non-null
        // or this line throws a NullPointerException.
        QosClassSetupQueryTask task = new QosClassSetupQueryTask(services, siteResolver,
                snmpStoreSchemaVersionManager, serverToNodeSettingsService,
                request.getSerial(), request.getPath(), stop.getTime(), request.getObjectPair());
        QosClassChartDto dto = task.getChartData();
        QosClassChartDataEvent dataEvent = new QosClassChartDataEvent(new QueryKey(request.getSerial(), request.getKey()), dto);
        return dataEvent;
    }
}
