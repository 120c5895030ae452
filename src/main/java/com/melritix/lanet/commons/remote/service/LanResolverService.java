/*
 * Registers and unregisters LanResolverServiceListener instances; removal takes the listener
 * passed to addResolverServiceListener.
 */
package com.melritix.lanet.commons.remote.service;

import com.melritix.lanet.commons.remote.listener.LanResolverServiceListener;

public interface LanResolverService
{
    public void addResolverServiceListener(LanResolverServiceListener l);
    
    public void removeResolverServiceListener(LanResolverServiceListener l);
}
