package com.melritix.lanet.server.rest.reports.parsers.flex;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateDerivedFieldManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.rest.controllers.InfoElementsController;
import com.melritix.lanet.server.rest.resources.InfoElementResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@SuppressWarnings({"Duplicates", "WeakerAccess"})
public class FlexDataEntryParserUtils {
    // One derived-field manager is shared by every call, so derived-field lookups need no per-call
    // setup.
    private static final FlexFlowTemplateDerivedFieldManager FLEX_FLOW_TEMPLATE_DERIVED_FIELD_MANAGER = new FlexFlowTemplateDerivedFieldManager();
    // Built once when the class loads from the "ALL" configuration. The summary parser passes it
    // as allFields so every lookup resolves against the same full field set.
    public static final FlexFlowTemplateConfiguration ALL_FIELDS_CONFIGURATION = new FlexFlowTemplateConfigurationManager().getFlexFlowTemplateConfiguration("ALL");

    private FlexDataEntryParserUtils() {
    }

    /**
     * Creates a flex flow template configuration for a collection of info element IDs.
     *
     * @param name The name of the new flow template configuration.
     * @param infoElementIds The list of InfoElementIds to include in this flow template configuration. If the values in here
     *            are not found in allFields, they will be added as undefined template fields. This will allow undefined fields to be processed.
     * @param allFields The complete set of fields to use in the flow template configuration. This may contain elements not found in infoElementIds.
     * @param addDerivedFields True if derived fields should be added to the configuration; false otherwise.
     * @return The FlexFlowTemplateConfiguration based on the infoElementIds.
     */
    public static FlexFlowTemplateConfiguration createFlexFlowTemplateConfiguration(String name, Collection<InfoElementId> infoElementIds,
                                                                                    FlexFlowTemplateConfiguration allFields, boolean addDerivedFields) {
        ValidationUtils.checkNull(name);
        ValidationUtils.checkNull(infoElementIds);
        ValidationUtils.checkNull(allFields);

        return createFlexFlowTemplateConfiguration(name, infoElementIds, allFields, new HashSet<>(), addDerivedFields);
    }

    // The output holds the requested fields first, in the iteration order of infoElementIds, then
    // any derived fields. idsToIgnore filters only the derived fields. A requested id that is also
    // in idsToIgnore is still included.
    static FlexFlowTemplateConfiguration createFlexFlowTemplateConfiguration(String name, Collection<InfoElementId> infoElementIds,
                                                                             FlexFlowTemplateConfiguration allFields, Set<InfoElementId> idsToIgnore,
                                                                             boolean addDerivedFields) {
        ValidationUtils.checkNull(name);
        ValidationUtils.checkNull(infoElementIds);
        ValidationUtils.checkNull(allFields);
        ValidationUtils.checkNull(idsToIgnore);

        final FlexFlowTemplateConfiguration dynamicConfig = new FlexFlowTemplateConfiguration(name);

        for (InfoElementId infoElementId : infoElementIds) {
            FlexFlowTemplateField field = allFields.getFlexFlowTemplateField(infoElementId);
            // An id missing from allFields becomes an undefined template field instead of being
            // dropped, so its values can still be processed.
            if (field == null) {
                field = FlexFlowTemplateConfigurationManager.getUndefinedTemplateField(infoElementId);
            }

            dynamicConfig.addFlexFlowTemplateField(field);
        }

        // When derived fields are off, this is an empty list, so the filter and add below do
        // nothing.
        final Collection<FlexFlowTemplateField> derivedFields = (addDerivedFields) ?
                FLEX_FLOW_TEMPLATE_DERIVED_FIELD_MANAGER.getDerivedFields(allFields, infoElementIds) :
                CollectionUtils.emptyImmutableList();
        // This filter applies only to derived fields. Explicitly requested ids were already added
        // above and are never removed.
        final List<FlexFlowTemplateField> validDerivedFields = derivedFields.stream()
                .filter(field -> !idsToIgnore.contains(field.getInfoElementId()))
                .collect(Collectors.toList());
        dynamicConfig.addFlexFlowTemplateFields(validDerivedFields);


        return dynamicConfig;
    }

    /**
     * Returns the applicable InfoElementId in a TotalDataSortBy. Rate, utilization and PfR average sorts map to their
     * single computed field; all other sorts use the TotalDataSortBy's own InfoElementId.
     *
     * @param sortBy The TotalDataSortBy to retrieve the InfoElementId for.
     * @return The InfoElementId that is the best choice for the sortBy field.
     */
    public static InfoElementId getInfoElementIdForTotalDataSortBy(TotalDataSortBy sortBy) {
        ValidationUtils.checkNull(sortBy);
        // Only the sorts listed here map to a computed field. Any other value falls through to the
        // sort's own id below.
        switch (sortBy) {
            case BIT_RATE:
                return SnmpInfoElements.LIVEACTION_BIT_RATE.getId();
            case IN_BIT_RATE:
                return SnmpInfoElements.LIVEACTION_BIT_RATE.getId();
            case PACKET_RATE:
                return SnmpInfoElements.LIVEACTION_PACKET_RATE.getId();
            case CAPACITY_UTILIZATION:
                return SnmpInfoElements.LIVEACTION_CAPACITY_UTILIZATION.getId();
            case PFR_DELAY_AVG:
                return SnmpInfoElements.LIVEACTION_PFRV3_DELAY_AVERAGE.getId();
            case PFR_LOSS_AVG:
                return SnmpInfoElements.LIVEACTION_PFRV3_LOSS_AVERAGE.getId();
            case PFR_PKT_LOSS_AVG:
                return SnmpInfoElements.LIVEACTION_PFRV3_PKT_LOSS_AVERAGE.getId();
            case PFR_JITTER_AVG:
                return SnmpInfoElements.LIVEACTION_PFRV3_JITTER_AVERAGE.getId();
        }

        // This is the fallback for every sort not handled by the switch.
        return sortBy.getInfoElementId();
    }

