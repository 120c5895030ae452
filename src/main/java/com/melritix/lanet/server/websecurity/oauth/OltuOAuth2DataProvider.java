/*
 * Keeps the in-memory state of an OAuth2 authorization server: registered clients, short-lived
 * authorization codes tied to a Shiro authentication token, issued access tokens with the Shiro
 * Subject and session logged in for each, and single-use hashes. A grant flows from
 * createCodeGrant, which stores a code and token under the client, to createAccessToken, which
 * consumes the code, logs the subject in through SessionManager and records the token, subject and
 * session mappings. refreshAccessToken moves those mappings to fresh token strings and notifies
 * SessionManager through an executor. Client removal, expiry sweeps, expired lookups and stopped
 * web sessions all drop tokens through removeAccessToken. Three monitors guard the token maps, the
 * code maps and the hashes, and every expiry is measured against the TimeService clock.
 */
package com.melritix.lanet.server.websecurity.oauth;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.security.login.LoginException;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.session.SessionSettingsManager;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.server.core.security.saml.SamlAuthenticationToken;
import com.melritix.lanet.server.core.session.SessionEvent;
import com.melritix.lanet.server.core.session.SessionListener;
import com.melritix.lanet.server.core.session.SessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.oltu.oauth2.as.issuer.MD5Generator;
import org.apache.oltu.oauth2.as.issuer.OAuthIssuer;
import org.apache.oltu.oauth2.as.issuer.OAuthIssuerImpl;
import org.apache.oltu.oauth2.common.domain.client.BasicClientInfo;
import org.apache.oltu.oauth2.common.domain.client.ClientInfo;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.token.BasicOAuthToken;
import org.apache.oltu.oauth2.common.token.OAuthToken;
import org.apache.parquet.Strings;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.subject.Subject;

public class OltuOAuth2DataProvider {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Client registrations keyed by client id; guarded by no monitor, only by the concurrent map
     * itself, and registering an id again replaces the earlier entry.
     */
    private final ConcurrentHashMap<String, ClientInfo> clientByClientId = new ConcurrentHashMap<>();
    @GuardedBy("tokenLock")
    private final ConcurrentHashMap<String, OAuthTokenImpl> accessTokenByString = new ConcurrentHashMap<>();
    @GuardedBy("tokenLock")
    private final ConcurrentHashMap<String, Subject> subjectByTokenString = new ConcurrentHashMap<>();
    @GuardedBy("tokenLock")
    private final BiMap<String, SessionId> sessionIdToTokenString = HashBiMap.create();


    @GuardedBy("tokenLock")
    private final BiMap<String, SessionId> samlSessionIdToShiroSessionId = HashBiMap.create();
    @GuardedBy("authorizationCodeLock")
    private final ConcurrentHashMap<String, List<AuthorizationCode>> authorizationCodesByClientId = new ConcurrentHashMap<>();
    @GuardedBy("authorizationCodeLock")
    private final ConcurrentHashMap<String, AuthenticationToken> shiroTokenByAuthorizationCode = new ConcurrentHashMap<>();
    @GuardedBy("hashLock")
    private final ConcurrentHashMap<String, InternalHash> internalHashes = new ConcurrentHashMap<>();
    /**
     * Runs the SessionManager refresh notification as a submitted task rather than calling it
     * directly while refreshAccessToken holds tokenLock.
     */
    private final SerialExecutor eventSerializingExecutor = new SerializingExecutor(this.getClass().getSimpleName() + "-EventGeneratingExecutor");

    private final SessionManager sessionManager;
    private final SessionSettingsManager settingsManager;
    private final TimeService timeService;
    /**
     * Used only for generateHash; token strings come from oauthIssuerImpl below.
     */
    private final MD5Generator md5Generator;
    private final OAuthIssuer oauthIssuerImpl;
    private final Object tokenLock = new Object();
    private final Object authorizationCodeLock = new Object();
    private final Object hashLock = new Object();
    private final SessionStoppedListener sessionListener;

