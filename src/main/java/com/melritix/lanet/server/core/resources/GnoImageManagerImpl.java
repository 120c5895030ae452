/*
 * Stores, reads, deletes and compares GNO image files through a FileResourceManager, and reports
 * changes to GnoImageListeners through an EventDispatcher. Every public method except shutDown
 * first calls shutdownSync.acquire() and throws IllegalStateException if that fails. It then does
 * its work while holding eventLock and releases shutdownSync in a finally block. Staleness is
 * decided by comparing a client's last-modified timestamp with the one on disk, which storeImage
 * sets from the stored DTO. fireState reconciles a client's list against the directory and returns
 * the server copies the client lacks or holds stale, plus entries only the client has.
 */
package com.melritix.lanet.server.core.resources;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.remote.dto.gno.GnoImageAction;
import com.melritix.lanet.commons.remote.dto.gno.GnoImageDto;
import com.melritix.lanet.commons.remote.topology.GnoImageListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.GuardedBy;

/**
 * Implementation of the {@link GnoImageManager}
 * <p>
 * This class is thread-safe.
 */
public class GnoImageManagerImpl implements GnoImageManager {
    /** The {@link FileResourceManager} */
    private final FileResourceManager resourceManager;

    /** The {@link EventDispatcher} for dispatching events to {@link GnoImageListener} */
    private final EventDispatcher<GnoImageListener> eventDispatcher = new EventDispatcher<>(GnoImageListener.class, SerialExecutors.EVENT_DISPATCH_EXECUTOR);

    /** The {@link ShutdownSynchronizer} */
    private final ShutdownSynchronizer shutdownSync = new ShutdownSynchronizer();

    /** locks for protecting the critical regions */
    private final Object eventLock = new Object();

    /**
     * Creates a new GnoImageManagerImpl with the {@link FileResourceManager}
     *
     * @param resourceManager to use for file creation and deletion
     */
    public GnoImageManagerImpl(FileResourceManager resourceManager){
        // A null manager is rejected here, so later calls can use resourceManager without a check.
        ValidationUtils.checkNull(resourceManager);
        this.resourceManager = resourceManager;
    }

    @Override
    @GuardedBy("eventLock")
    public GnoImageDto getImage(GnoImageDto gnoImageDto) {
        if (!shutdownSync.acquire()) {
            throw new IllegalStateException("File Resource Manager is Closed");
        }

        try {
            synchronized (eventLock) {
                String fileName = gnoImageDto.getFileName();
                File file = resourceManager.getResource(fileName);
                // A missing file is not an error: the returned DTO carries the requested name, an
                // empty byte array and timestamp 0L.
                if (file.exists()) {
                    byte[] byteArray = Files.readAllBytes(file.toPath());
                    // The file's lastModified becomes the DTO timestamp, the same value
                    // isStaleImage later compares against.
                    return new GnoImageDto(fileName, byteArray, file.lastModified());
                }
                else {
                    return new GnoImageDto(fileName, new byte[0], 0L);
                }
            }
        }
        catch (IOException e) {
            // Read failures are rethrown unchecked because the interface method declares no
            // IOException; the finally block still releases shutdownSync.
            throw new RuntimeException(e);
        }
        finally {
            shutdownSync.release();
        }
    }

    @Override
    @GuardedBy("eventLock")
    public boolean isStaleImage(GnoImageDto gnoImageDto) {
        ValidationUtils.checkNull(gnoImageDto);

        if (!shutdownSync.acquire()) {
            throw new IllegalStateException("File Resource Manager is Closed");
        }

        try {
            synchronized(eventLock) {
                // Stale means the on-disk timestamp differs from the client's: a client timestamp
                // of 1000 against a file at 2000 makes verify return false and this method true. A
                // missing file reports lastModified 0, so any non-zero client timestamp counts as
                // stale.
                FileResourceVerifier verifier = new TimestampFileVerifier(gnoImageDto.getLastModifiedDate());
                return !resourceManager.verify(gnoImageDto.getFileName(), verifier);
            }
        } finally {
            shutdownSync.release();
        }
    }

