/*
 * Grants capabilities to the current session under two limits: the session's role must include the
 * capability, and the number of distinct sessions holding it must stay below a per-capability
 * maximum from the nested CapabilityAccess table. Holders are kept in one static map from
 * capability to a list of session ids, which is shared by the whole JVM and guarded by a single
 * lock so that each check and its record happen together. A list may hold the same session several
 * times, one entry per grant. Capacity counts distinct sessions; releasing by set removes one
 * entry, while releasing by session id removes every entry.
 */
package com.melritix.lanet.server.core.capability;

import com.melritix.lanet.commons.core.security.authz.AuthorizationException;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.Role;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections15.CollectionUtils;
import org.apache.shiro.authz.annotation.Logical;

/*
   Role-based capability access:
       - If the user's role has access to the capability, then this access will be allowed
       - A mapping of access per capability has been made, this represents the number of sessions allowed concurrently per capability
*/
public class CapabilityAccessManager {

    /**
     * Every method takes this lock before touching capabilityAccessList, because the ArrayLists
     * inside the map are changed in place and the ConcurrentHashMap does not protect them.
     */
    private static final Object lockObject = new Object();

    /**
     * A list is created on the first grant and kept after release, possibly empty; a capability
     * with no key at all counts as free.
     */
    private static final ConcurrentHashMap<Capability, List<SessionId>> capabilityAccessList = new ConcurrentHashMap<>();

    /**
     * Logical.AND needs every capability to be granted; any other value, null included, selects
     * the OR path, where one capability is enough.
     */
    public static Set<Capability> requestAccess(List<Capability> requiredAccess, Logical logical) {
        return Logical.AND.equals(logical) ? requestAccessAll(requiredAccess) : requestAccessAny(requiredAccess);
    }

    private static Set<Capability> requestAccessAny(List<Capability> requiredCapabilities) {
        synchronized (lockObject) {
            // Session and role come from CurrentSession rather than from parameters; if either is
            // absent the request is refused before any state is read.
            SessionId sessionId = CurrentSession.getSessionIdOrNull();
            Role userRole = CurrentSession.getRoleOrNull();
            if (sessionId == null || userRole == null) {
                throw new AuthorizationException("Capability not accessible by null session id or null user role");
            }

            if (Role.DEMO_USER.equals(userRole)) {
                throw new AuthorizationException("Demo users do not have access to these capabilities.");
            }

            Set<Capability> userCapabilities = userRole != null ? userRole.getCapabilities() : Collections.<Capability>emptySet();

            // Passes if the role has at least one of the required capabilities; the loop below
            // then tries only those.
            boolean hasCapability = CollectionUtils.containsAny(userCapabilities, requiredCapabilities);

            if (!hasCapability) {
                throw new AuthorizationException(String.format("Missing required capabilities: [%s] %s", Logical.OR, requiredCapabilities));
            }

            // Now that user role has access to the capability, check that it is available
            for (Capability capability : requiredCapabilities) {
                // Candidates are tried in list order and the first one granted is returned alone,
                // so with [A, B] both free, only A is taken and B stays untouched.
                if (userCapabilities.contains(capability)) {
                    List<SessionId> accessIds = capabilityAccessList.get(capability);
                    // A missing entry means no session holds it; the new list enters the map only
                    // if access is granted below.
                    if (accessIds == null) {
                        accessIds = new ArrayList<SessionId>();
                    }

                    // Capability is already being used by current session
                    if (accessIds.contains(sessionId)) {
                        // A session that already holds the capability is granted again with no
                        // capacity check, and another copy of its id is appended. For example, [S]
                        // becomes [S, S], and one later releaseAccess(Set) call leaves [S], still
                        // held.
                        accessIds.add(sessionId);
                        capabilityAccessList.put(capability, accessIds);
                        return new HashSet<Capability>(Arrays.asList(capability));
                    }

                    // Check if capability is available
                    Integer access = CapabilityAccess.getAccessForCapability(capability);
                    // Capacity counts distinct sessions, not entries: with a maximum of 1 and the
                    // list [S, S], the unique size is 1, so any other session is refused.
                    Set<SessionId> uniqueIds = new HashSet<SessionId>(accessIds);

                    // If access is not full
                    if (access > uniqueIds.size()) {
                        // allow access to capability for this user and record session id
                        accessIds.add(sessionId);
                        // Storing again matters only when the list was just created; for an
                        // existing list it puts the same object back.
                        capabilityAccessList.put(capability, accessIds);
                        return new HashSet<Capability>(Arrays.asList(capability));
                    }
                }
            }

            // Reached when every candidate the role holds is at capacity for other sessions.
            throw new AuthorizationException(String.format("Access to required capabilities not available: [%s] %s", Logical.OR, requiredCapabilities));
        }
    }

