/*
 * An immutable, serializable value that carries a node id, a node name and a list of server
 * properties. The constructor checks all three before storing them, and the getters return the
 * stored values.
 */
package com.melritix.lanet.server.management.nodeini;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.management.ServerProperty;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class RemoteConfParams implements Serializable
{
    private final NodeId nodeId;
    private final String nodeName;
    private final ImmutableList<ServerProperty> serverProperties;

    public RemoteConfParams(final NodeId nodeId, final String nodeName, final List<ServerProperty> serverProperties)
    {
        // All three arguments are required. The name must also be non-blank after trimming, so "
        // " is rejected, but the stored name keeps its original spacing.
        ValidationUtils.checkNull(nodeId, "nodeId cannot be null");
        ValidationUtils.checkNull(nodeName, "nodeName cannot be null");
        ValidationUtils.checkNull(serverProperties, "server properties cannot be null");

        ValidationUtils.checkEmptyString(nodeName.trim());

        this.nodeId = nodeId;
        this.nodeName = nodeName;
        // The properties are held as an ImmutableList, which getServerProperties returns directly.
        this.serverProperties = CollectionUtils.toImmutableList(serverProperties);
    }

    public NodeId getNodeId()
    {
        return nodeId;
    }

    public String getNodeName()
    {
        return nodeName;
    }

    public ImmutableList<ServerProperty> getServerProperties()
    {
        return serverProperties;
    }
}
