/*
 * Flattens one cloud-monitor node configuration into plain strings and an int for output. The node
 * id becomes its UUID string, and the last query time becomes the Instant's ISO-8601 text in UTC,
 * or null if none. The static factory reads the id and name from the config's node info and passes
 * them, with the entity count and query time, to the constructor, which checks the id and name for
 * null.
 */
package com.melritix.lanet.server.rest.responses;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.core.license.CloudMonitorNodeConfigsManager;

import java.time.Instant;

/**
 * Simple remote bean that wraps a {@link CloudMonitorNodeConfigsManager.CloudMonitorNodeConfig}.
 */
public class CloudMonitorNodeResponse extends MetadataWrappedResponse {

    private final String nodeId;
    private final String nodeName;
    private final int cloudEntityCount;
    private final String lastQueryTime;

    /**
     * nodeId must be checked before use because the next step dereferences it to read its UUID.
     */
    public CloudMonitorNodeResponse(NodeId nodeId, String nodeName,
                                    int cloudEntityCount, Instant lastQueryTime) {
        ValidationUtils.checkNull(nodeId);
        ValidationUtils.checkNull(nodeName);
        this.nodeId = nodeId.getUuid().toString();
        this.nodeName = nodeName;
        this.cloudEntityCount = cloudEntityCount;
        // A missing query time stays null instead of being rendered as text.
        this.lastQueryTime = lastQueryTime != null ? lastQueryTime.toString() : null;
    }

   public String getNodeId() { return this.nodeId; }
   public String getNodeName() { return this.nodeName; }
   public int getCloudEntityCount() { return this.cloudEntityCount; }
   public String getLastQueryTime() { return this.lastQueryTime; }
   
   /**
    * The config itself is checked. The node info it returns is dereferenced twice without a
    * separate check.
    */
   public static CloudMonitorNodeResponse fromCloudMonitorNodeConfig(CloudMonitorNodeConfigsManager.CloudMonitorNodeConfig cloudMonitorNodeConfig) {
       ValidationUtils.checkNull(cloudMonitorNodeConfig);
       return new CloudMonitorNodeResponse(
               cloudMonitorNodeConfig.getNodeInfo().getNodeId(),
               cloudMonitorNodeConfig.getNodeInfo().getName(),
               cloudMonitorNodeConfig.getCloudEntityCount(),
               cloudMonitorNodeConfig.getLastQueryTime()
       );
   }
}
