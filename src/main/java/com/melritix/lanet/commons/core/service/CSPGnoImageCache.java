/*
 * Keeps a local folder of image files in step with a remote image service. Storing reads a file's
 * bytes and sends them with its name, and deleting removes the local file and then sends the
 * service a record holding only the name. Opening a stream registers a listener wrapped by
 * ExecutorProxy with async().onEdt(), then sends the service the name and timestamp of each file
 * already in the folder. Closing a stream unregisters it with the service and drops the local
 * stream.
 */
package com.melritix.lanet.commons.core.service;

import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.remote.dto.gno.GnoImageDto;
import com.melritix.lanet.commons.remote.service.GnoImageService;
import com.melritix.lanet.commons.remote.topology.GnoImageListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSPGnoImageCache {

    private final GnoImageService imageService;
    /**
     * Cache folder: addStream lists its direct entries, and storeImage looks up a file of the same
     * name here to get the timestamp.
     */
    private final File gnoImageLocation;
    private final ClientStreamListenerList<GnoImageListener> streamListenerList;

    public static final String IMAGE_DIR = "gno-images";

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The listener list is stored without a null check, unlike the service and the folder.
     */
    public CSPGnoImageCache(GnoImageService imageService, File gnoImageLocation, ClientStreamListenerList<GnoImageListener> streamListenerList) {
        ValidationUtils.checkNull(imageService);
        ValidationUtils.checkNull(gnoImageLocation);
        this.imageService = imageService;
        this.gnoImageLocation = gnoImageLocation;
        this.streamListenerList = streamListenerList;

    }

    public void storeImage(File gnoImage) throws IOException {

        String fileName = gnoImage.getName();
        // This is used only for its timestamp, and nothing is written here; File.lastModified
        // gives 0 when no file of that name exists in the cache folder yet.
        File cachedImage = new File(gnoImageLocation, fileName);

        // Reads the whole file into memory at once, so heap size bounds the image size; a missing
        // file throws IOException before the service is called.
        byte[] byteArray = Files.readAllBytes(gnoImage.toPath());
        GnoImageDto gnoDto = new GnoImageDto(fileName, byteArray, cachedImage.lastModified());

        // Update server:
        imageService.storeImage(gnoDto);

    }

    public void deleteImage(File gnoImage) throws IOException {

        ValidationUtils.checkNull(gnoImage);

        // The service call below runs whatever delete returns.
        gnoImage.delete();


        imageService.deleteImage(new GnoImageDto(gnoImage.getName()));
    }

    public File getImageCacheDir() {
        return gnoImageLocation;
    }

    public void addStream(GnoImageListener listener) {
        ValidationUtils.checkNull(listener);

        // Create proxy for thread safety
        GnoImageListener listenerProxy = ExecutorProxy.wrap(listener).async().onEdt();

        // A null stream means none was created, and the method then does nothing further.
        ClientStreamListenerList.ListenerStream<GnoImageListener> stream = streamListenerList.createListenerStream(listenerProxy);
        if(stream != null) {
            try {
                // Get list of images
                List<GnoImageDto> gnoImageDtos = new ArrayList<>();
                // listFiles returns null when the folder does not exist or cannot be read, which
                // yields an empty list instead of an error.
                File[] gnoImageFiles = gnoImageLocation.listFiles();
                if (gnoImageFiles != null) {
                    for (File file : gnoImageFiles) {
                        GnoImageDto dto = new GnoImageDto(file.getName(), file.lastModified());
                        gnoImageDtos.add(dto);
                    }
                }
                imageService.addStream(stream.getStreamToken(), gnoImageDtos);
            } catch (Exception e) {
                stream.remove();
                LOGGER.fatal(e);
            }
        }
    }

    public void removeStream(GnoImageListener listener) {
        ValidationUtils.checkNull(listener);

        // Create proxy for thread safety
        GnoImageListener listenerProxy = ExecutorProxy.wrap(listener).async().onEdt();

        ClientStreamListenerList.ListenerStream<GnoImageListener> stream = streamListenerList.getListenerStream(listenerProxy);
        if(stream != null) {
            try {
                imageService.removeStream(stream.getStreamToken());
                // The stream is removed only after the service call returns normally; the catch
                // below covers the failure path.
                stream.remove();
            } catch (Exception e) {
                // The local stream is also removed when the service call fails.
                stream.remove();
                LOGGER.fatal(e);
            }
        }
    }
}
