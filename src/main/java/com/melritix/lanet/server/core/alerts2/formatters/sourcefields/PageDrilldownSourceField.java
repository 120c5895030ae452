/*
 * Represents a drill-down to a node as an alert source field whose type is chosen by the caller.
 * The node's name from NodeIdNameResponse becomes the display value, while JsonRawValue carries
 * only its id.
 */
package com.melritix.lanet.server.core.alerts2.formatters.sourcefields;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.NodeIdNameResponse;

public class PageDrilldownSourceField extends AbstractAlertDisplaySourceField
{
    public static class JsonRawValue
    {
        @JsonProperty
        private String nodeId;

        JsonRawValue(String nodeId)
        {
            ValidationUtils.checkNull(nodeId);
            this.nodeId = nodeId;
        }

        public String getNodeId()
        {
            return nodeId;
        }
    }

    private final JsonRawValue rawValue;

    public PageDrilldownSourceField(AlertDisplaySourceFieldType alertDisplaySourceFieldType, NodeIdNameResponse nodeIdNameResponse)
    {
        super(alertDisplaySourceFieldType, nodeIdNameResponse.getName());
        this.rawValue = new JsonRawValue(nodeIdNameResponse.getId());
    }

    /**
     * Narrows the return type to JsonRawValue so Java callers can read getNodeId without a cast.
     */
    @Override
    public JsonRawValue getRawValue()
    {
        return rawValue;
    }
}