    private static Set<Capability> requestAccessAll(List<Capability> requiredCapabilities) {
        synchronized (lockObject) {
            SessionId sessionId = CurrentSession.getSessionIdOrNull();
            Role userRole = CurrentSession.getRoleOrNull();
            if (sessionId == null || userRole == null) {
                throw new AuthorizationException("Capability not accessible by null session id or null user role");
            }

            if (Role.DEMO_USER.equals(userRole)) {
                throw new AuthorizationException("Demo users do not have access to these capabilities.");
            }

            Set<Capability> userCapabilities = userRole != null ? userRole.getCapabilities() : Collections.emptySet();

            // Every required capability must be in the role; otherwise nothing further is checked
            // and no state changes.
            boolean hasCapability = userCapabilities.containsAll(requiredCapabilities);

            if (!hasCapability) {
                throw new AuthorizationException(String.format("Missing required capabilities: [%s] %s", Logical.OR, requiredCapabilities));
            }

            // Now that user role has access to the capability, check that it is available
            Set<Capability> acquiredCapabilities = new HashSet<Capability>();

            // Free capabilities are only collected in this loop and recorded after it, so a
            // request that fails on any capability adds no new holder.
            Set<Capability> availableCapabilities = new HashSet<Capability>();
            Set<Capability> unavailableCapabilities = new HashSet<Capability>();

            for (Capability capability : requiredCapabilities) {

                List<SessionId> accessIds = capabilityAccessList.get(capability);
                if (accessIds == null) {
                    accessIds = new ArrayList<SessionId>();
                }

                // Capability is already being used by current session
                if (accessIds.contains(sessionId)) {
                    // Already held: the id is appended at once, with no capacity check, and the
                    // capability counts as acquired.
                    accessIds.add(sessionId);
                    capabilityAccessList.put(capability, accessIds);
                    acquiredCapabilities.add(capability);
                    continue;
                }

                // Check if capability is available
                Integer access = CapabilityAccess.getAccessForCapability(capability);
                // Example with a maximum of 10: nine distinct other holders give 10 > 9, so the
                // capability is available; ten give 10 <= 10, so it is unavailable.
                Set<SessionId> uniqueIds = new HashSet<SessionId>(accessIds);

                // If access is full, cannot use the capability
                if (access <= uniqueIds.size()) {
                    unavailableCapabilities.add(capability);
                } else {
                    // Store temporarily because at end, if there isn't enough access, we don't want to allow it and mess up session id count in map
                    availableCapabilities.add(capability);
                }
            }

            // A single full capability fails the whole request, and the message lists only the
            // unavailable ones.
            if (unavailableCapabilities.size() > 0) {
                throw new AuthorizationException(String.format("Access to required capabilities not available: [%s] %s", Logical.AND, unavailableCapabilities));
            } else {
                for (Capability capability : availableCapabilities) {
                    // The map is read again because the empty lists made in the first loop were
                    // never stored.
                    List<SessionId> sessions = capabilityAccessList.get(capability);
                    if (sessions == null) {
                        sessions = new ArrayList<SessionId>();
                    }
                    sessions.add(sessionId);
                    capabilityAccessList.put(capability, sessions);
                    acquiredCapabilities.add(capability);
                }
            }

            // Holds both the capabilities newly taken and those the session already held; an empty
            // required list yields an empty set.
            return acquiredCapabilities;
        }
    }

