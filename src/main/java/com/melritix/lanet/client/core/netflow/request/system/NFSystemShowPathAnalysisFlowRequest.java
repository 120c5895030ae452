/*
 * Request of fixed type SHOW_PATH_ANALYSIS_FLOW that holds a source string, a LongRange query time
 * range, one FlowDescriptor, and a map from flow descriptors to ColorResolver. The constructor
 * turns the caller's TableCellColorResolver map into ColorResolver adapters and stores them as an
 * unmodifiable map. Each adapter asks its table resolver for a background color only when getColor
 * is called.
 */
package com.melritix.lanet.client.core.netflow.request.system;

import com.melritix.commons.lang.LongRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.netflow.ColorResolver;
import com.melritix.lanet.client.ui.table.TableCellColorResolver;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.commons.core.topology.netflow.FlowDescriptor;
import com.melritix.lanet.remote.netflow.request.system.NFSystemRequest;

import java.awt.Color;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class NFSystemShowPathAnalysisFlowRequest implements NFSystemRequest {

    private final String source;
    private final LongRange queryTimeRange;
    private final FlowDescriptor flowIdDescriptor;
    private final Map<FlowDescriptor, ColorResolver> flowDescriptorsToColorResolversMap;

    public NFSystemShowPathAnalysisFlowRequest(String source, LongRange queryTimeRange, FlowDescriptor flowIdDescriptor, Map<FlowDescriptor, TableCellColorResolver<?>> flowDescriptorsToColorsMap) {
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(queryTimeRange);
        ValidationUtils.checkNull(flowIdDescriptor);
        ValidationUtils.checkNull(flowDescriptorsToColorsMap);

        this.source = source;
        this.queryTimeRange = queryTimeRange;
        this.flowIdDescriptor = flowIdDescriptor;

        // An empty input map yields Collections.emptyMap(), so the map getter returns an empty map
        // rather than null.
        if (flowDescriptorsToColorsMap != null && !flowDescriptorsToColorsMap.isEmpty()) {
            // A LinkedHashMap keeps the caller's iteration order. Because it is a new map, later
            // additions or removals in the caller's map do not reach this request, though the
            // resolver objects themselves are shared.
            Map<FlowDescriptor, ColorResolver> flowDescriptorsToColorResolversMap = new LinkedHashMap<FlowDescriptor, ColorResolver>();

            for (Map.Entry<FlowDescriptor, TableCellColorResolver<?>> entry : flowDescriptorsToColorsMap.entrySet()) {
                // The key and value are copied into final locals so the anonymous ColorResolver
                // below can capture the resolver.
                final FlowDescriptor flowDescriptor = entry.getKey();
                final TableCellColorResolver<?> tableCellColorResolver = entry.getValue();

                ColorResolver colorResolver = new ColorResolver() {
                    @Override
                    public Color getColor() {
                        // The color is fetched on each getColor call rather than once at
                        // construction, so a resolver whose color changes is seen at read time.
                        // The table resolver must accept null and false as its two arguments.
                        return tableCellColorResolver.getBackgroundColor(null, false);
                    }
                };

                flowDescriptorsToColorResolversMap.put(flowDescriptor, colorResolver);
            }

            this.flowDescriptorsToColorResolversMap = Collections.unmodifiableMap(flowDescriptorsToColorResolversMap);
        } else {
            this.flowDescriptorsToColorResolversMap = Collections.emptyMap();
        }
    }

    @Override
    public NFSystemCommands getType() {
        // The command type is fixed, so no type parameter is taken and none is validated.
        return NFSystemCommands.SHOW_PATH_ANALYSIS_FLOW;
    }

    @Override
    public Object getSource() {
        return this.source;
    }

    public LongRange getQueryTimeRange() {
        return queryTimeRange;
    }

    public FlowDescriptor getFlowIdDescriptor() {
        return flowIdDescriptor;
    }

    public Map<FlowDescriptor, ColorResolver> getFlowDescriptorsToColorResolversMap() {
        return flowDescriptorsToColorResolversMap;
    }
}
