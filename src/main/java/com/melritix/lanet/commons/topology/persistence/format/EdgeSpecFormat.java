/*
 * Persists an EdgeSpec, meaning an edge object, its two endpoint vertices and its edge type, as a
 * PropNode. write stores the edge and both vertices as child nodes through the persister and
 * records the direction as a boolean. read gets the three children back as plain Objects and maps
 * the boolean back to an EdgeType. Only format version 1 is read.
 */
package com.melritix.lanet.commons.topology.persistence.format;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.jung.graph.EdgeSpec;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.persistence.PropNodeFormat;
import com.melritix.commons.propnode.persistence.PropNodePersistenceException;
import com.melritix.commons.propnode.persistence.PropNodePersister;

import edu.uci.ics.jung.graph.util.EdgeType;

import java.util.List;

public class EdgeSpecFormat implements PropNodeFormat<EdgeSpec> {

    /**
     * Class names that are accepted as alternate names for this format in lookups by name.
     */
    private static final List<String> LEGACY_NAMES = CollectionUtils.toImmutableList("com.melritix.commons.jung.graph.EdgeSpec",
                                                                                     "com.lanvoto.commons.jung.graph.EdgeSpec");

    @Override
    public EdgeSpec read(PropNodePersister persister, PropNode node) throws PropNodePersistenceException {

        try {
            int version = node.getInt("FormatVersion");
            if (version == 1) {
                // The children are requested as Object because the edge and vertex types vary, so
                // the concrete type comes from whatever the persister stored in each child node.
                Object edge = persister.getChild(node, "Edge", Object.class);
                Object fromVertex = persister.getChild(node, "FromVertex", Object.class);
                Object toVertex = persister.getChild(node, "ToVertex", Object.class);

                // Only two edge types survive a round trip: DIRECTED is written as true, and every
                // other EdgeType is written as false and read back as UNDIRECTED.
                EdgeType edgeType;
                if (node.getBoolean("directed")) {
                    edgeType = EdgeType.DIRECTED;
                } else {
                    edgeType = EdgeType.UNDIRECTED;
                }

                return new EdgeSpec(edge, fromVertex, toVertex, edgeType);
            } else {
                throw new PropNodePersistenceException("unsupported format version: " + version);
            }
        } catch (NoSuchObjectException nsoe) {
            throw new PropNodePersistenceException("failed to read object", nsoe);
        }
    }

    @Override
    public void write(PropNodePersister persister, PropNode node, EdgeSpec edgeSpec) throws PropNodePersistenceException {
        node.putInt("FormatVersion", 1);

        // The child keys "Edge", "FromVertex" and "ToVertex" must match the keys that read passes
        // to getChild.
        persister.addChild(node, "Edge", edgeSpec.getEdge());
        persister.addChild(node, "FromVertex", edgeSpec.getFromVertex());
        persister.addChild(node, "ToVertex", edgeSpec.getToVertex());

        // getEdgeType() must not return null here, or the equals call throws NullPointerException.
        node.putBoolean("directed", edgeSpec.getEdgeType().equals(EdgeType.DIRECTED));
    }

    @Override
    public String getName() {
        return "EDGE_SPEC_FORMAT";
    }

    @Override
    public List<String> getLegacyNames() {
        return LEGACY_NAMES;
    }

    @Override
    public Class<EdgeSpec> getFormatClass()  {
        return EdgeSpec.class;
    }
}
