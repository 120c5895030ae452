/*
 * Static helpers for REST responses: one turns node ids into id/name pairs, the other turns an
 * exception into a message string.
 */
package com.melritix.lanet.server.core.util;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.server.rest.responses.NodeIdNameResponse;

import java.util.List;

public class NodeInfoUtils {

    public static ImmutableList<NodeIdNameResponse> convertNodeInfoToNodeIdNameList(List<NodeId> nodeIds, NodeManager nodeManager) {
        ValidationUtils.checkAllNull(nodeIds, nodeManager);
        ImmutableListBuilder<NodeIdNameResponse> nodesListBuilder = new ImmutableListBuilder<>();
        for (NodeId nodeId : nodeIds) {
            final NodeInfo nodeInfo = nodeManager.getNodeInfo(nodeId);
            // Ids that the node manager has no info for are skipped. The result keeps input order
            // but may be shorter than nodeIds.
            if (nodeInfo != null) {
                nodesListBuilder.add(new NodeIdNameResponse(nodeId.getUuid().toString(), nodeInfo.getName()));
            }
        }
        return nodesListBuilder.freeze();
    }

    /**
     * Returns null for a null exception. An exception with no message yields its simple class
     * name, so a bare NullPointerException gives "NullPointerException".
     */
    public static String convertExceptionToMessage(final Exception exception) {
        String errorMessage = null;
        if (exception != null) {
            errorMessage = exception.getMessage();
            if (errorMessage == null) {
                errorMessage = exception.getClass().getSimpleName();
            }
        }
        return errorMessage;
    }
}
