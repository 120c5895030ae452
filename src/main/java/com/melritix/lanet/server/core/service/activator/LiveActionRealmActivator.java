/*
 * Installs a LiveActionRealm into the process-wide Shiro security manager on start and takes it
 * out again on stop. The realm is built from the user, login, API token and user account managers
 * fetched from the registry, and the empty second sids list shows that this activator registers no
 * service of its own. Both helpers rebuild the realm list as a copy and set it back, because
 * setRealms replaces the whole collection.
 */
package com.melritix.lanet.server.core.service.activator;

import static com.melritix.lanet.server.core.service.ServerServicesSids.*;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.server.core.security.LiveActionRealm;
import com.melritix.lanet.server.core.security.authc.ApiTokenManager;
import com.melritix.lanet.server.core.security.login.LoginManager;
import com.melritix.lanet.server.core.user.UserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.util.LifecycleUtils;

/**
 * Activator for the Shiro realm.
 *
 */
public final class LiveActionRealmActivator extends AutoBundleActivator {
    /**
     * Held between start and stop so that doStop removes the same instance that doStart installed.
     */
    private LiveActionRealm realm;

    public LiveActionRealmActivator() {
        super(sids(USER_MANAGER_SID, LOGIN_MANAGER_SID,
                API_TOKEN_MANAGER_SID, USER_ACCOUNT_MANAGER_SID), sids());
    }

    @Override
    public boolean isRequestExclusiveStartLevel() {
        return true;
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final UserManager userManager = get(USER_MANAGER_SID);
        final LoginManager loginManager = get(LOGIN_MANAGER_SID);
        final ApiTokenManager apiTokenManager = get(API_TOKEN_MANAGER_SID);
        final UserAccountManager userAccountManager = get(USER_ACCOUNT_MANAGER_SID);

        realm = new LiveActionRealm(userManager, loginManager, apiTokenManager, userAccountManager);

        installRealm(realm);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        uninstallRealm(realm);
        realm = null;
    }

    /**
     * Copies the current realms, appends this one last and sets the list back, so existing realms
     * keep their order. A null current collection just yields a one-element list, and the cast
     * fails with ClassCastException if the global security manager is not a RealmSecurityManager.
     */
    private static void installRealm(Realm realm) {
        if (realm == null) {
            throw new IllegalArgumentException("realm is null");
        }
        RealmSecurityManager securityManager = (RealmSecurityManager) SecurityUtils.getSecurityManager();

        List<Realm> newRealms = new ArrayList<>();
        Collection<Realm> realms = securityManager.getRealms();
        if (realms != null) {
            newRealms.addAll(realms);
        }
        newRealms.add(realm);
        securityManager.setRealms(newRealms);

        realms = securityManager.getRealms();
        for (Realm realm1 : realms) {
        }
    }

    private static void uninstallRealm(Realm realm) {
        if (realm == null) {
            throw new IllegalArgumentException("realm is null");
        }
        RealmSecurityManager securityManager = (RealmSecurityManager) SecurityUtils.getSecurityManager();

        List<Realm> newRealms = new ArrayList<>();
        Collection<Realm> realms = securityManager.getRealms();
        if (realms != null) {
            newRealms.addAll(realms);
        }
        // remove uses equals, so a realm that is not in the list leaves it unchanged, and only the
        // first match is taken out.
        newRealms.remove(realm);
        securityManager.setRealms(newRealms);

        // The realm is destroyed only after it has been taken out of the manager's list.
        LifecycleUtils.destroy(realm);
    }
}
