/*
 * Rewrites outdated fully qualified class names in a configuration tree by writing the tree out as
 * XML text, replacing each old name literally with its new one, and parsing the result back into a
 * tree. The table of old and new names is built once in a static block and wrapped as
 * unmodifiable. The String overload does the text replacement, and the PropNode overload hands
 * that overload to updatePackages through the PackageUpdater interface.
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
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigUpdater {
    /**
     * Each pair holds the old name first and the new name second; pairs are applied in list order,
     * so a later pair sees text already changed by an earlier one.
     */
    private static final List<Pair<String, String>> TOPOLOGY_LAYOUT_24_25_PACKAGE_SUBSTITUTIONS;

    static {
        List<Pair<String, String>> topologyLayout24To25PackageSubstitutions = Arrays.asList(
                ImmutablePair.makePair("com.lanvoto.liveaction.client.core.topology.vertex.AggregateInterfaceId",
                        "com.lanvoto.liveaction.common.domain.device.InterfaceId"));
        TOPOLOGY_LAYOUT_24_25_PACKAGE_SUBSTITUTIONS = Collections.unmodifiableList(topologyLayout24To25PackageSubstitutions);
    }


    /**
     * Private so the class is used only through its static methods.
     */
    private ConfigUpdater() {
    }

    public static String update24Or25TopologyLayoutPackages(String string) {
        String result = string;

        for (final Pair<String, String> replacement : TOPOLOGY_LAYOUT_24_25_PACKAGE_SUBSTITUTIONS) {
            // Pattern.quote makes the dots in the class name match only dots rather than any
            // character, and Matcher.quoteReplacement keeps any $ or backslash in the new name
            // literal.
            result = result.replaceAll(Pattern.quote(replacement.getFirst()), Matcher.quoteReplacement(replacement.getSecond()));
        }

        return result;
    }

    public static PropNode update24Or25TopologyLayoutPackages(PropNode root) throws PropNodeStoreException, IOException {
        return updatePackages(root, new PackageUpdater() {
            @Override
            public String updatePackagesInString(String string) {
                return update24Or25TopologyLayoutPackages(string);
            }
        });
    }

    private static PropNode updatePackages(PropNode root, PackageUpdater packageUpdater) throws PropNodeStoreException, IOException {
        ByteArrayOutputStream outputStream = null;
        InputStream xmlInputStream = null;
        InputStream configInputStream = null;

        try {
            // Write the root node as a xml file
            root.putString("version", ConfigBackupVersions.CURRENT.getVersionName());
            outputStream = new ByteArrayOutputStream();
            AppPropNodeStore.writeXmlFile(root, outputStream);

            // Modify the xml file
            xmlInputStream = new BufferedInputStream(new ByteArrayInputStream(outputStream.toByteArray()));
            String configFileString = IoUtils.readString(xmlInputStream);
            configFileString = packageUpdater.updatePackagesInString(configFileString);

            // Read back the modified xml-file into the root
            configInputStream = new ByteArrayInputStream(configFileString.getBytes("UTF-8"));
            return AppPropNodeStore.readXmlStream(configInputStream);
        } finally {
            // Each stream is closed only if it was created, because an exception partway through
            // can leave the later ones null.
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

    /**
     * Lets updatePackages take any text rewrite; the only implementation present is the anonymous
     * class above, which delegates to the String overload.
     */
    private interface PackageUpdater {
        String updatePackagesInString(String string);
    }
}
