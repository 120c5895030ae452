/*
 * Connects a GnoImageManager to client streams. The constructor registers a sender built from the
 * inherited recipient list as a listener on the manager, so every stream added later is reached
 * through that one registration. Store and delete are passed to the manager, and any IOException
 * is rethrown as a RuntimeException with the cause kept. addStream adds the listener's stream
 * before asking the manager to fire state for the images the client reports it already has.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.remote.dto.gno.GnoImageDto;
import com.melritix.lanet.commons.remote.service.GnoImageService;
import com.melritix.lanet.commons.remote.topology.GnoImageListener;
import com.melritix.lanet.server.core.resources.GnoImageManager;

import java.io.IOException;
import java.util.Collection;

public class SSPGnoImageService extends ServerSmartProxy implements GnoImageService {
    private final GnoImageManager gnoImageManager;

    public SSPGnoImageService(GnoImageManager gnoImageManager, ClientStreamSender sender) {
        super(sender);
        ValidationUtils.checkNull(gnoImageManager);
        ValidationUtils.checkNull(sender);

        this.gnoImageManager = gnoImageManager;
        // Registered once, here, so adding and removing streams later needs no further
        // registration with the manager.
        this.gnoImageManager.addListener(getRecipientList().getBeanInvocationSender(GnoImageListener.class));
    }

    public void storeImage(GnoImageDto gnoImageDto) {
        ValidationUtils.checkNull(gnoImageDto);
        try {
            gnoImageManager.storeImage(gnoImageDto);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    public void deleteImage(GnoImageDto gnoImageDto) {
        ValidationUtils.checkNull(gnoImageDto);

        try {
            gnoImageManager.deleteImage(gnoImageDto);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    public void addStream(GnoImageListener imageListener, Collection<GnoImageDto> existingImageDtos) {
        ValidationUtils.checkNull(imageListener);
        ValidationUtils.checkNull(existingImageDtos);

        // The recipient is added before fireState so that the new stream is already in the list
        // when the state goes out.
        addRecipient(imageListener);
        gnoImageManager.fireState(existingImageDtos);
    }

    public void removeStream(GnoImageListener imageListener) {
        ValidationUtils.checkNull(imageListener);
        removeRecipient(imageListener);
    }


}
