/*
 * Converts java.awt.geom.AffineTransform objects to and from PropNode properties for the PropNode
 * persistence framework. write stores format version 1 followed by the six matrix coefficients as
 * named doubles. read accepts only version 1 and rebuilds the transform from those six values.
 * getName and getLegacyNames supply the identifiers used to look up this format, and
 * getFormatClass ties it to AffineTransform.
 */
package com.melritix.lanet.commons.topology.persistence.format;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.persistence.PropNodeFormat;
import com.melritix.commons.propnode.persistence.PropNodePersistenceException;
import com.melritix.commons.propnode.persistence.PropNodePersister;

import java.awt.geom.AffineTransform;
import java.util.List;

public class AffineTransformFormat implements PropNodeFormat<AffineTransform> {

    /**
     * Alternate name by which stored data can refer to this format; FormatResolver falls back to
     * such names when a current name does not match.
     */
    private static final List<String> LEGACY_NAMES = CollectionUtils.toImmutableList("java.awt.geom.AffineTransform");

    @Override
    public AffineTransform read(PropNodePersister persister, PropNode node) throws PropNodePersistenceException {
        try {
            int version = node.getInt("FormatVersion");
            if (version == 1) {
                double[] flatMatrix = new double[6];

                // The array order m00, m10, m01, m11, m02, m12 is the order that getMatrix fills
                // and that AffineTransform(double[]) reads, so read mirrors write. For example, a
                // pure translation by (5, 7) becomes {1, 0, 0, 1, 5, 7}.
                flatMatrix[0] = node.getDouble("m00");
                flatMatrix[1] = node.getDouble("m10");
                flatMatrix[2] = node.getDouble("m01");
                flatMatrix[3] = node.getDouble("m11");
                flatMatrix[4] = node.getDouble("m02");
                flatMatrix[5] = node.getDouble("m12");

                return new AffineTransform(flatMatrix);
            } else {
                throw new PropNodePersistenceException("unsupported format version: " + version);
            }
        } catch (NoSuchObjectException nsoe) {
            throw new PropNodePersistenceException("failed to read object", nsoe);
        }
    }

    @Override
    public void write(PropNodePersister persister, PropNode node, AffineTransform transform) throws PropNodePersistenceException {
        // read rejects any version other than 1, so changing the key layout also needs a new
        // version number and a matching branch in read.
        node.putInt("FormatVersion", 1);

        double[] flatMatrix = new double[6];
        transform.getMatrix(flatMatrix);

        node.putDouble("m00", flatMatrix[0]);
        node.putDouble("m10", flatMatrix[1]);
        node.putDouble("m01", flatMatrix[2]);
        node.putDouble("m11", flatMatrix[3]);
        node.putDouble("m02", flatMatrix[4]);
        node.putDouble("m12", flatMatrix[5]);
    }

    @Override
    public String getName() {
        return "AFFINE_TRANSFORM_FORMAT";
    }

    @Override
    public List<String> getLegacyNames() {
        return LEGACY_NAMES;
    }

    @Override
    public Class<AffineTransform> getFormatClass()  {
        return AffineTransform.class;
    }
}
