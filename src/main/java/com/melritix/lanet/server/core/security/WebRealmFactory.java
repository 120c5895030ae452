/*
 * Adds a new WebRealm after the realms already held by the global Shiro security manager, stores
 * the new list back, and returns it. The security manager must be a RealmSecurityManager or the
 * cast fails. Each call adds one more WebRealm.
 */
package com.melritix.lanet.server.core.security;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.realm.RealmFactory;

public class WebRealmFactory implements RealmFactory {

  @Override
  public Collection<Realm> getRealms() {
    RealmSecurityManager securityManager =
        (RealmSecurityManager) SecurityUtils.getSecurityManager();

    List<Realm> newRealms = new ArrayList<>();
    Collection<Realm> realms = securityManager.getRealms();
    // A null realm collection is treated as empty, so the result then holds just the new WebRealm.
    if (realms != null) {
      newRealms.addAll(realms);
    }

    newRealms.add(new WebRealm());

    securityManager.setRealms(newRealms);
    return securityManager.getRealms();
  }
}