    /**
     * Releases for the session found on CurrentSession and does nothing when there is none. Each
     * capability passed loses one entry of that id, so a session granted the same capability twice
     * must release it twice.
     */
    public static void releaseAccess(Set<Capability> access) {
        synchronized (lockObject) {
            SessionId sessionId = CurrentSession.getSessionIdOrNull();

            if (sessionId != null) {
                for (Capability capability : access) {
                    List<SessionId> accessIds = capabilityAccessList.get(capability);
                    if (accessIds.remove(sessionId)) {
                        // remove(Object) takes only the first matching entry; the put writes the
                        // same list back.
                        capabilityAccessList.put(capability, accessIds);
                    }
                }
            }
        }
    }

    /**
     * Removes every entry of the given session from every capability, however many grants it built
     * up; it reads no current session, so it can run from a session-stop event.
     */
    public static void releaseAccess(SessionId sessionId) {
        synchronized (lockObject) {
            // Iterates over a copy of the keys while a new list is put for each key.
            List<Capability> accesses = new ArrayList<Capability>(capabilityAccessList.keySet());

            for (Capability capability : accesses) {
                List<SessionId> allAccessIds = capabilityAccessList.get(capability);
                // A filtered new list replaces the old one instead of removing in place;
                // capabilities the session never held get an equal copy.
                List<SessionId> accessIds = new ArrayList<SessionId>();
                for (SessionId id : allAccessIds) {
                    if (!id.equals(sessionId)) {
                        accessIds.add(id);
                    }
                }
                capabilityAccessList.put(capability, accessIds);
            }

        }
    }

    /**
     * Tells whether one more distinct session could take the capability, without regard to who
     * asks; a capability never granted is free.
     */
    public static boolean getIsCapabilityAvailable(Capability capability) {
        synchronized (lockObject) {
            List<SessionId> accessIds = capabilityAccessList.get(capability);

            if (accessIds != null) {
                Integer access = CapabilityAccess.getAccessForCapability(capability);
                Set<SessionId> uniqueIds = new HashSet<SessionId>(accessIds);

                // If access is not full
                if (access > uniqueIds.size()) {
                    return true;
                }
            } else {
                return true;
            }

            return false;
        }
    }