    /**
     * Builds the list sent by fireState. Example: the server holds a.png and b.png, and the client
     * sends a.png with an older timestamp plus c.png. The result is the server's a.png, the
     * server's b.png and the client's own c.png DTO. Images whose timestamps match are left out.
     */
    @GuardedBy("eventLock")
    private Collection<GnoImageDto> getStaleAndMissingImages(Collection<GnoImageDto> clientGnoImageDtos){
        ValidationUtils.checkNull(clientGnoImageDtos);

        if (!shutdownSync.acquire()) {
            throw new IllegalStateException("File Resource Manager is Closed");
        }

        try {
            synchronized (eventLock) {
                List<GnoImageDto> latestImageDtos = new ArrayList<>();
                Map<String, GnoImageDto> clientFileNameToDtoMap = new HashMap<>();
                Collection<String> allImages = resourceManager.getResourceNames();

                for (GnoImageDto clientImageDto : clientGnoImageDtos) {
                    // isStaleImage and getImage enter eventLock again, which a Java monitor allows
                    // for the thread already holding it.
                    boolean isStale = isStaleImage(clientImageDto);
                    // A stale name that the server does not list is not fetched here but handled
                    // by the client-only pass below.
                    if (isStale && allImages.contains(clientImageDto.getFileName())) {
                        GnoImageDto serverImageDto = getImage(clientImageDto);
                        latestImageDtos.add(serverImageDto);
                    }

                    // keep track of file names that the client has, even if they're not stale, we'll need them later
                    clientFileNameToDtoMap.put(clientImageDto.getFileName(), clientImageDto);
                }

                // do a set difference to find either client images that are missing or server images that are missing
                Set<String> clientFileNames = clientFileNameToDtoMap.keySet();
                // allImages minus client names gives server-only files; client names minus
                // allImages gives client-only entries. For duplicate client names the map keeps
                // the last DTO, although each duplicate was stale-checked above.
                Set<String> clientMissingImages = CollectionUtils.setDifference(allImages, clientFileNames);
                Set<String> clientOnlyImages = CollectionUtils.setDifference(clientFileNames, allImages);

                for (String missingImage : clientMissingImages) {
                    // The name is all getImage needs to locate the file and fill in its bytes and
                    // timestamp.
                    GnoImageDto missingGnoImageDto = new GnoImageDto(missingImage);
                    latestImageDtos.add(getImage(missingGnoImageDto));
                }

                for (String clientOnlyImage : clientOnlyImages) {
                    // Client-only names are returned exactly as the client sent them. The stale
                    // check skips such names, so they appear only once.
                    GnoImageDto missingImageDto = clientFileNameToDtoMap.get(clientOnlyImage);
                    latestImageDtos.add(missingImageDto);
                }

                return latestImageDtos;
            }
        } finally {
            shutdownSync.release();
        }
    }

    @Override
    @GuardedBy("eventLock")
    public void storeImage(GnoImageDto gnoImageDto) throws IOException{
        ValidationUtils.checkNull(gnoImageDto);
        if (!shutdownSync.acquire()) {
            throw new IllegalStateException("File Resource Manager is Closed");
        }

        try {
            synchronized (eventLock) {
                // With FileResourceManagerImpl, write creates the directory when absent and
                // Files.write replaces any existing content, so adding and updating take the same
                // path.
                File file = resourceManager.write(gnoImageDto.getFileName(), gnoImageDto.getByteArray());
                // we don't set the last modified date in the write method, we set the last modified date here
                file.setLastModified(gnoImageDto.getLastModifiedDate());

                // ADD is dispatched for new and replaced files alike, and only when the write did
                // not throw.
                eventDispatcher.getDispatchingProxy().update(GnoImageAction.ADD, gnoImageDto);
            }
        } finally {
            shutdownSync.release();
        }
    }

    @Override
    @GuardedBy("eventLock")
    public void deleteImage(GnoImageDto gnoImageDto) throws IOException{
        ValidationUtils.checkNull(gnoImageDto);
        if (!shutdownSync.acquire()) {
            throw new IllegalStateException("File Resource Manager is Closed");
        }

        try {
            synchronized(eventLock) {
                resourceManager.delete(gnoImageDto.getFileName());
                // REMOVE is dispatched whenever delete returns without throwing.
                eventDispatcher.getDispatchingProxy().update(GnoImageAction.REMOVE, gnoImageDto);
            }
        } finally {
            shutdownSync.release();
        }
    }

    @Override
    @GuardedBy("eventLock")
    public void addListener(GnoImageListener listener){
        ValidationUtils.checkNull(listener);

        if (!shutdownSync.acquire()) {
            throw new IllegalStateException("File Resource Manager is Closed");
        }

        try {
            synchronized (eventLock) {
                eventDispatcher.addListener(listener);
            }
        } finally {
            shutdownSync.release();
        }
    }

    @Override
    @GuardedBy("eventLock")
    public void removeListener(GnoImageListener listener){
        ValidationUtils.checkNull(listener);

        if (!shutdownSync.acquire()) {
            throw new IllegalStateException("File Resource Manager is Closed");
        }

        try {
            synchronized(eventLock) {
                eventDispatcher.removeListener(listener);
            }
        } finally {
            shutdownSync.release();
        }
    }

    @Override
    @GuardedBy("eventLock")
    public void fireState(Collection<GnoImageDto> existingImageDtos){
        ValidationUtils.checkNull(existingImageDtos);

        if (!shutdownSync.acquire()) {
            throw new IllegalStateException("File Resource Manager is Closed");
        }

        try {
            synchronized (eventLock){
                // find stale and missing gno images and fire the state of the manager
                Collection<GnoImageDto> staleAndMissingImages = getStaleAndMissingImages(existingImageDtos);
                // Dispatching while still holding eventLock keeps storeImage and deleteImage from
                // running between computing the list and handing it to the dispatcher.
                eventDispatcher.getDispatchingProxy().stateFired(staleAndMissingImages);
            }
        } finally {
            shutdownSync.release();
        }
    }

    @Override
    public void shutDown() {
        // Unlike every other public method, this takes neither shutdownSync.acquire() nor
        // eventLock.
        shutdownSync.shutdownAndWait();
    }
}