    public OltuOAuth2DataProvider(SessionSettingsManager settingsManager,
                                  TimeService timeService,
                                  SessionManager sessionManager) {
        super();
        ValidationUtils.checkNull(settingsManager);
        ValidationUtils.checkNull(timeService);
        ValidationUtils.checkNull(sessionManager);

        this.sessionListener = new SessionStoppedListener();
        this.settingsManager = settingsManager;
        this.timeService = timeService;

        md5Generator = new MD5Generator();
        oauthIssuerImpl = new OAuthIssuerImpl(new MD5Generator());
        this.sessionManager = sessionManager;
        // Registering here is what lets a stopped web session remove its access token.
        this.sessionManager.addSessionListener(this.sessionListener);
    }

    /**
     * Returns null for an unknown or removed token; unlike getAccessToken it does not check
     * expiry.
     */
    public Subject getSubject(String token) {
        ValidationUtils.checkNull(token);
        synchronized (tokenLock) {
            return subjectByTokenString.get(token);
        }
    }

    /**
     * redirectUri is not checked and may be null; it is stored as the client URI, and existing
     * tokens of a re-registered id are left as they are.
     */
    public ClientInfo registerClient(String clientName, String clientId, String clientSecret, String redirectUri) {
        ValidationUtils.checkNull(clientName);
        ValidationUtils.checkNull(clientId);
        ValidationUtils.checkNull(clientSecret);

        BasicClientInfo basicClientInfo = new BasicClientInfo();
        basicClientInfo.setName(clientName);
        basicClientInfo.setClientId(clientId);
        basicClientInfo.setClientSecret(clientSecret);
        basicClientInfo.setClientUri(redirectUri);
        clientByClientId.put(basicClientInfo.getClientId(), basicClientInfo);
        return basicClientInfo;
    }

    public ClientInfo removeClient(String clientId) {
        ValidationUtils.checkNull(clientId);
        ClientInfo removedClientInfo = clientByClientId.remove(clientId);

        if (removedClientInfo != null) {
            synchronized (tokenLock) {
                // Collected into a list first because removeAccessToken removes from
                // accessTokenByString, which must not change while its values are being streamed.
                List<OAuthTokenImpl> associatedTokens =
                        accessTokenByString.values()
                                .stream()
                                .filter(token -> token.getIssuedClientId().equals(clientId))
                                .collect(Collectors.toList());
                // removeAccessToken enters tokenLock again, which works because Java monitors are
                // reentrant.
                associatedTokens.forEach(this::removeAccessToken);
            }
        }
        return removedClientInfo;
    }

    public ClientInfo getClient(String clientId) {
        return clientByClientId.get(clientId);
    }

    public Map<String, SessionId> getSamlSessionIdToShiroSessionId() {
        synchronized (tokenLock) {
            // Built while holding tokenLock so the map is not read in the middle of an exchange or
            // removal.
            ImmutableMap map = CollectionUtils.toImmutableMap(samlSessionIdToShiroSessionId);
            return map;
        }
    }

