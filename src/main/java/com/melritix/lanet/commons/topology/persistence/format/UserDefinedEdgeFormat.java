/*
 * Stores a UserDefinedEdge as nothing but a version 1 marker. Read checks the version and returns
 * a new UserDefinedEdge from the no-argument constructor, so no field of the written edge is
 * carried over. The name, legacy names and class let a binding find this format.
 */
package com.melritix.lanet.commons.topology.persistence.format;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.persistence.PropNodeFormat;
import com.melritix.commons.propnode.persistence.PropNodePersistenceException;
import com.melritix.commons.propnode.persistence.PropNodePersister;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;

import java.util.List;

public class UserDefinedEdgeFormat implements PropNodeFormat<UserDefinedEdge> {
    /**
     * Extra type names returned by getLegacyNames, next to the name from getName.
     */
    private static final List<String> LEGACY_NAMES = CollectionUtils.toImmutableList(
            "com.melritix.lanet.common.core.topology.UserDefinedEdge",
            "com.lanvoto.liveaction.common.core.topology.UserDefinedEdge"
    );


    @Override
    public UserDefinedEdge read(PropNodePersister persister, PropNode node) throws PropNodePersistenceException {
        try {
            // A missing FormatVersion throws NoSuchObjectException, which is wrapped below. Any
            // version other than 1 is rejected.
            int version = node.getInt("FormatVersion");
            if (version != 1) {
                throw new PropNodePersistenceException("unsupported format version: " + version);
            }

            return new UserDefinedEdge();
        } catch (NoSuchObjectException nsoe) {
            throw new PropNodePersistenceException("failed to read object", nsoe);
        }
    }

    @Override
    public void write(PropNodePersister persister, PropNode node, UserDefinedEdge edgeSpec)
            throws PropNodePersistenceException {
        // Only the version is written; the edge argument itself is never read.
        node.putInt("FormatVersion", 1);
    }

    @Override
    public String getName() {
        return "USER_DEFINED_EDGE_FORMAT";
    }

    @Override
    public List<String> getLegacyNames() {
        return LEGACY_NAMES;
    }

    @Override
    public Class<UserDefinedEdge> getFormatClass() {
        return UserDefinedEdge.class;
    }
}
