/*
 * Runs a daily cleanup that deletes user records left behind once their backing configuration or
 * account is gone. start schedules detectAndRemoveGhostUsers on the shared scheduler, first at the
 * next local midnight and then every 24 hours. Each run removes LDAP users whose server id is no
 * longer a configured provider, then RADIUS and TACACS users, then SSO users, that have no
 * matching account in the account manager. A shutdown synchronizer brackets start and every run,
 * and shutdown waits on it.
 */
package com.melritix.lanet.server.core.userid;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.audit.pojo.UserActivitySource;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapFoundUser;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDirectory;
import com.melritix.lanet.commons.core.user.UserInfo;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.server.core.security.aaa.radius.RadiusAuthenticationManagerImpl;
import com.melritix.lanet.server.core.security.aaa.tacacs.TacacsServerAuthenticationManagerImpl;
import com.melritix.lanet.server.core.security.saml.SsoService;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Service for removing all LDAP users which are not referred by any LDAP Provider Configuration,
 * as well as RADIUS, TACACS and SSO users which no longer have a user account.
 */
public class GhostUsersService {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final String GHOST_USERS_SERVICE_CLOSED = "Ghost users service is closed";
    private final UserIdManager userIdManager;
    private final TimeService timeService;
    private final UserAccountManager userAccountManager;
    private final TacacsServerAuthenticationManagerImpl tacacsServerAuthenticationManagerImpl;
    private final RadiusAuthenticationManagerImpl radiusAuthenticationManagerImpl;
    private final SsoService ssoService;
    /**
     * start and each run acquire and release it. When acquire returns false the service is treated
     * as closed, and the caller throws IllegalStateException.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    public GhostUsersService(UserIdManager userIdManager,
                             TimeService timeService,
                             UserAccountManager userAccountManager,
                             TacacsServerAuthenticationManagerImpl tacacsServerAuthenticationManagerImpl,
                             RadiusAuthenticationManagerImpl radiusAuthenticationManagerImpl,
                             SsoService ssoService) {
        ValidationUtils.checkNull(userIdManager, "userIdManager is null");
        ValidationUtils.checkNull(timeService, "timeService is null");
        ValidationUtils.checkNull(userAccountManager, "userAccountManager is null");
        ValidationUtils.checkNull(tacacsServerAuthenticationManagerImpl, "tacacsServerAuthenticationManager is null");
        ValidationUtils.checkNull(radiusAuthenticationManagerImpl, "radiusAuthenticationManager is null");
        ValidationUtils.checkNull(ssoService, "ssoService is null");

        this.userIdManager = userIdManager;
        this.timeService = timeService;
        this.userAccountManager = userAccountManager;
        this.tacacsServerAuthenticationManagerImpl = tacacsServerAuthenticationManagerImpl;
        this.radiusAuthenticationManagerImpl = radiusAuthenticationManagerImpl;
        this.ssoService = ssoService;
    }

    public void start() {
        LOGGER.info("GhostUsersService starting ...");

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(GHOST_USERS_SERVICE_CLOSED);
        }

        try {
            // run the service every 24 hours at midnight
            ThreadManagement.getSharedScheduledExecutorService().scheduleAtFixedRate(this::detectAndRemoveGhostUsers, getInitialDelayForNextMidnightTask(), TimeUnit.DAYS.toMillis(1), TimeUnit.MILLISECONDS);
        } finally {
            // Released in finally so the acquire stays balanced even if scheduling throws.
            shutdownSynchronizer.release();
        }
    }

    private void detectAndRemoveGhostUsers() {
        LOGGER.info(" detectAndRemoveGhostUsers method invoked ");
        // Checked before the try, so a closed service never starts a run, and this exception
        // leaves the task rather than being logged.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(GHOST_USERS_SERVICE_CLOSED);
        }

        try {
            // The provider map's keys are the server ids that still count as configured; an LDAP
            // user whose server id is absent from them is a ghost.
            Set<String> ldapServers = userIdManager.getLdapProviderConfigMap().keySet();
            // Only LDAP users with a non-null server id qualify. Each becomes an LdapFoundUser
            // keyed by account name. If two users share an account name, the merge function keeps
            // the first, so toMap never throws on duplicates. Example: with servers {a} and users
            // x on server b and y on server a, the map holds only x.
            Map<String, LdapFoundUser> ghostUsersMap = userAccountManager.getUserInfos().stream()
                    .filter(u -> u.getDirectory().equals(UserDirectory.LDAP)
                                    && !ldapServers.contains(u.getLdapUserProperties().getLdapServerId())
                                    && u.getLdapUserProperties().getLdapServerId() != null
                    )
                    .map(user ->
                            new LdapFoundUser(user.getUsername(), user.getDisplayName(),
                                    user.getLdapUserProperties().getAuthenticationMethodValue())
                    )
                    .collect(Collectors.toMap(LdapFoundUser::getAccountName,
                                    u -> u,
                            (u1, u2) -> u1
                    ));

            // Removal is skipped for an empty map, but the AAA and SSO checks still run.
            if (!ghostUsersMap.isEmpty()) {
                LOGGER.info(" detectAndRemoveGhostUsers - Ghost users found : " + ghostUsersMap.size());
                // If this throws, control jumps to the outer catch, and the AAA and SSO checks are
                // skipped for this run.
                userIdManager.removeAllLdapUsers(ghostUsersMap,
                        new UserActivitySource("Nightly Background Service", "Bulk users removed by ghost users service"));
            }
            //RADIUS/TACACS
            detectAndRemoveGhostAAAUsers();
            //SSO
            detectAndRemoveGhostSsoUsers();
        } catch (Exception e) {
            // Catching everything keeps the error from reaching the scheduler; the permit is still
            // released below.
            LOGGER.error("Error while executing ghost users service", e);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * The RADIUS and TACACS passes share one try, so a RADIUS failure also skips TACACS, but
     * neither failure reaches the caller.
     */
    private void detectAndRemoveGhostAAAUsers() {
        try {
            // Account infos are re-read for each directory, so each pass compares against the
            // account manager's state at that moment.
            List<String> currentRadiusUsers = userAccountManager.getUserInfos().stream()
                    .filter(u -> u.getDirectory().equals(UserDirectory.RADIUS))
                    .map(UserInfo::getUsername)
                    .collect(Collectors.toList());
            List<String> allRadiusUsers = radiusAuthenticationManagerImpl.getUsers();
            // The removal set is the setDifference of the RADIUS manager's user list against the
            // RADIUS account names, so a name known to RADIUS but without a RADIUS account is
            // removed.
            radiusAuthenticationManagerImpl.removeUsers(CollectionUtils.setDifference(allRadiusUsers, currentRadiusUsers));

            List<String> currentTacacsUsers = userAccountManager.getUserInfos().stream()
                    .filter(u -> u.getDirectory().equals(UserDirectory.TACACS))
                    .map(UserInfo::getUsername)
                    .collect(Collectors.toList());
            List<String> allTacacsUsers = tacacsServerAuthenticationManagerImpl.getUsers();
            // The same rule applies to TACACS: names the TACACS manager holds without a TACACS
            // account are removed.
            tacacsServerAuthenticationManagerImpl.removeUsers(CollectionUtils.setDifference(allTacacsUsers, currentTacacsUsers));
        } catch (Exception e) {
            LOGGER.error("Error while removing ghost AAA users", e);
        }
    }

