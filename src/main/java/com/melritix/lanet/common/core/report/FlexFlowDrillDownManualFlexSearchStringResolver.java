/*
 * Turns selected info-element values from one flow record into a single normalized flex search
 * string for a drill-down. buildManualFlexSearchString walks the requested ids and reads each
 * supported field from the record, using the template's flow version. It formats one clause per
 * present value and ANDs the clauses together. The joined string is then parsed and regenerated
 * through the evaluator and generator, and the raw joined text is returned if parsing fails. The
 * report type affects only service-provider clauses. The DSCP application group case consults the
 * configured application group definitions to choose between an appgroup clause and a dscp clause,
 * and supportsInfoElementId exposes the same fixed id list to callers.
 */
package com.melritix.lanet.common.core.report;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.lanet.commons.core.flexsearch.filter.BasicSearchStringGenerator;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.ip.StandardDscp;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.ApplicationDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds flexsearch strings for drilldowns.
 */
public class FlexFlowDrillDownManualFlexSearchStringResolver {

   private static final Logger LOGGER = LogManager.getLogger();

   /**
    * The eight ids handled below, each with its own branch; buildManualFlexSearchString passes
    * over any id outside this list without adding a clause.
    */
   private static final List<InfoElementId> MANUAL_FLEX_ELEMENT_IDS = Arrays.asList(
         SnmpInfoElements.LIVEACTION_HTTP_HOST.getId(),
         SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId(),
         SnmpInfoElements.APPLICATION_BUSINESS_RELEVANCE.getId(),
         SnmpInfoElements.APPLICATION_TRAFFIC_CLASS.getId(),
         SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId(),
         SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId(),
         SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER.getId(),
         SnmpInfoElements.LIVEACTION_EXPORTER_SITE.getId()
   );

   /**
    * Source of the application group definitions, read on every DSCP application group lookup.
    */
   private final KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> applicationGroupPropertiesService;
   private final FlexFilterEvaluator flexSearchStringEvaluator;
   private final BasicSearchStringGenerator searchStringGenerator;

   public FlexFlowDrillDownManualFlexSearchStringResolver(KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> applicationGroupPropertiesService, FlexFilterEvaluator flexFilterEvaluator) {
      this.applicationGroupPropertiesService = applicationGroupPropertiesService;
      this.searchStringGenerator = new BasicSearchStringGenerator();
      this.flexSearchStringEvaluator = flexFilterEvaluator;
   }

   public static boolean supportsInfoElementId(InfoElementId id) {
      return MANUAL_FLEX_ELEMENT_IDS.contains(id);
   }

