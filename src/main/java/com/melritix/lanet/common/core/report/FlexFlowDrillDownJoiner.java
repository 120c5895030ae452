/*
 * Builds the filter for one drill-down step as a FlexFilterEntry plus its search string, by
 * merging several optional pieces into a single entry. The entry starts from an existing filter.
 * It may then gain a "device = <system name>" clause for a newly selected device, and the
 * drill-down params' previous search string, first extended with any manually added string. Last
 * come the clauses derived from the clicked flow entry through FlexFilterEntryResolver. Each
 * optional piece that fails to parse is logged and skipped, so later merges still run on what was
 * built so far. The params object is changed in place: its previous search string is overwritten
 * with the combined, regenerated string.
 */
package com.melritix.lanet.common.core.report;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.BasicSearchStringGenerator;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexFlowDrillDownJoiner {
   private static final Logger LOGGER = LogManager.getLogger();
   private final SdfConfigManager configManager;
   private final HistoricalDeviceInfoService historicalDeviceInfoService;
   private final FlexFilterEvaluator flexSearchStringEvaluator;
   /**
    * Built in the constructor over the same historical device service; it turns a
    * FlexFilterEntryConfig into the flow-derived entry that is merged last.
    */
   private final FlexFilterEntryResolver filterEntryResolver;
   private final BasicSearchStringGenerator searchStringGenerator = new BasicSearchStringGenerator();

   public FlexFlowDrillDownJoiner(SdfConfigManager configManager, HistoricalDeviceInfoService historicalDeviceInfoService, FlexFilterEvaluator flexFilterEvaluator) {
      ValidationUtils.checkNull(configManager);
      ValidationUtils.checkNull(historicalDeviceInfoService);
      this.configManager = configManager;
      this.historicalDeviceInfoService = historicalDeviceInfoService;
      this.flexSearchStringEvaluator = flexFilterEvaluator;
      this.filterEntryResolver = new FlexFilterEntryResolver(historicalDeviceInfoService);
   }

   public Pair<FlexFilterEntry, String> createFlexSearchFilterStringPair(
         String existingFlexSearchString,
         NetFlowEntry flowEntry,
         DrilldownParams ddp,
         FlexFlowOptionsManager optionsManager,
         boolean resolveDeviceToString) {

      FlexFilterEntry filterEntry = null;
      try {
         // If parsing throws, the error is logged and a null entry goes on into the merges of the
         // other overload, together with the unparsed string.
         filterEntry = flexSearchStringEvaluator.evaluateFlexSearchString(existingFlexSearchString);
      } catch (Exception e) {
         LOGGER.error("Unable to generate entry for " + existingFlexSearchString, e);
      }

      return createFlexSearchFilterStringPair(new ImmutablePair<>(filterEntry, existingFlexSearchString), flowEntry, ddp, optionsManager, resolveDeviceToString);
   }

   public Pair<FlexFilterEntry, String> createFlexSearchFilterStringPair(
         Pair<FlexFilterEntry, String> existingPair,
         NetFlowEntry flowEntry,
         DrilldownParams ddp,
         FlexFlowOptionsManager optionsManager,
         boolean resolveDeviceToString
   ) {
      // Only the entry is read from the pair; the string returned at the end is regenerated from
      // the final merged entry.
      FlexFilterEntry filterEntry = existingPair.getFirst();

      // Add a filter on the system name of the newly selected device
      if (ddp.hasNewSerial() && resolveDeviceToString) {
         final String deviceDisplayString = getSystemName(ddp.getNewSerial());
         if (deviceDisplayString != null && !deviceDisplayString.isEmpty()) {
            try {
               final FlexFilterEntry deviceFilterEntry = flexSearchStringEvaluator.evaluateFlexSearchString("device = " + deviceDisplayString);
               filterEntry = DrillDownEngine.mergeFlexFilterEntriesManual(deviceFilterEntry, filterEntry);
            } catch (Exception e) {
               LOGGER.error("Unable to resolve and merge device filter", e);
            }
         }
      }

      //
      // Build a mergable optional filter
      //
      augmentDdpPreviousFlexSearchString(ddp);
      // Read after augmentDdpPreviousFlexSearchString has run, so this string already includes any
      // manual addition, combined and regenerated.
      final String possibleManualFlexSearch = ddp.getPrevFlexSearchString();
      if (possibleManualFlexSearch != null && !possibleManualFlexSearch.isEmpty()) {
         try {
            final FlexFilterEntry manualFilterEntry = flexSearchStringEvaluator.evaluateFlexSearchString(possibleManualFlexSearch);
            filterEntry = DrillDownEngine.mergeFlexFilterEntriesManual(manualFilterEntry, filterEntry);
         } catch (Exception e) {
            LOGGER.error("Unable to merge in manually applied flex search string", e);
         }
      }

      // The flow-derived clauses are built from the flow entry, drill-down ids, mapped values and
      // options, then merged with everything accumulated above.
      return generateMergedEntry(filterEntry, new FlexFilterEntryConfig(flowEntry, ddp.getDrilldownIds(), ddp.getMappedValuesMap(), optionsManager));
   }

   /**
    * Uses the live configuration's DeviceInfo first, and asks the historical service only when the
    * config manager returns none; the caller still checks the result for null or empty.
    */
   private String getSystemName(DeviceSerial deviceSerial) {
      ValidationUtils.checkNull(deviceSerial);

      final DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
      return deviceInfo != null
            ? deviceInfo.getSystemName()
            : historicalDeviceInfoService.getHistoricalDeviceSystemName(deviceSerial);
   }

   /**
    * Does nothing unless a manual string is present. The manual string is ANDed onto a non-empty
    * previous string, so "a = 1" and "b = 2" give "a = 1 & b = 2"; with no previous string it is
    * used alone. The result is parsed and regenerated before it is stored back as the previous
    * string. On InvalidFlexExpressionException or ConversionException the previous string is left
    * as it was.
    */
   private void augmentDdpPreviousFlexSearchString(DrilldownParams ddp) {
      ValidationUtils.checkNull(ddp);

      if (ddp.hasManualAddFlexSearchString()) {
         final String manualFlexSearchString = ddp.getManualAddFlexSearchString();
         try {
            String flexSearchString = ddp.getPrevFlexSearchString();
            if (flexSearchString != null && !flexSearchString.isEmpty()) {
               flexSearchString = flexSearchString + " & " + manualFlexSearchString;
            } else {
               flexSearchString = manualFlexSearchString;
            }

            FlexFilterEntry filterEntry = null;
            if (flexSearchString != null && !flexSearchString.isEmpty()) {
               filterEntry = flexSearchStringEvaluator.evaluateFlexSearchString(flexSearchString);
            }
            final String mergedSearchString = searchStringGenerator.generateSearchString(filterEntry);

            ddp.setPrevFlexSearchString(mergedSearchString);
         } catch (InvalidFlexExpressionException | ConversionException e) {
            LOGGER.error("Unable to combine manual flex search '" + manualFlexSearchString + "' into existing", e);
         }
      }
   }

   /**
    * Merges the existing entry, which is null when earlier parsing failed, with the flow-derived
    * entry, then rebuilds the string from the merged entry so both halves of the returned pair
    * describe the same filter.
    */
   private Pair<FlexFilterEntry, String> generateMergedEntry(FlexFilterEntry existingEntry, FlexFilterEntryConfig config) {
      ValidationUtils.checkNull(config);

      FlexFilterEntry flexFilterEntry = filterEntryResolver.createFlexFilterEntry(config);
      FlexFilterEntry mergedEntry = DrillDownEngine.mergeFlexFilterEntriesManual(existingEntry, flexFilterEntry);
      String mergedFlexSearch = searchStringGenerator.generateSearchString(mergedEntry);

      return new ImmutablePair<>(mergedEntry, mergedFlexSearch);
   }
}
