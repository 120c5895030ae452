/*
 * Converts a CollapsedTopologyGroup to and from a PropNode. write stores format version 1 and the
 * group's identifier string, and read checks that version before rebuilding the group from the
 * string. A stored version other than 1 is rejected with a PropNodePersistenceException. A missing
 * key, reported as NoSuchObjectException, is wrapped in that same exception type, so callers see
 * only one kind of failure. The remaining methods return the format's name, its older fully
 * qualified type names and the class it handles.
 */
package com.melritix.lanet.client.topology.persistence.format;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.persistence.PropNodeFormat;
import com.melritix.commons.propnode.persistence.PropNodePersistenceException;
import com.melritix.commons.propnode.persistence.PropNodePersister;
import com.melritix.lanet.client.core.topology.vertex.CollapsedTopologyGroup;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;

import java.util.List;

public class CollapsedTopologyGroupFormat implements PropNodeFormat<CollapsedTopologyGroup> {

    /**
     * Fully qualified type names that earlier data may have been stored under, returned by
     * getLegacyNames.
     */
    private static final List<String> LEGACY_NAMES = CollectionUtils.toImmutableList(
            "com.melritix.lanet.client.core.topology.vertex.CollapsedTopologyGroup",
            "com.lanvoto.liveaction.client.core.topology.vertex.CollapsedTopologyGroup"
    );

    private static final int VERSION_INITIAL = 1;

    public CollapsedTopologyGroupFormat() {
    }

    @Override
    public CollapsedTopologyGroup read(PropNodePersister persister, PropNode node) throws PropNodePersistenceException {
        try {
            int version = node.getInt("FormatVersion");
            // Only version 1 is accepted here. If write is ever changed to store a new version,
            // that version needs its own case here, or reading the new data will throw.
            switch (version) {
                case CollapsedTopologyGroupFormat.VERSION_INITIAL:
                    break;

                default:
                    throw new PropNodePersistenceException("unsupported format version: " + version);
            }

            // The key must match the one write uses, and the identifier is rebuilt from the exact
            // string that getIdString produced.
            String idString = node.getString("groupIdentifier");
            GroupIdentifier groupId = new GroupIdentifier(idString);

            return new CollapsedTopologyGroup(groupId);
        } catch (NoSuchObjectException nsoe) {
            throw new PropNodePersistenceException("failed to read object", nsoe);
        }
    }

    @Override
    public void write(PropNodePersister persister, PropNode node, CollapsedTopologyGroup object) throws PropNodePersistenceException {
        // The version written here is the one read accepts, so data written by this method can be
        // read back by it.
        node.putInt("FormatVersion", VERSION_INITIAL);
        node.putString("groupIdentifier", object.getId().getIdString());
    }

    @Override
    public String getName() {
        return "COLLAPSED_TOPOLOGY_GROUP_FORMAT";
    }

    @Override
    public List<String> getLegacyNames() {
        return CollapsedTopologyGroupFormat.LEGACY_NAMES;
    }

    @Override
    public Class<CollapsedTopologyGroup> getFormatClass() {
        return CollapsedTopologyGroup.class;
    }
}
