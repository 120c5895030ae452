/*
 * Builds the stored authentication manager from the application property-node store, the user
 * manager and the user codec generator, registers it, and closes it on stop. The three inputs are
 * the ids listed first in the constructor, and the manager is the only service registered.
 */
package com.melritix.lanet.server.core.service.activator;

import static com.melritix.lanet.server.core.service.ServerServicesSids.*;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.security.authc.StoredAuthenticationManagerImpl;
import com.melritix.lanet.server.core.security.usercodec.UserCodecGenerator;
import com.melritix.lanet.server.core.user.UserManager;

public final class StoredAuthenticationManagerActivator extends AutoBundleActivator {

  private StoredAuthenticationManagerImpl storedAuthenticationManager;

  public StoredAuthenticationManagerActivator() {
    super(sids(APP_PROP_NODE_STORE_SID, USER_MANAGER_SID, USER_CODEC_GENERATOR_SID), sids(STORED_AUTHENTICATION_MANAGER_SID));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    PropNodeStore configStore = get(APP_PROP_NODE_STORE_SID);
    UserManager userManager = get(USER_MANAGER_SID);
    UserCodecGenerator userCodecGenerator = get(USER_CODEC_GENERATOR_SID);
    // The same instance is registered and kept in the field, so doStop closes the object that
    // consumers were given.
    storedAuthenticationManager = new StoredAuthenticationManagerImpl(configStore, userManager, userCodecGenerator);
    register(storedAuthenticationManager, STORED_AUTHENTICATION_MANAGER_SID);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    // close runs before the field is cleared. With no null check, doStop must follow a successful
    // doStart.
    storedAuthenticationManager.close();
    storedAuthenticationManager = null;
  }

}
