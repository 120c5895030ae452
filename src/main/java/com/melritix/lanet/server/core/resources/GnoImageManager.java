package com.melritix.lanet.server.core.resources;

import com.melritix.lanet.commons.remote.dto.gno.GnoImageDto;
import com.melritix.lanet.commons.remote.topology.GnoImageListener;

import java.io.IOException;
import java.util.Collection;

/**
 * Manager for persisting GNO image files to disk
 */
public interface GnoImageManager {

    /**
     * Gets an image from the gno directory.
     *
     * @param gnoImageDto to use for file location and name
     *
     * @return the latest {@link GnoImageDto}
     */
    GnoImageDto getImage(GnoImageDto gnoImageDto);

    /**
     * Deletes a gno image from the manager directory.
     *
     * @param gnoImageDto The gno image file
     * @throws IOException if an I/O error occurs
     */
    void deleteImage(GnoImageDto gnoImageDto) throws IOException;

    /**
     * Tells whether the GnoImageDto is stale
     *
     * @param gnoImageDto that might be stale
     *
     * @return true if GnoImage is stale
     */
    boolean isStaleImage(GnoImageDto gnoImageDto);

    /**
     * Stores the {@link GnoImageDto} object to disk. Works for adding and updating.
     *
     * @param gnoImageDto to store
     *
     * @throws IOException if an I/O Error occurs
     */
    void storeImage(GnoImageDto gnoImageDto) throws IOException;

    /**
     * Adds {@link GnoImageListener} for listening to {@link GnoImageManager} events
     *
     * @param listener to add for add/remove events
     */
    void addListener(GnoImageListener listener);

    /**
     * Removes {@link GnoImageListener} for listening to {@link GnoImageManager} events
     *
     * @param listener to remove for add/remove events
     */
    void removeListener(GnoImageListener listener);

    /**
     * Fires the state of the GnoImageManager to the GnoImageListeners. This is used to query for the stale and missing
     * images. If either of these cases exist, the manager will fire the event with GnoImageDtos that are more up to date
     * than those that the client has. If both cases happen to exist, all stale and missing gnoImages will be returned
     * back in the event
     *
     * @param existingImageDtos that may be stale
     */
    void fireState(Collection<GnoImageDto> existingImageDtos);

    /**
     * Tears down the GNO image manager and any resources associated with it.
     */
    void shutDown();
}
