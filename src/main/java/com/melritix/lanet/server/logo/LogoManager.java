/*
 * Keeps the server's logos as an in-memory map from id to Logo plus an optional default logo id,
 * mirrored to a config store and backed by image files in a logos folder under the app data dir.
 * The constructor loads both from the store through LogoUtils, and the mutating methods change the
 * map or default, then rewrite the whole logos section of the store. Uploaded bytes are decoded,
 * checked and re-encoded by LogoUtils before new metadata is stored. All state sits behind the
 * instance lock.
 */
package com.melritix.lanet.server.logo;

import static com.melritix.commons.util.ValidationUtils.checkEmptyString;
import static com.melritix.commons.util.ValidationUtils.checkNull;
import static java.util.Arrays.asList;
import static org.apache.logging.log4j.util.Strings.isNotBlank;

import com.melritix.commons.io.FileUtils;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.lanet.commons.core.service.FileLocations;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class LogoManager {

    // Setup constants
    public static final List<String> ACCEPTABLE_FILE_TYPES = asList("jpg", "jpeg", "png");
    public static final int MAXIMUM_FILE_SIZE_IN_BYTE = 1024 * 1024; //1MB
    private static final String LOGO_IMAGE_EXTENSION = "png";
    private static final String LOGOS_FOLDER_NAME = "logos";
    /**
     * Checked before the name, so an eleventh logo is refused even when its name is valid.
     */
    private static final int MAXIMUM_NUMBER_LOGOS_ALLOWED = 10;

    // Files and folders
    private final File logosDir;
    // Config store
    @GuardedBy("this") private final PropNodeStore configStore;
    // Data
    @GuardedBy("this") private Map<UUID, Logo> logosMap;
    @GuardedBy("this") private UUID defaultLogoId;

    public LogoManager(FileLocations fileLocations, PropNodeStore configStore) throws PropNodeStoreException, IOException {
        checkNull(fileLocations);
        checkNull(configStore);

        // Files and folders
        this.logosDir = new File(fileLocations.getAppDataDir(), LOGOS_FOLDER_NAME);
        FileUtils.ensureDir(this.logosDir);
        // Config store
        this.configStore = configStore;
        // Data
        LogosInfo logosInfo = LogoUtils.readLogosInfoFromConfigStore(configStore);
        // Copied so that later puts and removes do not reach the map held by LogosInfo.
        this.logosMap = new HashMap<>(logosInfo.getLogosMap());
        this.defaultLogoId = logosInfo.getDefaultLogoId();
    }

    public synchronized List<Logo> getLogos() {
        // A snapshot in HashMap order that the caller can iterate without the lock; the order is
        // not stable across changes.
        return new ArrayList<>(logosMap.values());
    }

    // It also sets the modifiedTime.
    public synchronized Logo createNewLogo(String name, Boolean isDefault, byte[] imageBytes)
            throws PropNodeStoreException, IOException, IllegalArgumentException {
        checkNull(name);
        checkNull(imageBytes);

        if (logosMap.size() >= MAXIMUM_NUMBER_LOGOS_ALLOWED) {
            throw new IllegalArgumentException("Maximum number of logos allowed is " + MAXIMUM_NUMBER_LOGOS_ALLOWED + ".");
        }

        // Make sure the logo name is valid
        validateLogoNameOrThrowException(name);

        // Set default value for isDefault
        if (isDefault == null) {
            // A null or false isDefault leaves any existing default logo in place rather than
            // clearing it.
            isDefault = false;
        }

        // Create the logo
        UUID logoId = UUID.randomUUID();
        // The png extension makes LogoUtils re-encode the upload as PNG whatever its input format,
        // so a JPEG upload ends up as the file named after the new id with a .png extension.
        Logo logo = new Logo(logoId, name, Instant.now().toEpochMilli(), new File(logosDir, logoId + "." + LOGO_IMAGE_EXTENSION));

        // Save and export the image
        try {
            LogoUtils.saveBytesArrayAsImage(imageBytes, logo.getFile());
        } catch (Exception e) {
            // Any failure, including the IllegalArgumentException for a too-wide image, reaches
            // the caller as an IOException; the map and store have not been touched yet.
            throw new IOException("Failed to save uploaded file as an image: " + e.getMessage());
        }

        // Add metadata to the data modules
        logosMap.put(logoId, logo);
        if (isDefault) {
            this.defaultLogoId = logoId;
        }

        // Update config store
        writeLogosInfoToConfigStore();

        return logo;
    }

    public synchronized Logo updateLogo(UUID id, String name, Boolean isDefault, byte[] imageBytes)
            throws PropNodeStoreException, IOException, IllegalArgumentException {
        checkNull(id);

        Logo currentLogo = logosMap.get(id);
        if (currentLogo != null) {
            boolean anyLogoPropertyChanged = false;
            // Grab the current properties
            UUID logoId = currentLogo.getId();
            String logoName = currentLogo.getName();
            long logoModifiedTime = currentLogo.getModifiedTime();
            File logoFile = currentLogo.getFile();
            // Kept so that a failed image write below can undo a default change made before it.
            UUID previousDefaultLogoId = this.defaultLogoId;

            // Handle updates

            // -> Set the name
            // Name is set only if a different value is sent
            if (isNotBlank(name) && !name.equals(logoName)) {
                // Throws an exception if invalid
                if (!name.equalsIgnoreCase(logoName)) {
                    // A change of letter case only, such as "Acme" to "ACME", skips the check,
                    // since the only case-insensitive match would be this logo itself.
                    validateLogoNameOrThrowException(name);
                }

                // Set the name
                logoName = name;
                logoModifiedTime = Instant.now().toEpochMilli();
                anyLogoPropertyChanged = true;
            }

            // -> Set default tag
            if (isDefault != null) {
                if (isDefault) {
                    this.defaultLogoId = logoId;
                    // Counts as a change even when this logo was already the default, so the store
                    // is rewritten anyway.
                    anyLogoPropertyChanged = true;
                } else if(defaultLogoId != null && defaultLogoId.equals(logoId)) {
                    // Set the default to null
                    this.defaultLogoId = null;
                    // false clears the default only when this logo holds it; otherwise the default
                    // stays as it is.
                    anyLogoPropertyChanged = true;
                }
            }

            // -> Set the file
            if (imageBytes != null) {
                // Save file
                try {
                    LogoUtils.saveBytesArrayAsImage(imageBytes, logoFile);
                    logoModifiedTime = Instant.now().toEpochMilli();
                    anyLogoPropertyChanged = true;
                } catch (Exception e) {
                    // Only the default id needs undoing; the new name and time are still local, so
                    // the map keeps the old logo.
                    this.defaultLogoId = previousDefaultLogoId;
                    throw new IOException("Failed to save uploaded file as an image. " + e.getMessage());
                }
            }

            // Built even when nothing changed; it then carries the same values as the stored logo,
            // and neither the map nor the store is touched.
            Logo updatedLogo = new Logo(logoId, logoName, logoModifiedTime, logoFile);

            // Update the metadata in logosMap
            if (anyLogoPropertyChanged) {
                logosMap.put(logoId, updatedLogo);
                // Update config store with the input logo
                writeLogosInfoToConfigStore();
            }

            return updatedLogo;
        } else {
            // An unknown id gives null rather than an exception.
            return null;
        }
    }

    public synchronized Logo deleteLogo(UUID id) throws IOException, PropNodeStoreException {
        checkNull(id);

        Logo removedLogo = logosMap.remove(id);
        if (removedLogo != null) {
            // Set the default to null if the removed logo is the default one
            if (removedLogo.getId().equals(defaultLogoId)) {
                // Keeps the default from pointing at a logo that no longer exists.
                defaultLogoId = null;
            }
            // Update config store
            writeLogosInfoToConfigStore();
            // Delete the logo and the file
            if (!removedLogo.getFile().delete()) {
                // The store is already rewritten by now, so a failed delete leaves the metadata
                // gone while the image stays on disk.
                throw new IOException("Failed to remove logo file.");
            }
            return removedLogo;
        } else {
            return null;
        }
    }

    public synchronized Logo getLogo(UUID id) {
        return logosMap.get(id);
    }

    public synchronized UUID getDefaultLogoId() {
        return defaultLogoId;
    }

    public synchronized void setDefaultLogoId(UUID id) throws PropNodeStoreException {
        // The id is stored as given, without a lookup in logosMap; null clears the default.
        defaultLogoId = id;
        writeLogosInfoToConfigStore();
    }

    // Utility methods

    private void writeLogosInfoToConfigStore() throws PropNodeStoreException {
        // Unsynchronized, but every caller holds the lock, so the map and default id are read
        // together; the whole logos section is rebuilt from the current map.
        LogoUtils.writeLogosInfoToConfigStore(configStore, logosMap.values(), defaultLogoId);
    }

    /**
     * Rejects a name that matches any existing logo ignoring case, e.g. "acme" when "Acme" exists.
     */
    private synchronized void validateLogoNameOrThrowException(String newLogoName) throws IllegalArgumentException {
        checkEmptyString(newLogoName);

        // Make sure the name is not already used
        if (logosMap.values().stream().anyMatch(d -> d.getName().equalsIgnoreCase(newLogoName))) {
            throw new IllegalArgumentException("Logo with name " + newLogoName + " already exists. Please use a different name.");
        }
    }

}
