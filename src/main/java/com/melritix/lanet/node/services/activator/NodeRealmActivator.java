/*
 * Installs a Shiro realm for node login on every node whose name is not "Local" in any letter
 * case, replacing the process-wide security manager. doStart builds a NodeRealm over the node
 * authentication manager, installs a new DefaultSecurityManager, then appends the realm to its
 * realm list. doStop repeats the name check, then removes and destroys the realm. The security
 * manager is global state held by SecurityUtils and shared with all other code in the process.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.web.security.AuthenticationManager;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.node.web.NodeRealm;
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

/**
 * Register the Realm for NodeLogin.
 */
public class NodeRealmActivator extends AutoBundleActivator {

    /**
     * Stays null on a "Local" node; doStop skips uninstalling in that same case, so it never
     * passes null here.
     */
    private NodeRealm nodeRealm;

    public NodeRealmActivator() {
        super(sids(
                NodeServicesSids.NODE_AUTHENTICATION_MANAGER_SID,
                NodeServicesSids.NODE_NAME_SID
            ),
            sids());
    }

    /**
     * Copies the current realms into a new list and appends the node realm, so after
     * initSecurityManager the NullRealm comes first and this realm second. The cast holds because
     * initSecurityManager has just installed a DefaultSecurityManager.
     */
    private static void installRealm(final NodeRealm realm) {
        ValidationUtils.checkNull(realm, "realm is null");
        final RealmSecurityManager securityManager = (RealmSecurityManager) SecurityUtils.getSecurityManager();

        final List<Realm> newRealms = new ArrayList<>();
        final Collection<Realm> realms = securityManager.getRealms();
        if (realms != null) {
            newRealms.addAll(realms);
        }
        newRealms.add(realm);
        securityManager.setRealms(newRealms);
    }

    /**
     * Removes the realm by equality from a copy of the list, then destroys it through Shiro's
     * lifecycle utilities. If the realm is not in the list, remove changes nothing but the realm
     * is still destroyed.
     */
    private static void uninstallRealm(final NodeRealm realm) {
        if (realm == null) {
            throw new IllegalArgumentException("realm is null");
        }
        final RealmSecurityManager securityManager = (RealmSecurityManager) SecurityUtils.getSecurityManager();

        final List<Realm> newRealms = new ArrayList<>();
        final Collection<Realm> realms = securityManager.getRealms();

        if (realms != null) {
            newRealms.addAll(realms);
        }

        newRealms.remove(realm);
        securityManager.setRealms(newRealms);

        LifecycleUtils.destroy(realm);
    }

    /**
     * The NullRealm gives the new manager a starting realm, and the authenticator gets the
     * any-realm strategy for later logins. The cast relies on DefaultSecurityManager using Shiro's
     * ModularRealmAuthenticator by default.
     */
    private static void initSecurityManager() {
        final DefaultSecurityManager securityManager = new DefaultSecurityManager(new NullRealm());
        final ModularRealmAuthenticator authenticator = (ModularRealmAuthenticator) securityManager.getAuthenticator();
        authenticator.setAuthenticationStrategy(new AnyRealmAuthenticationStrategy());
        SecurityUtils.setSecurityManager(securityManager);
    }

    @Override
    public void doStart(BundleContext context) throws Exception {

        final String nodeName = get(NodeServicesSids.NODE_NAME_SID);
        // On a node named "Local" or "LOCAL", no realm or security manager is set up at all.
        if ("Local".equalsIgnoreCase(nodeName)) {
            return;
        }
        final AuthenticationManager nodeLoginManager = get(NodeServicesSids.NODE_AUTHENTICATION_MANAGER_SID);

        nodeRealm = new NodeRealm(nodeLoginManager);
        // Must run before installRealm, which reads the realm list from whatever security manager
        // SecurityUtils holds.
        initSecurityManager();
        installRealm(nodeRealm);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        final String nodeName = get(NodeServicesSids.NODE_NAME_SID);
        if ("Local".equalsIgnoreCase(nodeName)) {
            return;
        }
        uninstallRealm(nodeRealm);
    }

}