    /**
     * Three steps in order: the code is checked and consumed under authorizationCodeLock, token
     * strings are issued outside any lock, then the login and all token mappings happen together
     * under tokenLock.
     */
    public OAuthToken createAccessToken(String clientId, String authorizationCodeValue, String redirectUri, String connectionId)
            throws OAuthRedirectUriMismatchException, OAuthSystemException, LoginException {

        ValidationUtils.checkNull(clientId);
        ValidationUtils.checkNull(authorizationCodeValue);

        AuthenticationToken authenticationToken = null;
        synchronized (authorizationCodeLock) {
            List<AuthorizationCode> codes = authorizationCodesByClientId.get(clientId);
            AuthorizationCode authorizationCode = new AuthorizationCode(authorizationCodeValue, redirectUri);
            AuthorizationCode storedAuthorizationCode = null;

            // Linear search that matches on the code value only; a null list means the client has
            // never been granted a code.
            for (int codeIndex = 0; codes != null && codeIndex < codes.size(); ++codeIndex) {
                AuthorizationCode authorizationCodeWithSameCode = codes.get(codeIndex);
                if (authorizationCodeWithSameCode.getCode().equals(authorizationCode.getCode())) {
                    storedAuthorizationCode = authorizationCodeWithSameCode;
                    break;
                }
            }

            if (storedAuthorizationCode == null) {
                throw new OAuthSystemException(String.format("Authorization code %s was not found for given client id %s", authorizationCodeValue, clientId));
            }

            // The code and its authentication token are removed before the redirect and expiry
            // checks, so a failed exchange still uses the code up; a mismatched redirect URI, for
            // example, leaves nothing to retry with.
            codes.remove(storedAuthorizationCode);
            authenticationToken = shiroTokenByAuthorizationCode.remove(authorizationCodeValue);
            String storedRedirectUri = storedAuthorizationCode.getUri();
            // Skipped when the grant stored no URI; otherwise the strings must be equal, so a null
            // redirectUri against a stored one fails.
            if (storedRedirectUri != null && !storedRedirectUri.equals(redirectUri)) {
                throw new OAuthRedirectUriMismatchException();
            }

            if (storedAuthorizationCode.isExpired()) {
                throw new OAuthSystemException("Authorization code was expired");
            }
            if (authenticationToken == null) {
                throw new OAuthSystemException("No authentication token found for provided authorization code");
            }
        }

        String accessToken = oauthIssuerImpl.accessToken();
        String refreshToken = oauthIssuerImpl.refreshToken();

        // authenticationToken is already known non-null here, so this only rejects other token
        // classes.
        if (!(authenticationToken instanceof UsernamePasswordToken)
                && !(authenticationToken instanceof SamlAuthenticationToken)
                && !(authenticationToken instanceof ClientCredentialsAuthenticationToken)) {
            throw new OAuthSystemException("Token type does not match expected UsernamePasswordToken or SamlAuthenticationToken or ClientCredentialsAuthenticationToken");
        }

        // Looks up a per-user timeout by the principal's string form and falls back to the global
        // one; the value is passed on as milliseconds.
        Long userSessionTimeoutInterval = settingsManager.getUserSessionTimeoutInterval(authenticationToken.getPrincipal().toString());
        if (userSessionTimeoutInterval == null) {
            userSessionTimeoutInterval = settingsManager.getGlobalSessionTimeoutInterval();
        }

        // Scope is null for tokens made from a code; refreshes copy it unchanged.
        OAuthTokenImpl token = new OAuthTokenImpl(accessToken, userSessionTimeoutInterval, refreshToken, clientId, null);
        synchronized (tokenLock) {
            // Returns null only when the new token's timer has already run out, for example a zero
            // timeout with the clock ticking past issue time before the check.
            Subject subject = registerTokenSession(token, authenticationToken, connectionId);
            if (subject == null) {
                throw new OAuthSystemException("Unable to login with credentials");
            }
            subjectByTokenString.put(token.getAccessToken(), subject);
            accessTokenByString.put(token.getAccessToken(), token);
            // forcePut drops any earlier token bound to the same session so the inverse lookup
            // stays one-to-one.
            sessionIdToTokenString.forcePut(token.getAccessToken(), extractSessionId(subject));
            samlSessionIdToShiroSessionId.forcePut(authenticationToken.getCredentials().toString(), extractSessionId(subject));
        }

        return token;
    }