    private void detectAndRemoveGhostSsoUsers() {
        // Follows the AAA pass but has its own try, so an SSO failure is only logged and does not
        // affect the other passes.
        try {
            List<String> allSsoUsers = ssoService.getUsers();
            List<String> currentSsoUsers = userAccountManager.getUserInfos().stream()
                    .filter(u -> u.getDirectory().equals(UserDirectory.SSO))
                    .map(UserInfo::getUsername)
                    .collect(Collectors.toList());
            ssoService.removeUsers(CollectionUtils.setDifference(allSsoUsers, currentSsoUsers));
        } catch (Exception e) {
            LOGGER.error("Error while removing ghost SSO users", e);
        }
    }

    public void shutdown() {
        LOGGER.info("GhostUsersService shutting down...");
        // The wait happens only when the synchronizer's shutdown reports true.
        if (shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();
        }
    }

    /**
     * Computes the milliseconds from now to the next local midnight in the system default zone,
     * reading now from the TimeService. Example: at 22:30 the time truncates to 00:00 today, plus
     * one day gives 00:00 tomorrow, and the delay is 5,400,000 ms. At exactly 00:00 the delay is a
     * full day, never zero.
     */
    private long getInitialDelayForNextMidnightTask() {
        long now = timeService.getCurrentTimeMillis();
        ZoneId zoneId = ZoneId.systemDefault();
        return LocalDateTime
                .ofInstant(Instant.ofEpochMilli(now), zoneId)
                .truncatedTo(ChronoUnit.DAYS)
                .plusDays(1)
                .atZone(zoneId)
                .toInstant()
                .toEpochMilli() - now;
    }
}
