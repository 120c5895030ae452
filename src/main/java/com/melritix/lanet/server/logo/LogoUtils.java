/*
 * Converts between LogoManager's logo data and a logos node in the property-node config store, and
 * turns uploaded bytes into an image file. Writing rebuilds the node from the given logos; reading
 * skips entries whose image file is gone and drops a default id that no longer matches a loaded
 * logo. Saving decodes the bytes, rejects images wider than 8:1, and re-encodes them in the format
 * named by the target file's extension.
 */
package com.melritix.lanet.server.logo;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public  class LogoUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    // Setup constants
    private static final String LOGO_ROOT_NODE_NAME = "logos";
    private static final String LOGO_NAME_TAG = "name";
    private static final String LOGO_MODIFIED_TIME_TAG = "modifiedTime";
    private static final String LOGO_FILE_TAG = "file";
    private static final String LOGO_DEFAULT_LOGO_ID_TAG = "defaultLogoId";
    // Image aspect ratio constants (8:1)
    private static final int MAXIMUM_LOGO_ASPECT_RATIO_WIDTH = 8;
    /**
     * Only the width constant enters the check below; the height constant appears only in the
     * error message, which holds because it is 1.
     */
    private static final int MAXIMUM_LOGO_ASPECT_RATIO_HEIGHT = 1;

    public static void writeLogosInfoToConfigStore(PropNodeStore configStore, Collection<Logo> logos, UUID defaultLogoId)
            throws PropNodeStoreException {
        configStore.perform(root -> {
            // Create or replace the logo root node
            PropNode logosNode = root.addOrReplaceChild(LOGO_ROOT_NODE_NAME);
            // Add logos as child
            for (Logo logo : logos) {
                PropNode logoNode = logosNode.addChild(logo.getId().toString());
                logoNode.putString(LOGO_NAME_TAG, logo.getName());
                logoNode.putLong(LOGO_MODIFIED_TIME_TAG, logo.getModifiedTime());
                // Stored as the File's path string, which reading turns back into a File.
                logoNode.putString(LOGO_FILE_TAG, logo.getFile().toString());
            }
            // Add the default logo id
            logosNode.putProperty(LOGO_DEFAULT_LOGO_ID_TAG, defaultLogoId != null ? defaultLogoId.toString() : null);
            return null;
        });
    }

    public static LogosInfo readLogosInfoFromConfigStore(PropNodeStore configStore) throws PropNodeStoreException {
        return configStore.perform(root -> {
            // Initialize a logos map
            Map<UUID, Logo> logosMap = new HashMap<>();
            // Check if the logo root node exists
            if (root.hasChild(LOGO_ROOT_NODE_NAME)) {
                PropNode logosNode = root.getChild(LOGO_ROOT_NODE_NAME);
                // Load logos
                for (PropNode logoNode : logosNode) {
                    // Each child is named by its logo's UUID string; UUID.fromString throws
                    // IllegalArgumentException on any other name.
                    UUID logoId = UUID.fromString(logoNode.getName());
                    String logoName = logoNode.getString(LOGO_NAME_TAG);
                    long logoModifiedTime = logoNode.getLong(LOGO_MODIFIED_TIME_TAG);
                    File logoFile = new File(logoNode.getString(LOGO_FILE_TAG));
                    // A logo whose image is missing is logged and left out, so it also drops from
                    // the store at the next write.
                    if (logoFile.exists()) {
                        logosMap.put(logoId, new Logo(logoId, logoName, logoModifiedTime, logoFile));
                    } else {
                        LOGGER.warn("Logo with id {} has no image associated with it ({}). It is ignored.", logoId, logoFile.getAbsolutePath());
                    }
                }
                // Read the default logo id
                String defaultLogoId = logosNode.getProperty(LOGO_DEFAULT_LOGO_ID_TAG, String.class, null);
                // If a default logo id is set and it does not exist any more, reset it to null.
                if (defaultLogoId != null && !logosMap.containsKey(UUID.fromString(defaultLogoId))) {
                    // Clears a default that points at a logo skipped above or never written.
                    LOGGER.warn("The default logo with id {} doesn't exist any more. Set the default logo to null.", defaultLogoId);
                    // Set the default logo id to null
                    defaultLogoId = null;
                }
                // Return the read logos info
                return new LogosInfo(logosMap, defaultLogoId != null ? UUID.fromString(defaultLogoId) : null);
            } else {
                // With no logos node, the result is an empty map and no default.
                return new LogosInfo(logosMap, null);
            }
        });
    }

    public static void saveBytesArrayAsImage(byte[] imageBytes, File imagePath) throws IOException {
        checkNull(imageBytes);
        checkNull(imagePath);

        // Read input
        try (ByteArrayInputStream bis = new ByteArrayInputStream(imageBytes)) {
            // ImageIO.read returns null when no installed reader recognises the bytes.
            BufferedImage image = ImageIO.read(bis);
            if (image == null) {
                throw new IOException("No appropriate reader found to decode logo image.");
            }
            // The ratio is width divided by height, so 900x100 (9.0) is rejected and 800x100 (8.0)
            // passes; tall images are never refused.
            if (((double) image.getWidth() / (double) image.getHeight()) > (double) MAXIMUM_LOGO_ASPECT_RATIO_WIDTH) {
                throw new IllegalArgumentException(String.format("Image is larger than the maximum aspect ratio allowed (%s:%s).",
                        MAXIMUM_LOGO_ASPECT_RATIO_WIDTH, MAXIMUM_LOGO_ASPECT_RATIO_HEIGHT));
            }
            // The writer is picked by the target's extension, so LogoManager's .png files are
            // written as PNG; ImageIO.write returns false when no writer handles that format.
            if (!ImageIO.write(image, FilenameUtils.getExtension(imagePath.getName()), imagePath)) {
                throw new IOException("No appropriate writer found to save logo image.");
            }
        }
    }

}