    /**
     * An expired token is still returned until its two-hour removal timer also runs out, so
     * callers must check isExpired themselves; a 30-minute token read at minute 45 comes back
     * expired, at minute 121 it is removed and null is returned.
     */
    public OAuthTokenImpl getAccessToken(String accessToken) {
        synchronized (tokenLock) {
            OAuthTokenImpl token = accessTokenByString.get(accessToken);
            if (token != null && token.isExpiredAndShouldBeRemoved()) {
                removeAccessToken(token);
                return null;
            } else {
                return token;
            }
        }
    }

    public OAuthToken refreshAccessToken(String clientId, String refreshToken)
            throws OAuthRefreshTokenInvalidException, OAuthSystemException {

        ValidationUtils.checkNull(clientId);
        ValidationUtils.checkNull(refreshToken);
        OAuthTokenImpl oldToken = null;

        synchronized (tokenLock) {
            // Linear scan matching both client id and refresh token; the first match ends the
            // loop.
            for (OAuthTokenImpl accessToken : accessTokenByString.values()) {
                if (clientId.equals(accessToken.getIssuedClientId())
                        && refreshToken.equals(accessToken.getRefreshToken())) {
                    // A token past both timers is removed and leaves oldToken null, which ends in
                    // the invalid-token exception; a token that is only expired can still be
                    // refreshed.
                    if (accessToken.isExpiredAndShouldBeRemoved()) {
                        removeAccessToken(accessToken);
                    } else {
                        oldToken = accessToken;
                    }
                    break;
                }
            }
            if (oldToken == null) {
                throw new OAuthRefreshTokenInvalidException();
            }

            String newAccessToken = oauthIssuerImpl.accessToken();
            String newRefreshToken = oauthIssuerImpl.refreshToken();

            // Keeps the original duration in milliseconds, scope and client, while the new timers
            // restart both the expiry and the removal window.
            OAuthTokenImpl token = new OAuthTokenImpl(newAccessToken, oldToken.getTimerDurationMs(), newRefreshToken, oldToken.getIssuedClientId(), oldToken.getScope());
            // The subject moves to the new key; samlSessionIdToShiroSessionId needs no change
            // because its values are session ids, not tokens.
            Subject subject = subjectByTokenString.remove(oldToken.getAccessToken());
            subjectByTokenString.put(newAccessToken, subject);
            accessTokenByString.put(newAccessToken, token);
            accessTokenByString.remove(oldToken.getAccessToken());
            // sessionId may be null here and is still passed to the notification.
            SessionId sessionId = sessionIdToTokenString.remove(oldToken.getAccessToken());
            if (sessionId != null) {
                sessionIdToTokenString.forcePut(newAccessToken, sessionId);
            }

            // Copied into a local so the lambda captures the string rather than the token object.
            String oldAccessToken = oldToken.getAccessToken();
            eventSerializingExecutor.execute(() -> sessionManager.refreshAccessToken(sessionId, oldAccessToken, newAccessToken));

            return token;
        }
    }

    private void removeAccessToken(OAuthToken accessToken) {
        ValidationUtils.checkNull(accessToken);
        removeAccessToken(accessToken.getAccessToken());
    }

    /**
     * Clears the token from all three token maps and the saml entry sharing its session id; an
     * unknown token string changes nothing.
     */
    private void removeAccessToken(String accessToken) {
        ValidationUtils.checkNull(accessToken);
        synchronized (tokenLock) {
            accessTokenByString.remove(accessToken);
            subjectByTokenString.remove(accessToken);
            SessionId sessionId = sessionIdToTokenString.remove(accessToken);
            if (sessionId != null) {
                // Removes through the inverse view, that is, the entry whose value is this session
                // id.
                samlSessionIdToShiroSessionId.inverse().remove(sessionId);
            }
        }
    }

