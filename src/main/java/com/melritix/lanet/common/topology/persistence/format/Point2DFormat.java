/*
 * Stores a Point2D.Double in a property node and reads it back. write puts a format version of 1
 * and the x and y coordinates into the node. read checks that version before it rebuilds the
 * point. An unknown version, or a NoSuchObjectException from the node getters, ends as a
 * PropNodePersistenceException. getName, getLegacyNames and getFormatClass give the persister the
 * identifiers for this format.
 */
package com.melritix.lanet.common.topology.persistence.format;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.persistence.PropNodeFormat;
import com.melritix.commons.propnode.persistence.PropNodePersistenceException;
import com.melritix.commons.propnode.persistence.PropNodePersister;

import java.awt.geom.Point2D;
import java.util.List;

public class Point2DFormat implements PropNodeFormat<Point2D.Double> {
    /**
     * This is an older name the format is also known by. It is the JVM binary name of
     * Point2D.Double, with $ marking the nested class.
     */
    private static final List<String> LEGACY_NAMES = CollectionUtils.toImmutableList("java.awt.geom.Point2D$Double");

    @Override
    public Point2D.Double read(PropNodePersister persister, PropNode node) throws PropNodePersistenceException {
        try {
            // The version is read first so that the layout of the other keys can depend on it. For
            // example, a node with FormatVersion 2 is rejected before x or y are read.
            int version = node.getInt("FormatVersion");
            switch (version) {
                case 1:
                    double x = node.getDouble("x");
                    double y = node.getDouble("y");
                    return new Point2D.Double(x, y);
                default:
                    throw new PropNodePersistenceException("unsupported format version: " + version);
            }
        } catch (NoSuchObjectException nsoe) {
            // The lookup failure is wrapped so that callers only handle
            // PropNodePersistenceException, and the original exception is kept as the cause.
            throw new PropNodePersistenceException("failed to read object", nsoe);
        }
    }

    @Override
    public void write(PropNodePersister persister, PropNode node, Point2D.Double object) throws PropNodePersistenceException {
        // This must match the only version that read accepts. A new layout needs a new version
        // number and a matching case in read.
        node.putInt("FormatVersion", 1);
        node.putDouble("x", object.getX());
        node.putDouble("y", object.getY());
    }

    @Override
    public String getName() {
        return "POINT_2D_FORMAT";
    }

    @Override
    public List<String> getLegacyNames() {
        return LEGACY_NAMES;
    }

    @Override
    public Class<Point2D.Double> getFormatClass() {
        return Point2D.Double.class;
    }
}
