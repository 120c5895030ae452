/*
 * Builds a per-interface alert table for a site, an optional flex search and a time window.
 * execute first checks that devices are configured and that the site and search resolve to at
 * least one device. It also rejects interface filters that do not match current interfaces. It
 * then reads interface status indicators from the entity status manager and interface statistics
 * from the QoS query engine, and left-joins the two on device serial plus interface name.
 * parseResults removes interfaces outside the search, adds a hidden device-name column for sorting
 * and formats the table. execute and cancel share the volatile runId and isCancelled fields, so a
 * cancel from another thread can skip or stop the engine request.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.query.RecordsetQuery;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.status.EntityStatusIndicator;
import com.melritix.lanet.common.core.status.EntityStatusManager;
import com.melritix.lanet.common.core.status.MultipleEntityStatusResults;
import com.melritix.lanet.common.core.status.StatusEntityType;
import com.melritix.lanet.common.core.status.entities.InterfaceStatusEntityId;
import com.melritix.lanet.common.core.status.tasks.InterfaceStatusEntityIndicatorGenerationTask;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.FlexSearchEntityExpressionOnlyValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.SiteValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.qos.comparison.ReportExceptionUtils;
import com.melritix.lanet.server.rest.reports.AbstractTypedRestReport;
import com.melritix.lanet.server.rest.reports.parsers.RecordsetFieldDisplaySchema;
import com.melritix.lanet.server.rest.reports.parsers.RestReportTableRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AlertsByInterfaceReport extends AbstractTypedRestReport<Recordset> {
   private final RemoteServerServices remoteServerServices;
   private final UserDefinedEntityProperties userDefinedEntityProperties;
   private final SdfConfigManager configManager;
   private final EntityStatusManager entityStatusManager;
   private final FlexSearchStringDeviceResolver flexSearchStringDeviceResolver;
   /**
    * Column added in parseResults that holds each device's host name. It is hidden from display
    * and used only as the primary sort key.
    */
   private final static String DEVICE_NAME_FIELD_NAME = "DeviceName";
   private final static String PERCENTAGE_UNITS = "%";
   /**
    * Volatile so that cancel, running on another thread, sees the id. execute publishes it only
    * after the status query, and cancel clears it once used.
    */
   private volatile String runId;
   /**
    * Set only by cancel and never reset in this class, so once it is set, any later pass through
    * execute's check returns null.
    */
   private volatile boolean isCancelled = false;

   public AlertsByInterfaceReport(RemoteServerServices remoteServerServices,
                                  UserDefinedEntityProperties userDefinedEntityProperties,
                                  SdfConfigManager configManager,
                                  EntityStatusManager entityStatusManager,
                                  FlexSearchStringDeviceResolver flexSearchStringDeviceResolver) {
      this.remoteServerServices = remoteServerServices;
      this.userDefinedEntityProperties = userDefinedEntityProperties;
      this.configManager = configManager;
      this.entityStatusManager = entityStatusManager;
      this.flexSearchStringDeviceResolver = flexSearchStringDeviceResolver;
   }

   @Override
   public Set<QueryParameterType<?>> getRequiredParameterTypes() {
      Set<QueryParameterType<?>> types = new LinkedHashSet<>();
      types.add(QueryParameterType.START_DATE);
      types.add(QueryParameterType.END_DATE);
      types.add(QueryParameterType.SITE);
      types.add(QueryParameterType.FLEX_SEARCH);
      types.add(QueryParameterType.EXECUTION_TYPE);
      return types;
   }

   @Override
   public List<ChartType> getSupportedChartTypes() {
      return Collections.singletonList(ChartType.AGGREGATION);
   }

   @Override
   public List<ParameterValidator> getRequiredValidators() {
      List<ParameterValidator> validators = new ArrayList<>();
      validators.add(new TimeRangeValidator());
      validators.add(new SiteValidator(userDefinedEntityProperties, true));
      validators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
      validators.add(new FlexSearchEntityExpressionOnlyValidator());
      return validators;
   }

   @Override
   protected Recordset execute() {
      Date startDate = getValue(QueryParameterType.START_DATE);
      Date endDate = getValue(QueryParameterType.END_DATE);

      long validatedStartTime = startDate.getTime();
      long validatedEndTime = endDate.getTime();

      // This check is separate from the one below so the user can tell "nothing configured" apart
      // from "the site and search matched nothing".
      if (configManager.getDeviceSerials().isEmpty()) {
         String userMessage = (
                 "No devices are configured so no interfaces were found."
         );
         throw ReportExceptionUtils.createUserFacingException(userMessage);
      }

      // The site is applied first and then the flex search, so an empty set means the combination
      // matched no device.
      Set<DeviceSerial> deviceSerialsToQueryFor = getDeviceSerials();
      if (deviceSerialsToQueryFor.isEmpty()) {
         String userMessage = (
                 "No devices could be resolved based upon the site and flex search combination."
         );
         throw ReportExceptionUtils.createUserFacingException(userMessage);
      }
      String flexSearch = getValue(QueryParameterType.FLEX_SEARCH);
      // A null or empty search skips the interface-filter check entirely.
      if (!StringUtils.isNullOrEmptyString(flexSearch)) {
         // Count the interface filters in the flex search
         List<FlexFilterEntity> flexFilterEntities = flexSearchStringDeviceResolver.getFlexFilterEntities(flexSearch, deviceSerialsToQueryFor);
         if (flexFilterEntities != null) {
            // Only entities that name an interface are counted; device-only filters add nothing to
            // this count.
            long interfaceFilters = flexFilterEntities.stream().filter(flexFilterEntity -> flexFilterEntity.getInterfaceName() != null).count();
            if (interfaceFilters > 0) {
               // We have interface filters. Ensure all of these match an interface.
               Set<InterfaceEntityId> interfaceEntityIds = flexSearchStringDeviceResolver.resolveInterfaces(flexSearch, deviceSerialsToQueryFor);
               // The check compares counts, not which filters matched. For example, a search
               // naming two interfaces that resolves to one interface gives 1 < 2 and is rejected.
               // A null or empty result is rejected whenever any interface filter exists.
               if (interfaceEntityIds == null || interfaceEntityIds.isEmpty() || interfaceEntityIds.size() < interfaceFilters) {
                  String userMessage = (
                          "The interface filter resulted on filtering a historical interface. " +
                                  "Only currently selected interfaces are allowed."
                  );
                  throw ReportExceptionUtils.createUserFacingException(userMessage);
               }
            }
         }
      }

      LiveActionUser liveActionUser = new LiveActionUser(getUsername());

      // Execute the request on the QosQueryEngine
      String runId = remoteServerServices.getQosQueryEngine().generateId();

      // Get the interface statuses
      MultipleEntityStatusResults<InterfaceStatusEntityId> interfaceStatusResults = this.entityStatusManager
              .query(StatusEntityType.INTERFACE, deviceSerialsToQueryFor, new TimeRange(validatedStartTime, validatedEndTime));
      // The status recordset's own field names become the r1 columns of the join below.
      Recordset interfaceStatus = InterfaceStatusEntityIndicatorGenerationTask.createRecordset(interfaceStatusResults);

      // If cancel arrived during the status query, this returns before the engine request starts.
      // parseResults turns the null into an empty list.
      if (this.isCancelled) {
         return null;
      }

      // The id is published just before the engine call so that cancel can stop this specific
      // request.
      this.runId = runId;
      Recordset interfaceStatistics;
      try {
         interfaceStatistics = remoteServerServices.getQosQueryEngine().getAlertsByInterfaceDataImmediately(
                 liveActionUser,
                 runId,
                 deviceSerialsToQueryFor,
                 validatedStartTime,
                 validatedEndTime);
      } catch (NoSuchUserException e) {
         throw ReportExceptionUtils.createUserFacingException(e.getMessage());
      }

      // A null statistics result produces no table rather than a status-only one.
      if (interfaceStatistics == null) {
         return null;
      }

      // Every status column is kept under the r1 alias. Only the four listed statistics columns
      // are taken from r2.
      List<String> fields = new ArrayList<>();
      for (String field : interfaceStatus.getFieldNames()) {
         fields.add(addAlias("r1", field));
      }
      fields.add(addAlias("r2", "WAN"));
      fields.add(addAlias("r2", "PeakUtilizationIn"));
      fields.add(addAlias("r2", "PeakUtilizationOut"));
      fields.add(addAlias("r2", "ErrorsCount"));

      // The left outer join keeps every interface that has a status row, even when r2 has no row
      // with the same device serial and interface name; such rows get no statistics values.
      Recordset mergedRecordset = RecordsetQuery
              .select(fields.toArray(new String[fields.size()]))
              .from(interfaceStatus, "r1")
              .leftOuterJoin(interfaceStatistics, "r2")
              .onEquals(addAlias("r1", "DeviceSerial"), addAlias("r2", "DeviceSerial"))
              .andEquals(addAlias("r1", "InterfaceName"), addAlias("r2", "InterfaceName"))
              .toRecordset();

      return mergedRecordset;
   }

   /**
    * Produces the qualified names that RecordsetQuery expects. For example, addAlias("r2", "WAN")
    * gives "r2.WAN". Both parts are null-checked.
    */
   private String addAlias(String alias, String field) {
      ValidationUtils.checkNull(alias);
      ValidationUtils.checkNull(field);

      return alias + "." + field;
   }

   @Override
   public void cancel() {
      // The flag is set first so that an execute that has not yet published its id returns at its
      // own check.
      this.isCancelled = true;
      // The field is read once into a local so that a concurrent change cannot swap it between the
      // null check and the call. Clearing it afterwards stops a repeated cancel from sending the
      // request again.
      String runId = this.runId;
      if (runId != null) {
         remoteServerServices.getQosQueryEngine().cancelRequest(runId);
         this.runId = null;
      }
   }

   @Override
   protected List<AggregationResultsResource> parseResults(Recordset results) {
      // execute returns null when cancelled before the engine call or when the engine returned
      // nothing.
      if (results == null) {
         // No results were acquired.
         return Collections.emptyList();
      }

      // The device set is derived again from the same site and search parameters, because execute
      // does not hand its set over.
      Set<DeviceSerial> deviceSerials = getDeviceSerials();
      String flexSearch = getValue(QueryParameterType.FLEX_SEARCH);
      if (!StringUtils.isNullOrEmptyString(flexSearch)) {
         // There is something to filter on.
         Set<InterfaceEntityId> interfaceEntityIds = flexSearchStringDeviceResolver
                 .resolveInterfaces(flexSearch, deviceSerials);
         // When the search resolves to no interfaces, nothing is deleted and the whole table is
         // kept. Otherwise only rows whose serial and interface pair is in the resolved set
         // survive.
         if (interfaceEntityIds != null && !interfaceEntityIds.isEmpty()) {
            // Only delete interfaces that do not match the resolved interfaces.
            results.delete().where("DeviceSerial", "InterfaceName",
                    (DeviceSerial serial, String interfaceName) -> !interfaceEntityIds.contains(new InterfaceEntityId(serial, interfaceName))
            ).execute();
         }
      }

      // Resolve the device names. We do this last in case we filtered out any devices.
      results.addField(new FieldDef(DEVICE_NAME_FIELD_NAME, "string", true));
      // Each row's DeviceSerial is mapped through getDeviceName, so unknown devices get a null
      // name.
      results.update().set(DEVICE_NAME_FIELD_NAME, "DeviceSerial", this::getDeviceName).execute();

      // The parser keys rows on serial plus interface and shows status indicators by display name.
      // It labels the serial column "Device" and attaches units to the error and utilization
      // columns. It sorts by the hidden device name, then by interface name.
      RestReportTableRecordsetParser parser = new RestReportTableRecordsetParser.Builder()
              .keyFields("DeviceSerial", "InterfaceName")
              .addDataTypeStringConverter("StatusIndicator", EntityStatusIndicator::getDisplayName)
              .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder<DeviceSerial>("DeviceSerial")
                                             .displayName("Device")
                                             .stringConverter(DeviceSerial::getSerialString)
                                             .build())
              .addFieldDisplaySchema("ErrorsCount", "packets")
              .addFieldDisplaySchema("PeakUtilizationIn", PERCENTAGE_UNITS)
              .addFieldDisplaySchema("PeakUtilizationOut", PERCENTAGE_UNITS)
              .hideField(DEVICE_NAME_FIELD_NAME)
              .ascending(DEVICE_NAME_FIELD_NAME, "InterfaceName")
              .build();

      return parser.parse(results);
   }

   /**
    * Shared by execute and parseResults: it takes the devices viewable at the site and narrows
    * them with the flex search when one is given.
    */
   private Set<DeviceSerial> getDeviceSerials() {
      String site = getValue(QueryParameterType.SITE);

      Set<DeviceSerial> deviceSerialsToQueryFor = SiteHelperUtils.getViewableDevicesForSite(
              site,
              getUsername(),
              remoteServerServices.getUserAccountManager(),
              remoteServerServices.getHistoricalDeviceInfoService(),
              userDefinedEntityProperties,
              configManager);

      String flexSearch = getValue(QueryParameterType.FLEX_SEARCH);
      if (!StringUtils.isNullOrEmptyString(flexSearch)) {
         deviceSerialsToQueryFor = flexSearchStringDeviceResolver.resolveDevices(flexSearch, deviceSerialsToQueryFor);
      }
      return deviceSerialsToQueryFor;
   }

   /**
    * Resolves the host name for a serial. It returns null for a null serial or for a device
    * without config info, instead of failing.
    */
   private String getDeviceName(DeviceSerial deviceSerial) {
      if (deviceSerial == null) {
         return null;
      }
      DeviceInfo deviceInfo = this.configManager.getDeviceInfo(deviceSerial);
      if (deviceInfo == null) {
         return null;
      }
      return deviceInfo.getHostName();
   }
}