    /**
     * The client must already be registered; redirectUri is stored as given and later compared
     * exactly in createAccessToken.
     */
    public String createCodeGrant(String clientId, String redirectUri, AuthenticationToken token) throws OAuthSystemException {
        OAuthIssuer oauthIssuerImpl = new OAuthIssuerImpl(new MD5Generator());
        String authorizationCode = oauthIssuerImpl.authorizationCode();

        ClientInfo clientInfo = clientByClientId.get(clientId);
        if (clientInfo == null) {
            throw new OAuthSystemException("Unable to find full client information");
        }

        synchronized (authorizationCodeLock) {
            // The list for a client is created on first grant and kept even after it empties.
            if (!authorizationCodesByClientId.containsKey(clientId)) {
                authorizationCodesByClientId.put(clientId, new ArrayList<>());
            }
            List<AuthorizationCode> authorizationCodes = authorizationCodesByClientId.get(clientId);
            authorizationCodes.add(new AuthorizationCode(authorizationCode, redirectUri));
            shiroTokenByAuthorizationCode.put(authorizationCode, token);
        }
        return authorizationCode;
    }

    /**
     * Registers the value with a 120-second timer before returning it.
     */
    public String generateHash() throws OAuthSystemException {
        String hash = md5Generator.generateValue();
        synchronized (hashLock) {
            internalHashes.put(hash, new InternalHash(hash));
        }
        return hash;
    }

    /**
     * Single use: a known hash is removed whether or not it has expired, so this returns false for
     * unknown, already consumed or expired values.
     */
    public boolean validateAndRemoveHash(String hash) {
        synchronized (hashLock) {
            if (!internalHashes.containsKey(hash)) {
                return false;
            }
            InternalHash internalHash = internalHashes.remove(hash);
            return !internalHash.isExpired();
        }
    }

    /**
     * Meant to be called periodically; tokens go only when both timers have run out, while codes
     * and hashes go as soon as they expire. The only nested locking in the class is
     * authorizationCodeLock then hashLock here.
     */
    public void cleanExpiredData() {
        // Expired strings are gathered first so removeAccessToken does not change the map during
        // the scan.
        List<String> expiredTokens = new ArrayList<>();
        synchronized (tokenLock) {
            for (OAuthTokenImpl oAuthTokenImpl : accessTokenByString.values()) {
                if (oAuthTokenImpl.isExpiredAndShouldBeRemoved()) {
                    expiredTokens.add(oAuthTokenImpl.getAccessToken());
                }
            }
            for (int tokenIndex = 0; tokenIndex < expiredTokens.size(); ++tokenIndex) {
                String expiredToken = expiredTokens.get(tokenIndex);
                removeAccessToken(expiredToken);
            }
        }
        synchronized (authorizationCodeLock) {
            List<String> codesToRemove = new ArrayList<>();

            for (List<AuthorizationCode> authorizationCodes : authorizationCodesByClientId.values()) {
                List<AuthorizationCode> codeObjectsToRemove = new ArrayList<>();
                for (AuthorizationCode authorizationCode : authorizationCodes) {
                    if (authorizationCode.isExpired()) {
                        codeObjectsToRemove.add(authorizationCode);
                        codesToRemove.add(authorizationCode.getCode());
                    }
                }
                // Lists left empty stay in the map under their client id.
                authorizationCodes.removeAll(codeObjectsToRemove);
            }
            for (int codeIndex = 0; codeIndex < codesToRemove.size(); ++codeIndex) {
                String code = codesToRemove.get(codeIndex);
                // Drops the matching authentication tokens so they are not kept after their codes
                // are gone.
                shiroTokenByAuthorizationCode.remove(code);
            }
            synchronized (hashLock) {
                List<String> hashesToRemove = new ArrayList<>();
                for (InternalHash internalHash : internalHashes.values()) {
                    if (internalHash.isExpired()) {
                        hashesToRemove.add(internalHash.getValue());
                    }
                }
                for (int hashIndex = 0; hashIndex < hashesToRemove.size(); ++hashIndex) {
                    String hashToRemove = hashesToRemove.get(hashIndex);
                    internalHashes.remove(hashToRemove);
                }
            }
        }
    }

