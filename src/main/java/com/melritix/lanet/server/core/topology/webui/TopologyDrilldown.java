package com.melritix.lanet.server.core.topology.webui;

import com.melritix.commons.collection.ImmutableMap;

import java.util.Map;

import net.jcip.annotations.Immutable;

import static com.melritix.commons.util.ValidationUtils.checkNull;

/**
 * The definition details for topology drilldown.
 */
@Immutable
public final class TopologyDrilldown {


    private final TopologyDrilldownType type;
    /**
     * Parameters are required, but the map may be empty for drilldown types that need none.
     */
    private final ImmutableMap<String, Object> parameters;

    /**
     * Constructor
     *
     * @param type       the drilldown type.
     * @param parameters the drilldown parameters
     */
    public TopologyDrilldown(TopologyDrilldownType type, ImmutableMap<String, Object> parameters) {

        checkNull(type);
        checkNull(parameters);

        this.type = type;
        this.parameters = parameters;
    }

    /**
     * The drilldown type
     *
     * @return the type of the drilldown.
     */
    public TopologyDrilldownType getType() {
        return type;
    }

    /**
     * The drilldown parameters. Can be empty
     *
     * @return the drilldown parameter.
     */
    public Map<String, Object> getParameters() {
        // Exposed through the Map interface but backed by the ImmutableMap given to the
        // constructor, so callers cannot add parameters.
        return parameters;
    }
}
