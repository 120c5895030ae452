/*
 * Builds a per-device alert summary for a site over a time window. execute reads the start date,
 * end date and site, and narrows the query to the devices that the requesting user can view at
 * that site. It then asks the QoS query engine for alert data and gets back a pair of data rows
 * and an options manager. parseResults splits that pair and passes both halves to the inherited
 * flex-table parser. execute stores the engine run id in a field that cancel reads, so cancel can
 * only reach the engine after execute has generated that id.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.flexentry.util.FlexFieldMapper;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.SiteValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.qos.comparison.ReportExceptionUtils;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AlertsByDeviceReport extends QosSingleFlexTableReport<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>> {

   private final RemoteServerServices remoteServerServices;
   private final UserDefinedEntityProperties userDefinedEntityProperties;
   private final SdfConfigManager configManager;
   /**
    * Engine request id for the current run. It stays null until execute generates it, which makes
    * cancel a no-op before that point.
    */
   private String runId;

   public AlertsByDeviceReport(RemoteServerServices remoteServerServices,
                               UserDefinedEntityProperties userDefinedEntityProperties,
                               SdfConfigManager configManager) {
      super(remoteServerServices);
      this.remoteServerServices = remoteServerServices;
      this.userDefinedEntityProperties = userDefinedEntityProperties;
      this.configManager = configManager;
   }

   @Override
   public Set<QueryParameterType<?>> getRequiredParameterTypes() {
      Set<QueryParameterType<?>> types = new LinkedHashSet<>();
      types.add(QueryParameterType.START_DATE);
      types.add(QueryParameterType.END_DATE);
      types.add(QueryParameterType.SITE);
      types.add(QueryParameterType.EXECUTION_TYPE);
      return types;
   }

   @Override
   public List<ChartType> getSupportedChartTypes() {
      return Arrays.asList(ChartType.AGGREGATION);
   }

   @Override
   public List<ParameterValidator> getRequiredValidators() {
      List<ParameterValidator> validators = new ArrayList<>();
      validators.add(new TimeRangeValidator());
      validators.add(new SiteValidator(userDefinedEntityProperties, true));
      // Built from getSupportedChartTypes, so the execution types it accepts follow that
      // single-entry list.
      validators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
      return validators;
   }

   @Override
   protected List<InfoElementId> getKeyInfoElementIds() {
      // Device serial is the only key field of the table.
      return Arrays.asList(SnmpInfoElements.DEVICE_SERIAL.getId());
   }

   @Override
   protected InfoElementId getTimeSeriesInfoElementId() {
      // No time series
      return null;
   }

   @Override
   protected Collection<InfoElementId> getSummaryInfoElementIds() {
      // Device serial appears here as well as in the key so it is listed among the summary
      // columns. The other entries are the mapped status and the per-category alert and
      // congestion-drop fields.
      return Arrays.asList(
              SnmpInfoElements.DEVICE_SERIAL.getId(),
              SnmpInfoElements.LIVEACTION_STATUS_MAPPED.getId(),
              SnmpInfoElements.LIVEACTION_DEVICE_CPUMEM_ALERTS.getId(),
              SnmpInfoElements.LIVEACTION_INTERFACE_DOWN_ALERTS.getId(),
              SnmpInfoElements.LIVEACTION_INTERFACE_ERRORS_ALERTS.getId(),
              SnmpInfoElements.LIVEACTION_CONGESTION_DROPS.getId(),
              SnmpInfoElements.LIVEACTION_AVC_MEDIANET_ALERTS.getId(),
              SnmpInfoElements.LIVEACTION_ALERT_OTHER.getId()
      );
   }

   @Override
   protected Pair<List<FlexDataEntry>, FlexFlowOptionsManager> execute() {
      Date startDate = getValue(QueryParameterType.START_DATE);
      Date endDate = getValue(QueryParameterType.END_DATE);
      String site = getValue(QueryParameterType.SITE);

      // Dates become epoch milliseconds, the form the query engine call takes.
      long validatedStartTime = startDate.getTime();
      long validatedEndTime = endDate.getTime();

      // Unlike the interface report, an empty device set is not rejected here and is passed to the
      // engine unchanged.
      Set<DeviceSerial> deviceSerialsToQueryFor = SiteHelperUtils.getViewableDevicesForSite(
              site,
              getUsername(),
              remoteServerServices.getUserAccountManager(),
              remoteServerServices.getHistoricalDeviceInfoService(),
              userDefinedEntityProperties,
              configManager);

      // Execute the request on the QosQueryEngine
      this.runId = remoteServerServices.getQosQueryEngine().generateId();
      LiveActionUser liveActionUser = new LiveActionUser(getUsername());
      Pair<List<FlexDataEntry>, FlexFlowOptionsManager> result;
      try {
         result = remoteServerServices.getQosQueryEngine().getAlertsByDeviceDataImmediately(
                 liveActionUser,
                 runId,
                 deviceSerialsToQueryFor,
                 validatedStartTime,
                 validatedEndTime);
      } catch (NoSuchUserException e) {
         // A missing user account becomes an exception whose message is shown to the caller.
         throw ReportExceptionUtils.createUserFacingException(e.getMessage());
      }

      return result;
   }

   @Override
   public void cancel() {
      if (this.runId != null) {
         remoteServerServices.getQosQueryEngine().cancelRequest(runId);
      }
   }

   @Override
   protected List<AggregationResultsResource> parseResults(Pair<List<FlexDataEntry>, FlexFlowOptionsManager> results) {
      // First holds the data rows and second holds the options manager returned with them.
      List<FlexDataEntry> flexDataEntries = results.getFirst();
      FlexFlowOptionsManager optionsManager = results.getSecond();

      // The options manager that came back with this query's data is handed to the shared parser
      // along with the rows.
      return parseResults(
              flexDataEntries,
              new OptionalParsingParameters().withFlexFlowOptionsManager(optionsManager));
   }

   @Override
   protected List<FlexFieldMapper> getMappers() {
      // No field mappers are used. A new empty list is returned on each call.
      return new ArrayList<>();
   }

}
