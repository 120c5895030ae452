/*
 * Shiro authentication strategy that accepts a login when any realm yields principals and
 * otherwise rethrows the first realm's AuthenticationException. beforeAllAttempts clears a
 * per-thread slot, afterAttempt fills it once, and afterAllAttempts reads and clears it. These
 * three calls must therefore run on one thread, in that order, for each token.
 */
package com.melritix.lanet.server.core.security.authc;

import java.util.Collection;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.pam.AbstractAuthenticationStrategy;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.subject.PrincipalCollection;

/**
 * Authentication succeeds if any realm authenticates the token. If none does, the exception of the
 * first realm that refused the token is thrown, so the caller learns why (locked account, password
 * change required, ...) rather than only that it failed.
 */
public class AnyRealmAuthenticationStrategy extends AbstractAuthenticationStrategy {

    /**
     * One slot per thread, because a single strategy instance serves logins running at the same
     * time.
     */
    private final ThreadLocal<AuthenticationException> firstFailure = new ThreadLocal<>();

    @Override
    public AuthenticationInfo beforeAllAttempts(Collection<? extends Realm> realms, AuthenticationToken token) throws AuthenticationException {
        firstFailure.remove();
        return super.beforeAllAttempts(realms, token);
    }

    @Override
    public AuthenticationInfo afterAttempt(Realm realm, AuthenticationToken token, AuthenticationInfo singleRealmInfo,
            AuthenticationInfo aggregateInfo, Throwable t) throws AuthenticationException {
        // Only the first AuthenticationException is kept; later ones and other throwables are not
        // recorded, and the super call still merges any successful info.
        if (t instanceof AuthenticationException && firstFailure.get() == null) {
            firstFailure.set((AuthenticationException) t);
        }
        return super.afterAttempt(realm, token, singleRealmInfo, aggregateInfo, t);
    }

    @Override
    public AuthenticationInfo afterAllAttempts(AuthenticationToken token, AuthenticationInfo aggregate) throws AuthenticationException {
        AuthenticationException failure = firstFailure.get();
        // Cleared before the decision is made, so the exception is not left behind on a pooled
        // thread.
        firstFailure.remove();

        PrincipalCollection principals = aggregate != null ? aggregate.getPrincipals() : null;
        // No principals means no realm succeeded, even when an aggregate object is present.
        if (principals == null || principals.isEmpty()) {
            if (failure != null) {
                throw failure;
            }
            throw new AuthenticationException("No realm was able to authenticate token [" + token + "]");
        }
        return aggregate;
    }
}
