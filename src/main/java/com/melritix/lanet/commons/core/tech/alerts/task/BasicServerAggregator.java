/*
 * Groups flex data entries by a subclass-chosen key and merges each group into one entry, field by
 * field. Subclasses supply the template, the ids to sum, the ids to max and the key. Each
 * aggregate call builds a fresh aggregation template from those getters and folds the entries into
 * a per-key map in input order. It then hands the map to handleAggregatedEntries, which subclasses
 * may override to post-process the result. No state is kept between calls.
 */
package com.melritix.lanet.commons.core.tech.alerts.task;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntryImpl;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexByteArrayAggregation;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexByteArrayAggregationTemplate;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Code for aggregating NfStore records
 */
@SuppressWarnings("unchecked")
public abstract class BasicServerAggregator<T> implements ServerAggregator
{
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * This returns a template which is used in creating the DataRecord objects in the new aggregated data rows.
     */
    public abstract Template getTemplate();

    /**
     *  These fields will be summed into a single row.
     *  The fieldTypes must exist in the template
     */
    protected abstract List<InfoElementId> getSumFields();

    /**
     * These fields will be maxed into a single row.
     * The fieldTypes must exist in the template.
     */
    protected abstract List<InfoElementId> getMaxFields();

    /**
     * Used by the aggregator code to divide up the aggregation per key
     */
    protected abstract T getKey(FlexDataEntry flexDataEntry);

    @Override
    public List<FlexDataEntry> aggregate(List<FlexDataEntry> flexDataEntries, FlexFlowOptionsManager optionsManager)
    {
        // Holds the running merged entry per key; being a HashMap, the result order does not
        // follow the input order.
        Map<T, FlexDataEntry> aggregated = new HashMap<>();
        // Rebuilt on every call, so the subclass getters are read afresh each time.
        FlexByteArrayAggregation flexByteArrayAggregation = new FlexByteArrayAggregation(getFlexByteArrayAggregationTemplate());

        for (FlexDataEntry flexDataEntry : flexDataEntries) {
            try {
                T key = getKey(flexDataEntry);

                if (key == null) {
                    LOGGER.error("Key should never return null");
                    continue;
                }

                // The first entry for a key is stored as is, not copied; later entries are folded
                // pairwise, so keys A, B, A give A as merge(first, third) and B as the second
                // entry unchanged.
                FlexDataEntry runningAggregate = aggregated.get(key);
                if (runningAggregate == null) {
                    aggregated.put(key, flexDataEntry);
                } else {
                    // We aggregate the entries and replace the running aggregate with the new merged result
                    DataRecord aggregate = flexByteArrayAggregation.aggregate(runningAggregate.getDataRecord(), flexDataEntry.getDataRecord());
                    aggregated.put(key, new FlexDataEntryImpl(aggregate));
                }
            }
            catch (InvalidDataException e) {
                // An entry that fails to merge is logged and dropped, and its key keeps the
                // earlier running aggregate because the put comes after the merge;
                // InvalidDataException is logged as a warning, anything else as an error.
                LOGGER.warn("", e);
            }
            catch (Exception e) {
                LOGGER.error("", e);
            }
        }

        List<FlexDataEntry> aggregatedEntries = handleAggregatedEntries(aggregated, optionsManager);
        return aggregatedEntries;
    }

    protected List<FlexDataEntry> handleAggregatedEntries(Map<T, FlexDataEntry> aggregatedEntries, FlexFlowOptionsManager optionsManager) {
        // Default hook: copies the merged values into a new list and does not use the options
        // manager.
        return new ArrayList<>(aggregatedEntries.values());
    }

    private FlexByteArrayAggregationTemplate getFlexByteArrayAggregationTemplate()
    {
        FlexAggregationAlgorithmDefinition.Builder flexAggDefBuilder = FlexAggregationAlgorithmDefinition.builder();
        List<InfoElementId> maxFields = getMaxFields();
        // A null list from a getter simply means no fields of that kind.
        if (maxFields != null) {
            for (InfoElementId type : maxFields) {
                flexAggDefBuilder.addOrUpdateAggregationMethod(type, FlexAggregationAlgorithms.MAX);
            }
        }
        List<InfoElementId> sumFields = getSumFields();
        if (sumFields != null) {
            // Sum ids are registered after max ids, so an id listed in both gets the SUM call
            // last.
            for (InfoElementId type : sumFields) {
                flexAggDefBuilder.addOrUpdateAggregationMethod(type, FlexAggregationAlgorithms.SUM);
            }
        }
        FlexAggregationAlgorithmDefinition flexAggregationDefinition = flexAggDefBuilder.build();

        // The record builder uses the subclass template and its info-element map, which is why
        // every summed or maxed id must be present in that template.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(getTemplate(), SnmpInfoElements.getInfoElementMap(getTemplate()));
        FlexByteArrayAggregationTemplate flexByteArrayAggregationTemplate = new FlexByteArrayAggregationTemplate(dataRecordBuilder, flexAggregationDefinition);

        return flexByteArrayAggregationTemplate;
    }
}
