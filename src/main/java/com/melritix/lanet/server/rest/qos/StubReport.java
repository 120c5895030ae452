/*
 * Abstract base for reports that make up their rows locally instead of querying data. execute
 * calls generateSummaryData, which builds getRowGeneratorCount rows, 11 by default. Key columns
 * get predictable strings and the other summary columns get random values. parseResults wraps all
 * rows into a single aggregation resource. Subclasses supply the parameter types, key and summary
 * elements, and the value types that decide whether a column is numeric.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.report.AggregationKey;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.server.rest.controllers.InfoElementsController;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * This class is just a stub in every way.
 */
public abstract class StubReport extends QosSingleResourceReport<List<Pair<AggregationKey, Map<String, Object>>>> {

    @Override
    public List<ChartType> getSupportedChartTypes() {
        // Aggregation is the only supported chart type.
        return Arrays.asList(ChartType.AGGREGATION);
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        // A new empty list, so no parameters are validated.
        return new ArrayList<>();
    }

    @Override
    protected List<Pair<AggregationKey, Map<String, Object>>> execute() {
        return generateSummaryData();
    }

    /**
     * Nothing to stop, because generation is local and runs synchronously inside execute.
     */
    @Override
    public void cancel() {

    }

    @Override
    protected List<AggregationResultsResource> parseResults(List<Pair<AggregationKey, Map<String, Object>>> results) {
        // All generated rows go into one resource.
        return Arrays.asList(getResource(results));
    }

    protected final AggregationResultsResource getResource(List<Pair<AggregationKey, Map<String, Object>>> summaryData) {
        return getResource(getKeyInfoElementIds(),
                getTimeSeriesInfoElementId(),
                new ArrayList<>(),
                getSummaryInfoElementIds(),
                summaryData,
                null,
                getSummaryChartableInfoElementId());
    }

    /**
     * Null by default; subclasses may override it to name a chartable summary column.
     */
    protected InfoElementId getSummaryChartableInfoElementId() {
        return null;
    }

    @Override
    protected InfoElementId getTimeSeriesInfoElementId() {
        return null;
    }

    @Override
    public abstract Set<QueryParameterType<?>> getRequiredParameterTypes();

    @Override
    protected abstract List<InfoElementId> getKeyInfoElementIds();

    @Override
    protected abstract Collection<InfoElementId> getSummaryInfoElementIds();

    protected abstract Map<InfoElementId, Class<?>> getSummaryElementsToTypeMap();

    /**
     * Builds each row in two steps: first the key, with values recorded in keyMap, then the
     * summary map, where key columns copy their key value and the other columns receive random
     * data.
     */
    protected List<Pair<AggregationKey, Map<String, Object>>> generateSummaryData() {
        List<Pair<AggregationKey, Map<String, Object>>> summaryData = new ArrayList<>();

        final Collection<InfoElementId> summaryInfoElementIds = getSummaryInfoElementIds();
        final Map<InfoElementId, Class<?>> summaryElementsToTypeMap = getSummaryElementsToTypeMap();
        // Created once outside the loop; each row overwrites the same element ids, so the lookups
        // below always see the current row's key values.
        Map<InfoElementId, Object> keyMap = new HashMap<>();

        int dataCount = getRowGeneratorCount();

        for (int dataIndex = 0; dataIndex < dataCount; ++dataIndex) {
            AggregationKey key = new AggregationKey();

            //Create the key first, so it can be reused later.
            int keyIndex = 0;
            List<InfoElementId> keyInfoElementIds = getKeyInfoElementIds();
            for (InfoElementId infoElementId : keyInfoElementIds) {
                // For example, the third key element of row 2 gets the value "key2_2".
                Object keyValue = "key" + dataIndex + "_" + keyIndex;
                key.addInfoElementResourceIdValuePair(InfoElementsController.getResourceIdFromInfoElementId(infoElementId), keyValue);

                keyMap.put(infoElementId, keyValue);
                ++keyIndex;
            }

            // A LinkedHashMap keeps the columns in the order of getSummaryInfoElementIds.
            Map<String, Object> dataForKey = new LinkedHashMap<>();

            //Next, add dummy data for other columns
            Random random = new Random();
            for (InfoElementId infoElementId : summaryInfoElementIds) {
                // Summary columns that are also key columns repeat the key value, so the row's key
                // and data agree.
                if (keyMap.containsKey(infoElementId)) {
                    //This is already in the key. We should copy the value in.
                    Object valueInKey = keyMap.get(infoElementId);
                    dataForKey.put(InfoElementsController.getResourceIdFromInfoElementId(infoElementId), valueInKey);
                } else {
                    Class<?> dataType = summaryElementsToTypeMap.get(infoElementId);
                    Object summaryValue = null;
                    // Types that are Number subclasses get an int from 0 to 99; any other type, or
                    // an element missing from the type map, gets a string such as "Some Value 42".
                    if (dataType != null && Number.class.isAssignableFrom(dataType)) {
                        summaryValue = random.nextInt(100);
                    } else {
                        summaryValue = "Some Value " + random.nextInt(100);
                    }
                    dataForKey.put(InfoElementsController.getResourceIdFromInfoElementId(infoElementId), summaryValue);
                }

            }

            summaryData.add(new ImmutablePair<>(key, dataForKey));
        }

        return summaryData;
    }

    /**
     * Subclasses override this method to change the number of generated rows.
     */
    protected int getRowGeneratorCount() {
        return 11;
    }
}
