/*
 * Persists GenericNetworkObjectId as a PropNode that holds format version 1 and the id's UUID as a
 * string. read accepts only version 1 and parses the string back with UUID.fromString. Two class
 * names are registered as alternate names for lookup.
 */
package com.melritix.lanet.commons.topology.persistence.format;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.persistence.PropNodeFormat;
import com.melritix.commons.propnode.persistence.PropNodePersistenceException;
import com.melritix.commons.propnode.persistence.PropNodePersister;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;

import java.util.List;
import java.util.UUID;

public class GenericNetworkObjectIdFormat implements PropNodeFormat<GenericNetworkObjectId> {

    /**
     * Class names that are accepted as alternate names for this format when FormatResolver looks a
     * format up by name.
     */
    private static final List<String> LEGACY_NAMES = CollectionUtils.toImmutableList("com.melritix.lanet.common.core.topology.GenericNetworkObjectId",
                                                                                     "com.lanvoto.liveaction.common.core.topology.GenericNetworkObjectId");

    @Override
    public GenericNetworkObjectId read(PropNodePersister persister, PropNode node)  throws PropNodePersistenceException {

        try {
            int version = node.getInt("FormatVersion");
            if (version == 1) {
                // UUID.fromString throws IllegalArgumentException on a malformed string. That
                // exception is not caught here, so it reaches the caller unwrapped, unlike a
                // missing key.
                UUID uuid = UUID.fromString(node.getString("uuid"));
                return new GenericNetworkObjectId(uuid);
            } else {
                throw new PropNodePersistenceException("unsupported format version: " + version);
            }
        } catch (NoSuchObjectException nsoe) {
            throw new PropNodePersistenceException("failed to read object", nsoe);
        }
    }

    @Override
    public void write(PropNodePersister persister, PropNode node, GenericNetworkObjectId genericNetworkObjectId) throws PropNodePersistenceException {
        node.putInt("FormatVersion", 1);
        // UUID.toString gives the standard hyphenated form, which UUID.fromString in read turns
        // back into an equal UUID.
        node.putString("uuid", genericNetworkObjectId.getUuid().toString());
    }

    @Override
    public String getName() {
        return "GENERIC_NETWORK_OBJECT_ID_FORMAT";
    }

    @Override
    public List<String> getLegacyNames() {
        return LEGACY_NAMES;
    }

    @Override
    public Class<GenericNetworkObjectId> getFormatClass()  {
        return GenericNetworkObjectId.class;
    }
}