    /**
     * Same test, seen from the given session: holding the capability already counts as available,
     * and a null session id is never available.
     */
    public static boolean getIsCapabilityAvailableForSession(Capability capability, SessionId sessionId) {
        synchronized (lockObject) {
            if (sessionId != null) {
                List<SessionId> accessIds = capabilityAccessList.get(capability);

                if (accessIds != null) {
                    // Capability is already being used by current session
                    if (accessIds.contains(sessionId)) {

                        return true;
                    } else {
                        Integer access = CapabilityAccess.getAccessForCapability(capability);
                        Set<SessionId> uniqueIds = new HashSet<SessionId>(accessIds);

                        if (access > uniqueIds.size()) {
                            return true;
                        }
                    }

                } else {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Per-capability maximum number of distinct sessions holding the capability at once; a value
     * of 1 makes it exclusive.
     */
    enum CapabilityAccess {
        // Maximum of 1 concurrent access
        DISCOVER_DEVICE(Capability.DISCOVER_DEVICE, 1),
        ADD_EDIT_REMOVE_DEVICE(Capability.ADD_EDIT_REMOVE_DEVICE, 1),
        CONFIGURE_EMAIL(Capability.CONFIGURE_EMAIL, 1),
        CONFIGURE_FLOW_DASHBOARD_SOURCE(Capability.CONFIGURE_FLOW_DASHBOARD_SOURCE, 1),
        EXPORT_IMPORT_CONFIGURATIONS(Capability.EXPORT_IMPORT_CONFIGURATIONS, 1),
        GROUP_MANAGEMENT(Capability.GROUP_MANAGEMENT, 1),
        MANAGE_ALERTS(Capability.MANAGE_ALERTS, 1),
        MANAGE_DATABASE(Capability.MANAGE_DATABASE, 1),
        MANAGE_DNS_SETTINGS(Capability.MANAGE_DNS_SETTINGS, 1),
        MANAGE_IPSLA_DASHBOARD(Capability.MANAGE_IPSLA_DASHBOARD, 1),
        MANAGE_NODES(Capability.MANAGE_NODES, 1),
        MASTER_TOPOLOGY_LAYOUT_MANAGEMENT(Capability.MASTER_TOPOLOGY_LAYOUT_MANAGEMENT, 1),
        SCHEDULE_REPORTS(Capability.SCHEDULE_REPORTS, 1),
        CONFIGURE_SESSION_SETTINGS(Capability.CONFIGURE_SESSION_SETTINGS, 1),
        CONFIGURE_LOGIN_SETTINGS(Capability.CONFIGURE_LOGIN_SETTINGS, 1),

        // Maximum of 10 concurrent access
        MANAGE_GNO(Capability.MANAGE_GNO, 10),
        MANAGE_ANNOTATIONS(Capability.MANAGE_ANNOTATIONS, 10),
        CONFIGURE_REMOTE_DEVICE_BASIC(Capability.CONFIGURE_REMOTE_DEVICE_BASIC, 10),
        CONFIGURE_REMOTE_DEVICE_ADVANCED(Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED, 10),
        MANAGE_OTHER_USER_ACCOUNTS(Capability.MANAGE_OTHER_USER_ACCOUNTS, 10),
        MANAGE_CURRENT_USER_ACCOUNT(Capability.MANAGE_CURRENT_USER_ACCOUNT, 10),
        MANAGE_IP_MAPPING(Capability.MANAGE_IP_MAPPING, 10),
        MANAGE_APPLICATION_GROUPS(Capability.MANAGE_APPLICATION_GROUPS, 10),
        TOPOLOGY_LAYOUT_MANAGEMENT(Capability.TOPOLOGY_LAYOUT_MANAGEMENT, 10),
        PORT_ASSIGNMENTS(Capability.PORT_ASSIGNMENTS, 10),
        CUSTOM_APPLICATIONS(Capability.CUSTOM_APPLICATIONS, 10),
        MANAGE_FLOW_FILTERS(Capability.MANAGE_FLOW_FILTERS, 10),
        MANAGE_TAGGING(Capability.MANAGE_TAGGING, 10),
        MANAGE_PREFERENCES(Capability.MANAGE_PREFERENCES, 10),
        MANAGE_REPORTS(Capability.MANAGE_REPORTS, 10),
        MANAGE_MSI_ENDPOINTS(Capability.MANAGE_MSI_ENDPOINTS, 10),
        MANAGE_VSOM_SERVERS(Capability.MANAGE_VSOM_SERVERS, 10);

        /**
         * Filled once in the static block from values(), so lookups go by Capability rather than
         * by this enum's own constant.
         */
        private final static Map<Capability, Integer> capabilityAccessMap;

        static {
            capabilityAccessMap = new HashMap<Capability, Integer>();
            for (CapabilityAccess capabilityAccess : CapabilityAccess.values()) {
                // If two constants named the same Capability, the later one's maximum would
                // overwrite the earlier one.
                capabilityAccessMap.put(capabilityAccess.capability, capabilityAccess.access);
            }
        }

        final Capability capability;
        final int access;

        CapabilityAccess(Capability capability, int access) {
            this.capability = capability;
            this.access = access;
        }

        /**
         * A capability with no entry makes the map return null, which cannot unbox to int, so
         * callers get a NullPointerException rather than a default.
         */
        public static int getAccessForCapability(Capability capability) {
            return capabilityAccessMap.get(capability);
        }
    }
}
