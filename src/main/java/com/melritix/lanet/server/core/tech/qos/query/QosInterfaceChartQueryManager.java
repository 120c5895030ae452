/*
 * Turns flow store insertion events into QoS chart data for one device interface. The constructor
 * checks its collaborators and builds one query task. Each poll event submits that task to a
 * shared executor, unless the manager is closed or an earlier run has not finished. A run builds
 * charts for the event's time, packs them into one data event with the query key and top-N count,
 * and fires it to listeners.
 */
package com.melritix.lanet.server.core.tech.qos.query;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDataEvent;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDto;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreInsertionEvent;
import com.melritix.lanet.server.core.tech.qos.QosNodeDataServices;
import com.melritix.lanet.server.core.tech.query.AbstractQueryManager;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QosInterfaceChartQueryManager
    extends AbstractQueryManager<QosChartDataEvent> {

  private static final Logger LOGGER = LogManager.getLogger();
  private DeviceSerial serial;
  private String interfaceName;
  private int topN;
  private Future<Void> future;
  private QosInterfaceChartQueryTask task;
  /**
   * Volatile so that a close call made on another thread is seen by the poll handler.
   */
  private volatile boolean closed;

  public QosInterfaceChartQueryManager(QosNodeDataServices services,
      SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager,
      SiteResolver siteResolver,
      ServerToNodeSettingsService serverToNodeSettingsService, DeviceSerial serial,
      String interfaceName, int topN) {
    super(serial, interfaceName);
    ValidationUtils.checkNull(services);
    ValidationUtils.checkNull(snmpStoreSchemaVersionManager);
    ValidationUtils.checkNull(serverToNodeSettingsService);
    ValidationUtils.checkNull(serial);
    this.serial = serial;
    this.interfaceName = interfaceName;
    this.topN = topN;

    // Built once here and reused by every submitted run.
    task = new QosInterfaceChartQueryTask(services.getConfigManager(),
        services.getHistoricalDeviceInfoService(),
        services.getSnmpStore(), snmpStoreSchemaVersionManager, siteResolver,
        serverToNodeSettingsService, this.serial, this.interfaceName, this.topN);
  }

  @Override
  public void flowStorePollEvent(final FlowStoreInsertionEvent pollEvent) {
    if (closed) {
      return;
    }
    // Keeps at most one run in flight. Polls that arrive while a run is pending are dropped, not
    // queued, so the next run uses a later poll's time.
    if (future == null || future.isDone()) {
      LOGGER.debug("Interface Query {} {}", serial, interfaceName);
      future = ThreadManagement.getSharedExecutorService().submit(new Callable<Void>() {
        @Override
        public Void call() throws Exception {
          try {
            final QosChartDataEvent event = new QosChartDataEvent(serial, interfaceName,
                getQueryKey(), topN);
            // The poll event's timestamp sets the time the charts are built for.
            for (QosChartDto chartDto : task.createCharts(pollEvent.getTimeInMillis())) {
              event.addChart(chartDto);
            }
            fireDataEvent(event);
            return null;
          } catch (Exception e) {
            LOGGER.error("Interface Query {} {} failed", serial, interfaceName, e);
            // Rethrowing stores the failure in the future, which then counts as done, so the next
            // poll can start a fresh run.
            throw e;
          }
        }
      });
    }
  }

  @Override
  public void close() {
    // Only stops new runs from being submitted; a run already submitted is not cancelled and may
    // still fire its event.
    this.closed = true;
  }
}
