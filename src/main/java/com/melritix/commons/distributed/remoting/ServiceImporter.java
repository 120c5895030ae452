/*
 * The counterpart contract: after start, importService returns an object of the given type, and
 * unimportService releases that type. Implementations are marked thread safe.
 */
package com.melritix.commons.distributed.remoting;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public interface ServiceImporter {

    void start() throws RemotingException;

    void stop() throws RemotingException;

    <T> T importService(final Class<T> serviceType) throws RemotingException;

    void unimportService(final Class<?> serviceType) throws RemotingException;

}
