/*
 * Registers and unregisters TimeServiceListener instances through a matching add and remove pair.
 */
package com.melritix.lanet.commons.remote.service;

import com.melritix.lanet.commons.remote.listener.TimeServiceListener;

public interface TimeServiceService {

    void addListener(TimeServiceListener listener);

    void removeListener(TimeServiceListener listener);
}
