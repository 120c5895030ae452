/*
 * Callback form of GnoImageService: the same four operations, each with a trailing
 * AsyncCallback<Void>, so no call delivers a result value.
 */
package com.melritix.lanet.commons.remote.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.commons.remote.dto.gno.GnoImageDto;
import com.melritix.lanet.commons.remote.topology.GnoImageListener;

import java.util.Collection;

public interface GnoImageServiceAsync
{
    void deleteImage(GnoImageDto image, AsyncCallback<Void> callback);

    void storeImage(GnoImageDto image, AsyncCallback<Void> callback);
    
    /**
     * The listener and its images are passed in one call, as in GnoImageService.
     */
    void addStream(GnoImageListener listener, Collection<GnoImageDto> images, AsyncCallback<Void> callback);

    void removeStream(GnoImageListener listener, AsyncCallback<Void> callback);
}
