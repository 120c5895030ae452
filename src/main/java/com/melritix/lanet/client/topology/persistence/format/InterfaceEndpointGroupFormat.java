/*
 * Converts an InterfaceEndpointGroup to and from a PropNode. write stores format version 1 and
 * hands the group's InterfaceId to the persister as a child node named InterfaceId. read checks
 * the version and asks the persister to read that child back as an InterfaceId before building the
 * group. Any other version is rejected with a PropNodePersistenceException. A
 * NoSuchObjectException raised while reading is wrapped in that same exception type.
 */
package com.melritix.lanet.client.topology.persistence.format;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.persistence.PropNodeFormat;
import com.melritix.commons.propnode.persistence.PropNodePersistenceException;
import com.melritix.commons.propnode.persistence.PropNodePersister;
import com.melritix.lanet.client.core.topology.graph.node.InterfaceEndpointGroup;
import com.melritix.lanet.common.domain.device.InterfaceId;

import java.util.List;

public class InterfaceEndpointGroupFormat implements PropNodeFormat<InterfaceEndpointGroup> {

    private static final List<String> LEGACY_NAMES = CollectionUtils.toImmutableList(
            "com.melritix.lanet.client.core.topology.graph.node.InterfaceEndpointGroup",
            "com.lanvoto.liveaction.client.core.topology.graph.node.InterfaceEndpointGroup"
    );

    private static final int VERSION_INITIAL = 1;

    public InterfaceEndpointGroupFormat() {
    }

    @Override
    public InterfaceEndpointGroup read(PropNodePersister persister, PropNode node) throws PropNodePersistenceException {
        try {
            int version = node.getInt("FormatVersion");
            // Only version 1 is known. A new version written by write would need its own case
            // here.
            switch (version) {
                case InterfaceEndpointGroupFormat.VERSION_INITIAL:
                    break;

                default:
                    throw new PropNodePersistenceException("unsupported format version: " + version);
            }

            // The child name must match the one used in write. Reading the child is delegated to
            // the persister, so the nested InterfaceId is not parsed in this class.
            InterfaceId interfaceId = persister.getChild(node, "InterfaceId", InterfaceId.class);

            return new InterfaceEndpointGroup(interfaceId);
        } catch (NoSuchObjectException nsoe) {
            throw new PropNodePersistenceException("failed to read object", nsoe);
        }
    }

    @Override
    public void write(PropNodePersister persister, PropNode node, InterfaceEndpointGroup group) throws PropNodePersistenceException {
        node.putInt("FormatVersion", InterfaceEndpointGroupFormat.VERSION_INITIAL);

        // The interface id is stored as a nested child through the persister rather than as a
        // plain string on this node.
        persister.addChild(node, "InterfaceId", group.getInterfaceId());
    }

    @Override
    public String getName() {
        return "INTERFACE_ENDPOINT_GROUP_FORMAT";
    }

    @Override
    public List<String> getLegacyNames() {
        return InterfaceEndpointGroupFormat.LEGACY_NAMES;
    }

    @Override
    public Class<InterfaceEndpointGroup> getFormatClass() {
        return InterfaceEndpointGroup.class;
    }
}
