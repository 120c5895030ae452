/*
 * A contract for publishing service objects under an interface type between start and stop, so
 * remote callers can invoke them; implementations are marked thread safe.
 */
package com.melritix.commons.distributed.remoting;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public interface ServiceExporter {

    void start() throws RemotingException;

    void stop() throws RemotingException;

    <T> void exportService(final T service, final Class<? super T> serviceType) throws RemotingException;

    void unexportService(final Class<?> serviceType) throws RemotingException;

}
