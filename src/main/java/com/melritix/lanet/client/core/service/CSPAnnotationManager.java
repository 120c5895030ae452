/*
 * Annotation manager that also exposes its local manager and registers or unregisters
 * replicate-annotation listeners as streams.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.lanet.commons.core.topology.AnnotationManager;
import com.melritix.lanet.commons.remote.listener.ReplicateAnnotationListener;

public interface CSPAnnotationManager extends AnnotationManager {

    public AnnotationManager getLocalAnnotationManager() ;

    public void addStream(ReplicateAnnotationListener listener);

    public void removeStream(ReplicateAnnotationListener listener);

}