    /**
     * A granted code with the redirect URI given at grant time, valid for ten minutes from
     * construction; equality uses code and URI and ignores the timer. It is an inner class because
     * ExpirationTimer reads the outer instance's timeService.
     */
    @Immutable
    public class AuthorizationCode {

        /**
         * 600,000 ms is ten minutes.
         */
        private final static long AUTHORIZATION_CODE_EXPIRATION_TIME = 600000; //ms

        private final ExpirationTimer expirationTimer;
        private final String code;
        private final String uri;

        public AuthorizationCode(String code, String uri) {
            this.code = code;
            this.uri = uri;
            this.expirationTimer = new ExpirationTimer(AUTHORIZATION_CODE_EXPIRATION_TIME);
        }

        public String getCode() {
            return code;
        }

        public String getUri() {
            return uri;
        }

        public boolean isExpired() {
            return expirationTimer.isExpired();
        }

        /**
         * Consistent with equals; codes.remove in createAccessToken relies on equals, so it
         * removes the first element with the same code and URI.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((code == null) ? 0 : code.hashCode());
            result = prime * result + ((uri == null) ? 0 : uri.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            AuthorizationCode other = (AuthorizationCode) obj;
            if (code == null) {
                if (other.code != null) {
                    return false;
                }
            } else if (!code.equals(other.code)) {
                return false;
            }
            if (uri == null) {
                return other.uri == null;
            } else return uri.equals(other.uri);
        }
    }

    /**
     * Wraps a BasicOAuthToken that reports expiry in seconds, and adds two timers: one for the
     * requested lifetime and a fixed two-hour one that controls when the token may be dropped from
     * the maps.
     */
    @Immutable
    public class OAuthTokenImpl implements OAuthToken {

        /**
         * 7,200,000 ms is two hours.
         */
        private static final long REMOVAL_TIME = 7200 * 1000; // 2 hours ms

        private final ExpirationTimer removalTimer;
        private final ExpirationTimer expirationTimer;
        private final BasicOAuthToken basicToken;
        private final String issuedClientId;

        /**
         * @param expiresIn - expires in parameter in milliseconds
         */
        public OAuthTokenImpl(String accessToken, long expiresIn, String refreshToken, String issuedClientId, String scope) {
            ValidationUtils.checkNull(accessToken);
            ValidationUtils.checkNegative(expiresIn);

            // Integer division truncates: 90,500 ms is reported as 90 seconds, and anything under
            // 1000 ms as 0.
            long expiresInSeconds = expiresIn / 1000;
            this.basicToken = new BasicOAuthToken(accessToken, expiresInSeconds, refreshToken, scope);
            this.expirationTimer = new ExpirationTimer(expiresIn);
            this.removalTimer = new ExpirationTimer(REMOVAL_TIME);
            this.issuedClientId = issuedClientId;
        }

        @Override
        public String getAccessToken() {
            return basicToken.getAccessToken();
        }

        @Override
        public Long getExpiresIn() {
            return basicToken.getExpiresIn();
        }

        /**
         * The original millisecond value, unlike getExpiresIn in seconds; refreshAccessToken uses
         * it to keep the same lifetime.
         */
        public long getTimerDurationMs() {
            return expirationTimer.getDuration();
        }

        @Override
        public String getRefreshToken() {
            return basicToken.getRefreshToken();
        }

        public String getScope() {
            return basicToken.getScope();
        }

        public boolean isExpired() {
            return expirationTimer.isExpired();
        }

        /**
         * Both timers must have run out: a three-hour token is dropped after three hours, a
         * thirty-minute token only after two.
         */
        public boolean isExpiredAndShouldBeRemoved() {
            return isExpired() && (removalTimer.isExpired());
        }

        public String getIssuedClientId() {
            return issuedClientId;
        }

    }

