/*
 * Upgrades data to the next layout by replacing fully qualified class names: the String method
 * rewrites text, and the PropNode method stamps the current version on the tree, serializes it to
 * XML in memory, rewrites that text and parses it back into a new tree.
 */
package com.melritix.lanet.server.config;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.io.IoUtils;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.lanet.server.management.backup.ConfigBackupVersions;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigUpgrader22To23 {

    public static String updatePackages(final String sourceLayout) {
        if (sourceLayout == null) {
            throw new IllegalArgumentException("sourceLayout is null");
        }

        // Old names are replaced as literal substrings in list order, with quoting so dots and any
        // '$' or '\' are not read as regex syntax.
        List<Pair<String, String>> replacements = Arrays.asList(
                ImmutablePair.makePair("com.lanvoto.sdf.top.graph.link.UserDefinedEdge",
                        "com.lanvoto.liveaction.common.core.topology.UserDefinedEdge"),
                ImmutablePair.makePair("com.lanvoto.sdf.top.graph.node.GenericNetworkObjectId",
                        "com.lanvoto.liveaction.common.core.topology.GenericNetworkObjectId"),
                ImmutablePair.makePair("com.lanvoto.sdf.top2.annotation.TopologyAnnotation",
                        "com.lanvoto.liveaction.common.core.topology.TopologyAnnotation")
        );

        String result = sourceLayout;

        for (Pair<String, String> replacement : replacements) {
            result = result.replaceAll(
                    Pattern.quote(replacement.getFirst()),
                    Matcher.quoteReplacement(replacement.getSecond()));
        }

        return result;
    }

    /**
     * The version stamp changes the caller's root, but the package rewrite is applied only to the
     * returned tree, which is parsed anew from the rewritten XML.
     */
    public static PropNode updatePackages(final PropNode root) throws PropNodeStoreException, IOException {
        ByteArrayOutputStream outputStream = null;
        InputStream xmlInputStream = null;
        InputStream configInputStream = null;
        try {
            // The version is stamped before serialization so the returned tree carries it.
            root.putString("version", ConfigBackupVersions.CURRENT.getVersionName());

            // Write out config as XML
            outputStream = new ByteArrayOutputStream();
            AppPropNodeStore.writeXmlFile(root, outputStream);

            // read out XML as a string
            xmlInputStream = new BufferedInputStream(new ByteArrayInputStream(outputStream.toByteArray()));
            String configFileString = IoUtils.readString(xmlInputStream);

            // update package names
            configFileString = ConfigUpgrader22To23.updatePackages(configFileString);

            // read string back in as new propnode
            configInputStream = new ByteArrayInputStream(configFileString.getBytes("UTF-8"));
            // The streams opened here are closed in the finally block, whether parsing succeeds or
            // throws.
            return AppPropNodeStore.readXmlStream(configInputStream);
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
            if (xmlInputStream != null) {
                xmlInputStream.close();
            }
            if (configInputStream != null) {
                configInputStream.close();
            }
        }
    }

}
