/*
 * Creates a ReplicatePersistentAnnotationManager backed by the application config store, registers
 * it under the annotation manager id, and closes it on stop.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.services.ReplicatePersistentAnnotationManager;

/**
 * Starts the {@link ReplicatePersistentAnnotationManager}.
 */
public final class PersistentAnnotationManagerActivator extends AutoBundleActivator {

  private ReplicatePersistentAnnotationManager annotationManager;

  public PersistentAnnotationManagerActivator() {
    super(
        sids(ServerServicesSids.APP_PROP_NODE_STORE_SID),
        sids(ServerServicesSids.ANNOTATION_MANAGER_SID));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    // The same APP_PROP_NODE_STORE_SID store is also handed to the node manager and the OAuth2
    // client credentials user manager in this package.
    PropNodeStore configStore = get(ServerServicesSids.APP_PROP_NODE_STORE_SID);

    annotationManager = new ReplicatePersistentAnnotationManager(configStore);
    register(annotationManager, ServerServicesSids.ANNOTATION_MANAGER_SID);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    // Requires that doStart assigned the field; close runs before the reference is cleared.
    annotationManager.close();
    annotationManager = null;
  }
}
