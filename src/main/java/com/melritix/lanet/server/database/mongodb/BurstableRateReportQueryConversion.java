/*
 * Builds the MongoDB filter for burstable-rate report documents from a BurstableRateQuery.
 * Documents must match the query's business-hours range and year-month exactly. When interface
 * entities are given, a document must also match at least one of them, and each entity matches on
 * whichever of interface name and device serial it sets.
 */
package com.melritix.lanet.server.database.mongodb;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.or;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.server.core.tech.qos.reporting.BurstableRateQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bson.conversions.Bson;

public class BurstableRateReportQueryConversion {

  private BurstableRateReportQueryConversion() {
  }

  /**
   * Given two entities, (eth0 on serial A) and (serial B only), the result is
   * and(businessHoursRange, yearMonth, or(and(interfaceName=eth0, deviceSerial=A),
   * and(deviceSerial=B))).
   */
  public static Bson generateBurstableRateQueryFilter(BurstableRateQuery burstableRateQuery) {
    ValidationUtils.checkNull(burstableRateQuery);

    List<Bson> queryFilters = new ArrayList<>();
    List<Bson> deviceInterfaceFilter = new ArrayList<>();
    Collection<FlexFilterEntity> interfaceEntities = burstableRateQuery.getInterfaceEntities();

    // Both range and month are always required, even when they are null, in which case they become
    // equality tests against null.
    queryFilters.add(eq("businessHoursRange", burstableRateQuery.getBusinessHoursRange()));
    queryFilters.add(eq("yearMonth", burstableRateQuery.getYearMonth()));


    // A null or empty entity collection leaves out the interface condition entirely, so the filter
    // covers every interface for that range and month.
    if (interfaceEntities != null && !interfaceEntities.isEmpty()) {

      for (FlexFilterEntity entity : interfaceEntities) {
        List<Bson> interfaceFilter = new ArrayList<>();

        String interfaceName = entity.getInterfaceName();

        if (interfaceName != null) {
          interfaceFilter.add(eq("interfaceName", entity.getInterfaceName()));
        }

        DeviceSerial deviceSerial = entity.getDeviceSerial();
        if (deviceSerial != null) {
          // Stored as the serial's string form, so the documents' deviceSerial field must hold
          // that same string.
          interfaceFilter.add(eq("deviceSerial", deviceSerial.getSerialString()));
        }

        // An entity with neither an interface name nor a serial still adds an and over an empty
        // list to the alternatives.
        deviceInterfaceFilter.add(and(interfaceFilter));
      }
    }

    // Only adds the or when there is at least one alternative.
    if (deviceInterfaceFilter.size() > 0) {
      queryFilters.add(or(deviceInterfaceFilter));
    }

    return and(queryFilters);
  }
}
