/*
 * Stores and deletes GnoImageDto images, and opens or closes a listener stream; addStream takes
 * the listener together with a collection of images.
 */
package com.melritix.lanet.commons.remote.service;

import com.melritix.lanet.commons.remote.dto.gno.GnoImageDto;
import com.melritix.lanet.commons.remote.topology.GnoImageListener;

import java.util.Collection;

public interface GnoImageService
{
    void deleteImage(GnoImageDto image);

    void storeImage(GnoImageDto image);

    void addStream(GnoImageListener listener, Collection<GnoImageDto> images);
    
    void removeStream(GnoImageListener listener);
}