    /**
     * Measures elapsed time on the TimeService clock; once expired it latches true and stops
     * reading the clock, and a duration of Long.MAX_VALUE never expires.
     */
    private class ExpirationTimer {
        private final long duration;
        private final long issueTime;
        private boolean isExpired;

        public ExpirationTimer(long duration) {
            this.duration = duration;
            this.isExpired = false;
            this.issueTime = timeService.getCurrentTimeMillis();
        }

        public long getDuration() {
            return duration;
        }

        public boolean isExpired() {
            if (duration == Long.MAX_VALUE)
                return false;
            if (!this.isExpired) {
                long elapsedTime = timeService.getCurrentTimeMillis() - this.issueTime;
                // Strictly greater: with a 600,000 ms duration, 600,000 ms elapsed is still valid
                // and 600,001 is expired.
                isExpired = elapsedTime > this.duration;
            }
            return isExpired;
        }
    }

    /**
     * A single-use value that expires 120 seconds after construction; equality uses only the
     * value.
     */
    @Immutable
    public class InternalHash {

        private final static long HASH_EXPIRATION_TIME = 120_000L; //in milliseconds

        private final String value;
        private final ExpirationTimer timer;

        public String getValue() {
            return value;
        }

        public boolean isExpired() {
            return timer.isExpired();
        }

        public InternalHash(String value) {
            this.value = value;
            timer = new ExpirationTimer(HASH_EXPIRATION_TIME);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((value == null) ? 0 : value.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            InternalHash other = (InternalHash) obj;
            if (value == null) {
                return other.value == null;
            } else return value.equals(other.value);
        }
    }

    /**
     * Acts only on SESSION_STOPPED events of WEB sessions, finding the token through the inverse
     * of sessionIdToTokenString and removing it.
     */
    private class SessionStoppedListener implements SessionListener {

        @Override
        public void sessionEvent(SessionEvent sessionEvent) {
            SessionInfo sessionInfo = sessionEvent.getSessionInfo();
            if (sessionInfo != null && sessionInfo.getSessionType() == SessionInfo.SessionType.WEB &&
                    sessionEvent.getType() == SessionEvent.Type.SESSION_STOPPED) {

                synchronized (tokenLock) {
                    String token = sessionIdToTokenString.inverse().get(sessionInfo.getSessionId());
                    if (!Strings.isNullOrEmpty(token)) {
                        removeAccessToken(token);
                    } else {
                        // Reached when no token maps to the session, for example because it was
                        // already removed or refreshed away.
                        LOGGER.info(String.format("The Session [%s] is found as removed in OltuOAuth2DataProvider.sessionEvent", sessionInfo.getSessionId()));
                    }
                }
            }
        }
    }

    /**
     * Logs in the Subject that Shiro binds to the current thread and hands the token string and
     * connection id to SessionManager; LoginException from loginWeb propagates to the caller.
     */
    private Subject registerTokenSession(OAuthTokenImpl token, AuthenticationToken authenticationToken, String connectionId) throws LoginException {
        ValidationUtils.checkNull(token);
        ValidationUtils.checkNull(authenticationToken);
        if (!token.isExpired()) {
            Subject subject = SecurityUtils.getSubject();
            sessionManager.loginWeb(subject, authenticationToken, token.getAccessToken(), connectionId);
            return subject;
        }
        return null;
    }

    /**
     * Shiro's getSession() creates a session when none exists, so the subject always yields an id
     * here.
     */
    private static SessionId extractSessionId(Subject subject) {
        ValidationUtils.checkNull(subject);
        return new SessionId(subject.getSession().getId().toString());
    }

    /**
     * Thrown by createAccessToken when the redirect URI differs from the one stored with the code.
     */
    public class OAuthRedirectUriMismatchException extends Exception {
    }

    /**
     * Thrown by refreshAccessToken when no live token matches the client id and refresh token.
     */
    public class OAuthRefreshTokenInvalidException extends Exception {
    }

}
