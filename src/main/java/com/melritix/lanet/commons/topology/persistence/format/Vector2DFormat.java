/*
 * Converts a Vector2D to and from a PropNode by storing format version 1 with its x and y
 * coordinates, and gives the persister a fixed name, legacy names and the handled class.
 */
package com.melritix.lanet.commons.topology.persistence.format;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.geom.Vector2D;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.persistence.PropNodeFormat;
import com.melritix.commons.propnode.persistence.PropNodePersistenceException;
import com.melritix.commons.propnode.persistence.PropNodePersister;

import java.util.List;

public class Vector2DFormat implements PropNodeFormat<Vector2D> {
    /**
     * Alternative names returned by getLegacyNames, built once as an immutable list.
     */
    private static final List<String> LEGACY_NAMES = CollectionUtils.toImmutableList(new String[]{"com.lanvoto.commons.geom.Vector2D", "com.melritix.commons.geom.Vector2D"});

    public Vector2D read(PropNodePersister propNodePersister, PropNode node) throws PropNodePersistenceException {
        try {
            int version = node.getInt("FormatVersion");
            // Only version 1 is read; any other stored version fails instead of being parsed with
            // this key layout.
            if (version != 1) {
                throw new PropNodePersistenceException("unsupported format version: " + version);
            }
            double x = node.getDouble("x");
            double y = node.getDouble("y");
            return Vector2D.fromCartesian(x, y);
        } catch (NoSuchObjectException nsoe) {
            throw new PropNodePersistenceException("failed to read object", nsoe);
        }
    }

    public void write(PropNodePersister propNodePersister, PropNode node, Vector2D vector) throws PropNodePersistenceException {
        // Key names and the version written here must match those read checks.
        node.putInt("FormatVersion", 1);
        node.putDouble("x", vector.getX());
        node.putDouble("y", vector.getY());
    }

    public String getName() {
        return "VECTOR_2D_FORMAT";
    }

    public List<String> getLegacyNames() {
        return LEGACY_NAMES;
    }

    public Class<Vector2D> getFormatClass() {
        return Vector2D.class;
    }
}
