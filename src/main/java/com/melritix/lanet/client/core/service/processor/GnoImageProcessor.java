/*
 * Keeps a local directory of GNO image files in step with the server. stateFired handles the
 * initial image list once, and update handles single add or remove actions afterwards. Both share
 * one lock and work through writeImageToDisk and deleteImageFromDisk. Every file name first goes
 * through resolveImageFile, which rejects names that resolve outside the cache directory, and an
 * image with an empty byte array ends up as a deletion on both paths.
 */
package com.melritix.lanet.client.core.service.processor;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.service.CSPGnoImageCache;
import com.melritix.lanet.commons.remote.dto.gno.GnoImageAction;
import com.melritix.lanet.commons.remote.dto.gno.GnoImageDto;
import com.melritix.lanet.commons.remote.topology.GnoImageListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Processor of gno images.
 */
public class GnoImageProcessor implements GnoImageListener {

    /** The local gno image cache. */
    private final CSPGnoImageCache imageCache;
    /** Indicates whether or not the state has been loaded. */
    private boolean isLoaded = false;
    /** The lock for handling state fired events. */
    private final Object eventLock = new Object();
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Construct an gno image processor with the given cache.
     *
     * @param imageCache gno image cache
     */
    public GnoImageProcessor(final CSPGnoImageCache imageCache) {
        ValidationUtils.checkNull(imageCache);

        this.imageCache = imageCache;
    }

    /**
     * Write or delete the cached image files from the initial state. This only happens if the state has not been
     * loaded already.
     *
     * @param gnoImages the images to synchronize with the image cache directory
     */
    @Override
    @GuardedBy("eventLock")
    public void stateFired(final Collection<GnoImageDto> gnoImages) {
        synchronized (eventLock) {
            // Once this flag is set, later state events are ignored even if they list different
            // images.
            if (!isLoaded) {
                for (final GnoImageDto newImageDto : gnoImages) {
                    if (newImageDto.getByteArray().length > 0) {
                        writeImageToDisk(newImageDto);
                    } else {
                        deleteImageFromDisk(newImageDto);
                    }
                }
                isLoaded = true;
            }
        }
    }

    @Override
    @GuardedBy("eventLock")
    public void update(final GnoImageAction action, final GnoImageDto gnoImageDto) {
        ValidationUtils.checkNull(action);
        ValidationUtils.checkNull(gnoImageDto);

        synchronized (this.eventLock) {
            switch (action) {
                case ADD:
                    writeImageToDisk(gnoImageDto);
                    break;
                case REMOVE:
                    deleteImageFromDisk(gnoImageDto);
                    break;
                default:
                    // Any action other than ADD or REMOVE is rejected with an exception, which is
                    // thrown while the lock is held and releases it on the way out.
                    throw new IllegalArgumentException("Unsupported Gno Image Action: " + action);
            }
        }

    }

    private void deleteImageFromDisk(final GnoImageDto gnoImageDto) {
        final File imageCacheDir = this.imageCache.getImageCacheDir();
        final File imageFile = resolveImageFile(imageCacheDir, gnoImageDto.getFileName());
        // A rejected name deletes nothing, and resolveImageFile has already logged the warning.
        if (imageFile == null) {
            return;
        }
        imageFile.delete();
    }

    private static File resolveImageFile(final File imageCacheDir, final String fileName) {
        final Path base = imageCacheDir.toPath().toAbsolutePath().normalize();
        final Path resolved = base.resolve(fileName).normalize();
        // Worked cases: "a.png" gives base/a.png and passes; "../a.png" normalizes to the parent
        // of base and fails startsWith; "." normalizes to base itself and fails the equals test;
        // "x/../a.png" normalizes to base/a.png and passes.
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            LOGGER.warn("Ignoring GNO image with file name outside the image cache directory: " + fileName);
            return null;
        }
        // The returned File is built from the directory and the name as given, not from the
        // normalized path.
        return new File(imageCacheDir, fileName);
    }

    private void writeImageToDisk(final GnoImageDto gnoImageDto) {
        final File imageCacheDir = this.imageCache.getImageCacheDir();

        if (!imageCacheDir.exists()) {
            // Only one directory level is created here.
            imageCacheDir.mkdir();
        }

        final File newFile = resolveImageFile(imageCacheDir, gnoImageDto.getFileName());
        if (newFile == null) {
            return;
        }
        final byte[] byteArray = gnoImageDto.getByteArray();
        // This branch is reached from update with ADD and an empty array: the file is removed
        // instead of written.
        if (byteArray.length == 0) {
            newFile.delete();
        } else {
            try {
                Files.write(newFile.toPath(), gnoImageDto.getByteArray());
                // The modification time is set after the write, so it holds the DTO's date rather
                // than the time of writing.
                newFile.setLastModified(gnoImageDto.getLastModifiedDate());
            } catch (final IOException e) {
                // The IOException is logged and not rethrown, so one failed image does not stop
                // stateFired from handling the rest, and isLoaded is still set afterwards.
                LOGGER.error("Failed to synchronize GNO images from server.", e);
            }
        }
    }
}
