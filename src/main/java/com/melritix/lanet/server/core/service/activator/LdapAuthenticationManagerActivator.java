/*
 * Creates the LDAP authentication manager from the file locations, the app prop node store, the
 * user manager and the user id manager, registers it, and closes it on stop. All four dependencies
 * are fetched before construction, and the instance is registered only once its constructor has
 * returned.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.security.authc.ldap.LdapAuthenticationManagerImpl;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.user.UserManager;
import com.melritix.lanet.server.core.userid.UserIdManager;

public final class LdapAuthenticationManagerActivator extends AutoBundleActivator {

  public LdapAuthenticationManagerActivator() {
    super(sids(ServerServicesSids.FILE_LOCATIONS_SID,
                    ServerServicesSids.APP_PROP_NODE_STORE_SID,
                    ServerServicesSids.USER_MANAGER_SID,
                    ServerServicesSids.USER_ID_MANAGER_SID),
            sids(ServerServicesSids.LDAP_AUTHENTICATION_MANAGER_SID));
  }

  private LdapAuthenticationManagerImpl ldapAuthenticationManager;

  @Override
  public void doStart(final BundleContext context) throws Exception {
    final FileLocations fileLocations = get(ServerServicesSids.FILE_LOCATIONS_SID);
    final PropNodeStore configStore = get(ServerServicesSids.APP_PROP_NODE_STORE_SID);
    final UserManager userManager = get(ServerServicesSids.USER_MANAGER_SID);
    final UserIdManager userIdManager = get(ServerServicesSids.USER_ID_MANAGER_SID);

    // The argument order differs from the order in which the ids are fetched: the config store
    // comes first and the file locations third.
    ldapAuthenticationManager = new LdapAuthenticationManagerImpl(configStore, userManager, fileLocations, userIdManager);
    register(ldapAuthenticationManager, ServerServicesSids.LDAP_AUTHENTICATION_MANAGER_SID);
  }

  @Override
  public void doStop(final BundleContext context) throws Exception {
    ldapAuthenticationManager.close();
    // Cleared after close, so the activator holds no reference to a manager that has been closed.
    // The next doStart builds a new one.
    ldapAuthenticationManager = null;
  }
}
