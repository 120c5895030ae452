package com.melritix.lanet.server.analytics;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.server.rest.flow.AnalyticsReportFactory;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.QueryParametersContainer;
import com.melritix.lanet.server.rest.reports.ReportCategory;
import com.melritix.lanet.server.rest.requests.reporting.SingleReportPojo;

import java.util.Date;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Creates a JSON POJO request to retrieve SNMP interface bandwidth anomalies. Elements of a report key (including
 * the device serial, an interface index, and an interface direction) are used to read descriptive information
 * and to create the JSON request. The resulting request can then be used run a single report.
 */
public class AnalyticsSnmpBandwidthInsightReportRequestCreator
{
   /**
    * Resolves an interface index to the name used both in the query parameters and in the report
    * title.
    */
   private final DeviceInterfaceResolver deviceInterfaceResolver;

   /**
    * Constructor for this class. The deviceInterfaceResolver is responsible for resolving an interface index
    * to an interface name and should not be null.
    *
    * @param deviceInterfaceResolver the device interface resolver
    */
   public AnalyticsSnmpBandwidthInsightReportRequestCreator(DeviceInterfaceResolver deviceInterfaceResolver)
   {
      ValidationUtils.checkNull(deviceInterfaceResolver);
      this.deviceInterfaceResolver = deviceInterfaceResolver;
   }

   /**
    * Generates a JSON request structure to run a single report based on the given start time, end time and
    * report key.
    *
    * @param startTimeMillis the start time in UTC milliseconds since epoch
    * @param endTimeMillis the end time in UTC milliseconds since epoch
    * @param reportKey the report key identifying the serial, interface index, and interface direction
    * @return a properly configured SingleReportPojo
    * @throws AnalyticsReportFilterService.NoEntitiesFoundException if the interface name can't be
    *         resolved for the given serial and interface index pair
    */
   public SingleReportPojo createReport(long startTimeMillis,
                                        long endTimeMillis,
                                        ReportKey reportKey)
         throws AnalyticsReportFilterService.NoEntitiesFoundException
   {
      // ReportKey already guarantees a non-null serial and direction, so the interface lookup is
      // the only remaining failure point.
      ValidationUtils.checkNull(reportKey);

      final DeviceSerial serial = reportKey.getSerial();
      final InterfaceDirection direction = reportKey.getDirection();
      final int interfaceIndex = reportKey.getInterfaceIndex();

      final String interfaceName = deviceInterfaceResolver.getInterfaceName(serial, interfaceIndex);

      // A null name means the index is unknown for this device. Failing here avoids building a
      // report with no interface to filter on.
      if (interfaceName == null)
      {
         throw new AnalyticsReportFilterService.NoEntitiesFoundException(
            "Unable to resolve interface name for the given device serial: " + serial.getSerialString()
               + " and interface index: " + interfaceIndex);
      }

      // The interface is passed by its resolved name, not by its index.
      final QueryParametersContainer parameters = createParameters(serial, interfaceName, direction,
         startTimeMillis, endTimeMillis);

      // The report id comes from SNMP_BANDWIDTH_ANOMALIES, so a single report built here always
      // runs the anomalies report in the ANALYTICS category.
      final SingleReportPojo pojo = ReportJsonRequestCreator.createInstructions(ReportCategory.ANALYTICS,
         AnalyticsReportFactory.ReportType.SNMP_BANDWIDTH_ANOMALIES.getReportId(), parameters);

      // The title is built from the resolved name. For example, an interface named "Gi0/1" yields
      // "Gi0/1 Bandwidth Insights".
      pojo.setReportName(String.format("%s Bandwidth Insights", interfaceName));

      return pojo;
   }

   private QueryParametersContainer createParameters(DeviceSerial serial,
                                                     String interfaceName,
                                                     InterfaceDirection direction,
                                                     long startTimeMillis,
                                                     long endTimeMillis)
   {
      ValidationUtils.checkNull(serial);
      ValidationUtils.checkNull(interfaceName);
      ValidationUtils.checkNull(direction);

      // The times are wrapped in Date exactly as given. Nothing checks that the start precedes the
      // end.
      final ParameterContainerBuilder builder = new ParameterContainerBuilder()
         .addParameter(QueryParameterType.START_DATE, new Date(startTimeMillis))
         .addParameter(QueryParameterType.END_DATE, new Date(endTimeMillis))
         .addParameter(QueryParameterType.DEVICE_SERIAL, serial)
         .addParameter(QueryParameterType.DEVICE_INTERFACE, interfaceName)
         .addParameter(QueryParameterType.INTERFACE_DIRECTION, direction);

      return builder.getContainer();
   }

   /**
    * Describes a report key identifying key fields of a report.
    */
   @Immutable
   public static final class ReportKey
   {
      /**
       * Serial, index and direction together form the identity used by equals and hashCode.
       */
      private final DeviceSerial serial;
      private final int interfaceIndex;
      private final InterfaceDirection direction;

      /**
       * Constructor for the report key.
       *
       * @param serial the non-null device serial
       * @param interfaceIndex the unique identifier of an interface on the device
       * @param direction the non-null interface direction
       */
      public ReportKey(DeviceSerial serial, int interfaceIndex, InterfaceDirection direction)
      {
         // The interface index is not validated, so any int, including zero or a negative value,
         // is accepted.
         ValidationUtils.checkNull(serial);
         ValidationUtils.checkNull(direction);

         this.serial = serial;
         this.interfaceIndex = interfaceIndex;
         this.direction = direction;
      }

      /**
       * Retrieves the non-null device serial.
       */
      public DeviceSerial getSerial()
      {
         return serial;
      }

      /**
       * Retrieves the index of the interface on the device.
       */
      public int getInterfaceIndex()
      {
         return interfaceIndex;
      }

      /**
       * Retrieves the non-null direction of interest.
       */
      public InterfaceDirection getDirection()
      {
         return direction;
      }

      @Override
      public boolean equals(Object o)
      {
         if (this == o) return true;
         // Comparing classes rather than using instanceof is equivalent here because the class is
         // final.
         if (o == null || getClass() != o.getClass()) return false;
         ReportKey that = (ReportKey) o;
         return interfaceIndex == that.interfaceIndex &&
                Objects.equals(serial, that.serial) &&
                Objects.equals(direction, that.direction);
      }

      @Override
      public int hashCode()
      {
         // hashCode uses the same three fields as equals, so equal keys collide correctly in hash
         // maps and sets.
         return Objects.hash(serial, interfaceIndex, direction);
      }
   }
}
