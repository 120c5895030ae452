/*
 * Pairs a node's NodeInfo with the list of LogType values given for it, and Jackson builds it
 * through the annotated constructor.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.server.node.LogType;

import java.util.List;

public class SupportedLogTypeResponse extends MetadataWrappedResponse {

    private final NodeInfo nodeInfo;
    private final List<LogType> logTypeList;

    @JsonCreator
    public SupportedLogTypeResponse(@JsonProperty("nodeInfo") NodeInfo nodeInfo,
                                    @JsonProperty("logTypeList") List<LogType> logTypeList) {
        // Neither argument is checked and the list is stored as given, so a null or a list the
        // caller still changes reaches the getters unchanged.
        this.nodeInfo = nodeInfo;
        this.logTypeList = logTypeList;
    }

    public NodeInfo getNodeInfo() {
        return nodeInfo;
    }

    public List<LogType> getLogTypeList() {
        return logTypeList;
    }
}