    // displayNames may be null. A label is replaced only when the map has a non-null name for that
    // id, otherwise the generated label is kept. The output order follows the iteration order of
    // infoElementIds.
    static List<InfoElementResource> generateInfoElementResources(Collection<InfoElementId> infoElementIds, Map<InfoElementId, String> displayNames) {
        ValidationUtils.checkNull(infoElementIds);

        final List<InfoElementResource> infoElementResources = new ArrayList<>();
        for (InfoElementId infoElementId : infoElementIds) {
            final InfoElementResource infoElementResource = InfoElementsController.generateInfoElementResource(infoElementId);
            if (displayNames != null) {
                String actualLabel = displayNames.get(infoElementId);
                if (actualLabel != null) {
                    infoElementResource.setLabel(actualLabel);
                }
            }
            infoElementResources.add(infoElementResource);
        }
        return infoElementResources;
    }

    // The lookup order is the exact reportIndex, then index 0, then the first value in the map's
    // iteration order. For example, with keys {3, 5} and reportIndex 1, the result is whichever
    // set the map iterates first. The stored collection itself is returned, not a copy.
    static Collection<InfoElementId> getKeyInfoElementIds(Integer reportIndex, final Map<Integer, Set<InfoElementId>> keyInfoElementIdsMap) {
        ValidationUtils.checkNull(reportIndex);
        ValidationUtils.checkNull(keyInfoElementIdsMap);

        // if no KeyInfoElementIds for any index, return an empty list (not null)
        if (keyInfoElementIdsMap.isEmpty()) {
            return Collections.emptyList();
        }

        if (!keyInfoElementIdsMap.containsKey(reportIndex)) {

            // if reportIndex is not found, but index 0 (default) is, use that
            if (keyInfoElementIdsMap.containsKey(0)) {
                return keyInfoElementIdsMap.get(0);
            }

            // otherwise, use the first values found
            return keyInfoElementIdsMap.values().iterator().next();
        }

        return keyInfoElementIdsMap.get(reportIndex);
    }

    // This uses the same fallback order as getKeyInfoElementIds: the exact index, then index 0,
    // then the first map value. The stored list is returned as is.
    static Collection<InfoElementId> getDisplayInfoElementIds(Integer reportIndex, final Map<Integer, List<InfoElementId>> displayInfoElementIdsMap) {
        ValidationUtils.checkNull(reportIndex);
        ValidationUtils.checkNull(displayInfoElementIdsMap);

        if (displayInfoElementIdsMap.isEmpty()) {
            return Collections.emptyList();
        }

        if (!displayInfoElementIdsMap.containsKey(reportIndex)) {

            // if reportIndex is not found, but index 0 (default) is, use that
            if (displayInfoElementIdsMap.containsKey(0)) {
                return displayInfoElementIdsMap.get(0);
            }

            // otherwise, use the first values found
            return displayInfoElementIdsMap.values().iterator().next();
        }

        return displayInfoElementIdsMap.get(reportIndex);
    }

    // Either argument may be null. The result is the report's label if set, else the sort's
    // display string, else null.
    static String getYAxisLabel(ReportDefinition reportDefinition, TotalDataSortBy totalDataSortBy) {
        String chartYAxisLabel = null;

        // The label from the report definition takes precedence, so check it first.
        if (reportDefinition != null) {
            chartYAxisLabel = reportDefinition.getChartYAxisLabel();
        }

        if (chartYAxisLabel == null) {
            // The YAxisLabel wasn't found in the report definition, so check in the TotalDataSortBy
            if (totalDataSortBy != null) {
                return totalDataSortBy.getDisplayString();
            }
        } else {
            return chartYAxisLabel;
        }

        return null;
    }

    // Returns null when there is no sort. reportDefinition may be null, in which case the label
    // comes from the sort alone.
    public static SortedByField getSortedByField(ReportDefinition reportDefinition, TotalDataSortBy totalDataSortBy) {
        if (totalDataSortBy == null) {
            return null;
        }
        String chartYAxisLabel = getYAxisLabel(reportDefinition, totalDataSortBy);
        return new SortedByField(FlexDataEntryParserUtils.getInfoElementIdForTotalDataSortBy(totalDataSortBy), chartYAxisLabel);
    }
}