   /**
    * Ids are processed in collection order, so clause order follows it. A null field value adds no
    * clause, and a repeated id adds its clause again before normalization.
    */
   public String buildManualFlexSearchString(NetFlowEntry flowEntry,
                                             Collection<InfoElementId> ids,
                                             ReportTypeDto reportType) {
      final List<String> flexSearchStrings = new ArrayList<>();
      // Resolved once per call; each info element is looked up for this record's flow version
      // before its value is read.
      final FlowVersion flowVersion = flowEntry.getDataRecord().getTemplate().getFlowVersion();
      for (InfoElementId infoElementId : ids) {
         try {
            if (SnmpInfoElements.LIVEACTION_HTTP_HOST.getId().equals(infoElementId)) {
               final String host = (String) flowEntry.getDataRecord().readFieldValueOrNull(SnmpInfoElements.getInfoElement(flowVersion, SnmpInfoElements.LIVEACTION_HTTP_HOST));
               if (host != null) {
                  // The host value is wrapped in double quotes, so host example.com gives
                  // flow.avc.host = "example.com".
                  flexSearchStrings.add("flow.avc.host = \"" + host + "\"");
               }
            } else if (SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC.getId().equals(infoElementId)) {
               final String sp = (String) flowEntry.getDataRecord().readFieldValueOrNull(SnmpInfoElements.getInfoElement(flowVersion, SnmpInfoElements.LIVEACTION_PFRV3_SP_SEMANTIC));
               if (sp != null) {
                  // PFR report types filter on flow.sp, all others on sp.
                  final String prefix = isPfrReport(reportType) ? "flow.sp" : "sp";
                  flexSearchStrings.add(prefix + " = \"" + sp + "\"");
               }
            } else if (SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER.getId().equals(infoElementId)) {
               final String sp = (String) flowEntry.getDataRecord().readFieldValueOrNull(SnmpInfoElements.getInfoElement(flowVersion, SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER));
               if (sp != null) {
                  String flexIdentifier;
                  if (isPfrReport(reportType)) {
                     flexIdentifier = "flow.sp";
                  } else {
                     // Outside PFR reports a provider of exactly "Unknown" yields no clause, and
                     // continue moves on to the next id; PFR reports keep it as flow.sp =
                     // "Unknown".
                     if (sp.equals("Unknown")) {
                        continue;
                     }

                     flexIdentifier = "sp";
                  }

                  flexSearchStrings.add(flexIdentifier + " = \"" + sp + "\"");
               }
            } else if (SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId().equals(infoElementId)) {
               // This element and the exporter site both map to the same site identifier, so
               // requesting both can add two site clauses joined by &.
               final String site = (String) flowEntry.getDataRecord().readFieldValueOrNull(SnmpInfoElements.getInfoElement(flowVersion, SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC));
               if (site != null) {
                  flexSearchStrings.add("site = \"" + site + "\"");
               }
            } else if (SnmpInfoElements.LIVEACTION_EXPORTER_SITE.getId().equals(infoElementId)) {
               final String site = (String) flowEntry.getDataRecord().readFieldValueOrNull(SnmpInfoElements.getInfoElement(flowVersion, SnmpInfoElements.LIVEACTION_EXPORTER_SITE));
               if (site != null) {
                  flexSearchStrings.add("site = \"" + site + "\"");
               }
            } else if (SnmpInfoElements.APPLICATION_BUSINESS_RELEVANCE.getId().equals(infoElementId)) {
               final String appName = (String) flowEntry.getDataRecord().readFieldValueOrNull(SnmpInfoElements.getInfoElement(flowVersion, SnmpInfoElements.APPLICATION_BUSINESS_RELEVANCE));
               if (appName != null) {
                  // Business relevance and traffic class values are written unquoted, unlike host,
                  // provider and site values.
                  flexSearchStrings.add("flow.businessRelevance = " + appName);
               }
            } else if (SnmpInfoElements.APPLICATION_TRAFFIC_CLASS.getId().equals(infoElementId)) {
               final String trafficClass = (String) flowEntry.getDataRecord().readFieldValueOrNull(SnmpInfoElements.getInfoElement(flowVersion, SnmpInfoElements.APPLICATION_TRAFFIC_CLASS));
               if (trafficClass != null) {
                  flexSearchStrings.add("flow.trafficClass = " + trafficClass);
               }
            } else if (SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId().equals(infoElementId)) {
               String flexSearchString = buildDscpApplicationGroupFlexSearchString(flowEntry);
               if (flexSearchString != null) {
                  flexSearchStrings.add(flexSearchString);
               }
            }
         } catch (InvalidDataException e) {
            LOGGER.error(e);
         }
      }

      // The clauses site = "a" and flow.trafficClass = x join to site = "a" & flow.trafficClass =
      // x. With no clauses the joined string is empty and is still passed to the evaluator.
      final String comprehensiveSearchString = String.join(" & ", flexSearchStrings);
      String mergedSearchString = comprehensiveSearchString;
      // Make the manual flex search pretty
      try {
         // On a parse or conversion failure the raw joined string is returned instead of the
         // regenerated one.
         final FlexFilterEntry filterEntry = flexSearchStringEvaluator.evaluateFlexSearchString(comprehensiveSearchString);
         mergedSearchString = searchStringGenerator.generateSearchString(filterEntry);
      } catch (InvalidFlexExpressionException | ConversionException e) {
         LOGGER.error(e);
      }

      return mergedSearchString;
   }

