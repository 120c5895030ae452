package com.melritix.lanet.commons.remote.topology;

import com.melritix.lanet.commons.remote.dto.gno.GnoImageAction;
import com.melritix.lanet.commons.remote.dto.gno.GnoImageDto;

import java.util.Collection;

/**
 * Interface for listening to GNO Image events.
 */
public interface GnoImageListener {
    /**
     * Invoked when GNO images is created, modified or removed.
     *
     * @param imgs GNO Image objects.
     */
    void stateFired(Collection<GnoImageDto> imgs);

    /**
     * Invoked when a specific GNO Image is created, modified or removed.
     *
     * @param action type of action
     * @param img    GNO Image object.
     */
    void update(GnoImageAction action, GnoImageDto img);
}
