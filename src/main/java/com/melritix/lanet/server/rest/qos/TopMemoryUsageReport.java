/*
 * Builds the top memory usage report from a QoS memory-usage query. parseResults accepts only a
 * QosUsageEvent that has a usage list, turns each entry into one summary row keyed by device
 * serial alone, and wraps the rows in a single aggregation resource. Each row holds the device
 * serial, its site, the average memory usage and the peak memory percentage. Any other event type,
 * or a missing usage list, ends in a NOT_FOUND error.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.QosMemoryUsageData;
import com.melritix.lanet.commons.core.qos.QosQueryData;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.qos.QosUsageEvent;
import com.melritix.lanet.commons.core.report.AggregationKey;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.businesshours.TimeFilterResolver;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.controllers.InfoElementsController;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.InfoElementResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

public class TopMemoryUsageReport extends QosTopReport {

  /**
   * The getId() of each resource is the column key in every summary row, and for the device serial
   * also in the aggregation key.
   */
  private final InfoElementResource deviceInfoElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.DEVICE_SERIAL.getId());
  private final InfoElementResource memoryAverageElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_QOS_MEMORY.getId());
  private final InfoElementResource memoryPeakElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_QOS_MEMORY_PEAK.getId());
  private final InfoElementResource siteElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_DEVICE_SITE.getId());

  public TopMemoryUsageReport(RemoteServerServices remoteServerServices, TimeFilterResolver timeFilterResolver) {
    super(remoteServerServices, timeFilterResolver, QosQueryType.MEMORY_USAGE, false, false, true);
  }

  @Override
  protected List<InfoElementId> getKeyInfoElementIds() {
    // The device serial is the only key field, so each usage entry becomes one row identified by
    // its device.
    return Collections.singletonList(deviceInfoElementResource.getInfoElementId());
  }

  @Override
  protected Collection<InfoElementId> getSummaryInfoElementIds() {
    return Arrays.asList(deviceInfoElementResource.getInfoElementId(),
        siteElementResource.getInfoElementId(), memoryAverageElementResource.getInfoElementId(),
        memoryPeakElementResource.getInfoElementId());
  }

  @Override
  protected List<AggregationResultsResource> parseResults(QosQueryEvent results) {
    ValidationUtils.checkNull(results);
    QosUsageEvent event = null;

    // Only a QosUsageEvent exposes getUsage; any other QosQueryEvent subtype falls through to the
    // final NOT_FOUND.
    if (results instanceof QosUsageEvent) {
      event = (QosUsageEvent) results;
      List<QosQueryData> data = event.getUsage();
      if (data != null) {
        List<Pair<AggregationKey, Map<String, Object>>> summaryData = new ArrayList<>();
        String deviceSerialResourceId = deviceInfoElementResource.getId();
        String memoryAverageResourceId = memoryAverageElementResource.getId();
        String memoryPeakResourceId = memoryPeakElementResource.getId();
        String siteResourceId = siteElementResource.getId();

        for (int dataIndex = 0; dataIndex < data.size(); dataIndex++) {
          // Every usage entry is cast to QosMemoryUsageData, so an entry of any other QosQueryData
          // type raises ClassCastException.
          QosMemoryUsageData qosQueryData = (QosMemoryUsageData) data.get(dataIndex);
          DeviceSerial deviceSerial = qosQueryData.getDeviceSerial();
          // The average is an int and the peak a float, so the two columns carry different numeric
          // types.
          int memoryUsage = qosQueryData.getMemoryUsage();
          float memoryPeak = qosQueryData.getMemUsedPercentPeak();
          // A NaN peak is stored as 0, so the peak column always holds a number.
          if (Float.isNaN(memoryPeak)) {
            memoryPeak = 0;
          }
          // Site is looked up per row through the inherited getSite.
          String site = getSite(deviceSerial);

          AggregationKey key = new AggregationKey();
          key.addInfoElementResourceIdValuePair(deviceSerialResourceId, deviceSerial.getSerialString());

          LinkedHashMap<String, Object> keySummaryData = new LinkedHashMap<>();

          keySummaryData.put(deviceSerialResourceId, deviceSerial.getSerialString());
          keySummaryData.put(siteResourceId, site);
          keySummaryData.put(memoryAverageResourceId, memoryUsage);
          keySummaryData.put(memoryPeakResourceId, memoryPeak);
          summaryData.add(new ImmutablePair<>(key, keySummaryData));
        }
        // Rows go out in the order of the usage list; nothing here sorts them, unlike the
        // interface error report.
        AggregationResultsResource resource = getResource(new ArrayList<>(), summaryData, memoryAverageElementResource.getInfoElementId());
        return Collections.singletonList(resource);
      } else {
        // A QosUsageEvent whose usage list is null gets the same error as an event of another
        // type.
        throw new JsonRestApiException(Response.Status.NOT_FOUND, "The results of the report were an unexpected type and "
            + "could not be parsed. Please contact Example Networks", HttpRestApiBundleActivator.getSwaggerPath());
      }
    } else {
      throw new JsonRestApiException(Response.Status.NOT_FOUND, "The results of the report were an unexpected type and "
          + "could not be parsed. Please contact Example Networks", HttpRestApiBundleActivator.getSwaggerPath());
    }
  }
}
