/*
 * Installs the analytics node's Shiro realm into the process-wide security manager. doStart first
 * replaces the global SecurityUtils manager with a new DefaultSecurityManager holding a NullRealm
 * and an any-realm strategy. It then appends an AnalyticsNodeRealm built on the authentication
 * manager. doStop removes that realm and destroys it. Both helpers copy the realm list and set a
 * new one rather than editing it in place.
 */
package com.melritix.lanet.analyticsnode.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids;
import com.melritix.lanet.analyticsnode.web.AnalyticsNodeRealm;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.web.security.AuthenticationManager;
import com.melritix.lanet.server.core.security.NullRealm;
import com.melritix.lanet.server.core.security.authc.AnyRealmAuthenticationStrategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.pam.ModularRealmAuthenticator;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.util.LifecycleUtils;

public class AnalyticsNodeRealmActivator extends AutoBundleActivator {

    /**
     * Kept so that doStop removes and destroys the same instance that doStart installed.
     */
    private AnalyticsNodeRealm analyticsNodeRealm;

    public AnalyticsNodeRealmActivator() {
        super(sids(AnalyticsNodeServicesSids.ANALYTICS_NODE_AUTHENTICATION_MANAGER_SID),
                sids());
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        AuthenticationManager analyticsNodeLoginManager = get(AnalyticsNodeServicesSids.ANALYTICS_NODE_AUTHENTICATION_MANAGER_SID);
        analyticsNodeRealm = new AnalyticsNodeRealm(analyticsNodeLoginManager);
        // Order matters: installRealm casts the global manager to RealmSecurityManager, so it
        // needs the DefaultSecurityManager that initSecurityManager sets. After both calls the
        // realms are NullRealm followed by AnalyticsNodeRealm.
        initSecurityManager();
        installRealm(analyticsNodeRealm);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        uninstallRealm(analyticsNodeRealm);
    }

    /**
     * Appends without checking for duplicates, so installing the same realm twice leaves two
     * entries.
     */
    private static void installRealm(Realm realm) {
        ValidationUtils.checkNull(realm, "realm is null");
        RealmSecurityManager securityManager = (RealmSecurityManager) SecurityUtils.getSecurityManager();
        List<Realm> newRealms = new ArrayList<>();
        Collection<Realm> realms = securityManager.getRealms();
        if (realms != null) {
            newRealms.addAll(realms);
        }
        newRealms.add(realm);
        securityManager.setRealms(newRealms);
    }

    private static void uninstallRealm(Realm realm) {
        if (realm == null) {
            throw new IllegalArgumentException("realm is null");
        }
        RealmSecurityManager securityManager = (RealmSecurityManager) SecurityUtils.getSecurityManager();
        List<Realm> newRealms = new ArrayList<Realm>();
        Collection<Realm> realms = securityManager.getRealms();
        if (realms != null) {
            newRealms.addAll(realms);
        }
        // List.remove drops only the first entry equal to the realm, so a realm installed twice
        // keeps one copy.
        newRealms.remove(realm);
        securityManager.setRealms(newRealms);

        // LifecycleUtils.destroy calls destroy only when the realm implements Shiro's Destroyable.
        LifecycleUtils.destroy(realm);
    }

    /**
     * Each call installs a new global manager, so any realms on the previous manager are no longer
     * in use.
     */
    private static void initSecurityManager() {
        // set the security manager
        DefaultSecurityManager securityManager = new DefaultSecurityManager(new NullRealm());
        ModularRealmAuthenticator authenticator = (ModularRealmAuthenticator) securityManager.getAuthenticator();

        // authentication succeeds if any realm succeeds
        authenticator.setAuthenticationStrategy(new AnyRealmAuthenticationStrategy());

        SecurityUtils.setSecurityManager(securityManager);
    }

}