   /**
    * Membership test over fifteen PFR report types; reportType must not be null, because equals is
    * called on it.
    */
   private boolean isPfrReport(ReportTypeDto reportType) {
      return reportType.equals(ReportTypeDto.PFR_TCA_ALL)
            || reportType.equals(ReportTypeDto.PFR_TCA_BY_SITE_PAIR)
            || reportType.equals(ReportTypeDto.PFR_TCA_BY_APP_GROUP)
            || reportType.equals(ReportTypeDto.PFR_TCA_BY_SERVICE_PROVIDER)
            || reportType.equals(ReportTypeDto.PFR_TCA_BY_SITE)
            || reportType.equals(ReportTypeDto.PFR_MITIGATIONHANDLING_ALL)
            || reportType.equals(ReportTypeDto.PFR_CORRECTED_ANALYSIS)
            || reportType.equals(ReportTypeDto.PFR_UNCORRECTED_ANALYSIS)
            || reportType.equals(ReportTypeDto.PFR_TCA_BY_SITE_PAIR_AND_SERVICE_PROVIDER)
            || reportType.equals(ReportTypeDto.PFR_TCA_BY_SITE_AND_SERVICE_PROVIDER)
            || reportType.equals(ReportTypeDto.PFR_TCA_BY_APP_GROUP_AND_SERVICE_PROVIDER)
            || reportType.equals(ReportTypeDto.PFR_PERFORMANCE_BY_SITE_AND_SERVICE_PROVIDER)
            || reportType.equals(ReportTypeDto.PFR_PERFORMANCE_BY_SITE_PAIR_AND_SERVICE_PROVIDER)
            || reportType.equals(ReportTypeDto.PFR_PERFORMANCE_BY_SP)
            || reportType.equals(ReportTypeDto.PFR_OUT_OF_POLICY_EVENTS);
   }

   /**
    * Reads the application group name from the record and scans every configured group whose key
    * name equals it. It returns the clause for the first such group that yields a display name;
    * null means no clause, and the caller then adds nothing.
    */
   private String buildDscpApplicationGroupFlexSearchString(NetFlowEntry flowEntry) throws InvalidDataException {
      final String appName = (String) flowEntry.getDataRecord().readFieldValueOrNull(SnmpInfoElements.getInfoElement(flowEntry.getDataRecord().getTemplate().getFlowVersion(), SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP));
      boolean foundAMatch = false;
      if (appName != null) {
         final Map<ApplicationGroupKey, ApplicationGroupDefinition> allProperties = applicationGroupPropertiesService.getAllProperties();
         for (Map.Entry<ApplicationGroupKey, ApplicationGroupDefinition> e : allProperties.entrySet()) {
            final ApplicationGroupDefinition appGroupProps = e.getValue();
            final String applicationName = e.getKey().getApplicationGroupName();
            if (applicationName != null && applicationName.equals(appName)) {
               // Stays empty when the matching group has no definitions, in which case the scan
               // moves on to the next configured group.
               String displayName = "";
               // Groups are either an application group, if associated with a NBAR group, or a DSCP value, if associated with a standard TOS
               boolean isNbarAppGroup = true;
               // Only the first definition is inspected, because the loop breaks after one pass.
               // An UnsignedByte value is taken as a DSCP code; any other value type keeps the
               // appgroup clause and uses the group name as its display name.
               for (ApplicationDefinition<?> appDscp : appGroupProps.getDefinitions()) {
                  Object value = appDscp.getValue();
                  if (value instanceof UnsignedByte) {
                     // A code n first becomes the display name "n"; if Dscp maps it to a standard
                     // DSCP, that entry's display name replaces it and the clause becomes
                     // flow.dscp. An unmapped code stays numeric and stays an appgroup clause only
                     // when the key type equals the APPLICATIONS type name, so a group of another
                     // type with unmapped code n gives flow.dscp = n.
                     Dscp dscp = new Dscp(((UnsignedByte) value).intValue());
                     displayName = String.valueOf(dscp.getValue());
                     StandardDscp standardDscp = dscp.getStandardDscp();
                     if (standardDscp != null) {
                        displayName = standardDscp.getDisplayName();
                        isNbarAppGroup = false;
                     } else if (!e.getKey().getType().equals(ApplicationGroupKey.Type.APPLICATIONS.getTypeName())) {
                        isNbarAppGroup = false;
                     }
                  } else {
                     displayName = appName;
                  }
                  break;
               }
               if (!displayName.isEmpty()) {
                  foundAMatch = true;
                  if (isNbarAppGroup) {
                     return "flow.appgroup = " + displayName;
                  } else {
                     return "flow.dscp = " + displayName;
                  }
               }
            }
         }
      }

      // Fallback used when the record's group name is exactly the lowercase "unknown" and no
      // configured group produced a clause.
      if ("unknown".equals(appName) && !foundAMatch) {
         return "flow.appgroup = unknown";
      }
      return null;
   }
}
