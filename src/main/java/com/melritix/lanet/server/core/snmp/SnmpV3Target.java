/*
 * Adapts the generic SNMP target to SNMPv3. The constructor builds a UserTarget with a security
 * level, and a UsmUser, from the connection info. Each read method first resolves the agent's
 * authoritative engine ID and registers that user in the shared USM under it, then delegates to
 * the superclass. When a read fails, handleException clears the engine time, or the cached engine
 * ID and user, so the next call rediscovers them. Traps register the same user under the local
 * engine ID instead, and clearLocalUsersFromUSM removes that entry again.
 */
package com.melritix.lanet.server.core.snmp;

import com.melritix.commons.ex.SnmpAuthorizationException;
import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.ex.SnmpTimeoutException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.snmp.Snmp3ConnectionInfo;
import com.melritix.lanet.commons.core.snmp.SnmpAuthProtocol;
import com.melritix.lanet.commons.core.snmp.SnmpEncProtocol;
import com.melritix.lanet.commons.main.SDFLoggerUtil;

import java.util.List;

import org.apache.logging.log4j.Logger;
import org.snmp4j.AbstractTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmTimeEntry;
import org.snmp4j.security.UsmUser;
import org.snmp4j.security.UsmUserEntry;
import org.snmp4j.security.nonstandard.PrivAES192With3DESKeyExtension;
import org.snmp4j.security.nonstandard.PrivAES256With3DESKeyExtension;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;

public class SnmpV3Target extends SnmpTarget {

    private static final Logger POLLING_LOGGER = SDFLoggerUtil.getPollingLogger();

    // Allowed difference to the engine's time, 150 seconds.
    private static final long VALID_TIME_WINDOW_MILLIS = 150000L;

    /**
     * Built once in initUsmUser. It is the reference that discoverAndManageUsers compares with the
     * USM's copy and re-adds when they differ.
     */
    private UsmUser user;
    /**
     * Together with an engine ID, this is the key for every USM add, lookup and removal in this
     * class.
     */
    private OctetString userName;

    public SnmpV3Target(LiveActionSnmp snmp, Snmp3ConnectionInfo connectionInfo) {
        this(snmp, connectionInfo, new NoOpSnmpGetBulkWrapper());
    }

    public SnmpV3Target(LiveActionSnmp snmp, Snmp3ConnectionInfo connectionInfo, SnmpGetBulkWrapper snmpWrapper) {
        // The casts of the inherited target and pdu fields elsewhere in this class depend on the
        // superclass receiving this UserTarget and ScopedPDU.
        super(snmp, new UserTarget(), new ScopedPDU(), connectionInfo, snmpWrapper);

        // Runs before initUsmUser because verifyPassword logs target.getAddress(), which is set
        // here.
        initSnmp3Target((UserTarget) target, connectionInfo);
        initUsmUser(connectionInfo);
    }

    /**
     * The security level follows the protocols. Auth NONE gives noAuthNoPriv whatever the
     * encryption setting; otherwise enc NONE gives authNoPriv, and anything else gives authPriv.
     * For example, SHA with AES gives AUTH_PRIV.
     */
    private void initSnmp3Target(UserTarget target, Snmp3ConnectionInfo connectionInfo) {
        target.setVersion(SnmpConstants.version3);
        // Builds the address as host/port, e.g. a host formatting as H with port 161 becomes
        // "H/161".
        target.setAddress(new UdpAddress(connectionInfo.getAddress().format() + "/" + connectionInfo.getPort()));
        target.setSecurityName(new OctetString(connectionInfo.getSecurityName()));

        if (connectionInfo.getAuthProtocol().equals(SnmpAuthProtocol.NONE)) {
            target.setSecurityLevel(SecurityLevel.NOAUTH_NOPRIV);
        } else if (connectionInfo.getEncProtocol().equals(SnmpEncProtocol.NONE)) {
            target.setSecurityLevel(SecurityLevel.AUTH_NOPRIV);
        } else {
            target.setSecurityLevel(SecurityLevel.AUTH_PRIV);
        }
    }

    /**
     * Maps the auth and privacy enums to SNMP4J protocol OIDs. NONE leaves the OID null, which
     * UsmUser treats as no protocol. Any enum value not listed throws IllegalArgumentException out
     * of the constructor.
     */
    private void initUsmUser(Snmp3ConnectionInfo info) {

        OID authID = null;
        OID privID = null;

        switch (info.getAuthProtocol()) {
            case MD5:
                authID = new AuthMD5().getID();
                break;
            case SHA:
                authID = new AuthSHA().getID();
                break;
            case NONE:
                // pass, we've already set null above
                break;
            default:
                throw new IllegalArgumentException("Snmp3ConnectionInfo - AuthProtocol is malformed.");
        }

        switch (info.getEncProtocol()) {
            case CBC_DES:
                privID = new PrivDES().getID();
                break;
            case TRIPLE_DES:
                privID = new Priv3DES().getID();
                break;
            case AES:
                privID = new PrivAES128().getID();
                break;
            case AES_192:
                privID = new PrivAES192().getID();
                break;
            case AES_192_NON_STD:
                privID = new PrivAES192With3DESKeyExtension().getID();
                break;
            case AES_256:
                privID = new PrivAES256().getID();
                break;
            case AES_256_NON_STD:
                privID = new PrivAES256With3DESKeyExtension().getID();
                break;
            case NONE:
                // pass, we've already set null above
                break;
            default:
                throw new IllegalArgumentException("Snmp3ConnectionInfo - PrivProtocol is malformed.");
        }

        userName = new OctetString(info.getSecurityName());

        OctetString authPasswordOctet = null;
        // A passphrase is read only for a protocol that is set, so a NONE protocol leaves its
        // password null.
        if (authID != null) {
            String authPassword = verifyPassword(info.getAuthPassword());
            authPasswordOctet = new OctetString(authPassword);
        }

        OctetString privPasswordOctet = null;
        if (privID != null) {
            String privPassword = verifyPassword(info.getEncPassword());
            privPasswordOctet = new OctetString(privPassword);
        }

        user = new UsmUser(userName, authID, authPasswordOctet, privID, privPasswordOctet);
    }

    private String verifyPassword(String password) {
        if (password == null || password.length() < 8) {
            POLLING_LOGGER.warn(target.getAddress() + ": USM passphrase must be at least 8 bytes long (RFC3414 \u00a711.2)--using dummy password");
            return "12345678"; // dummy password
        } else {
            return password;
        }
    }

    /**
     * Every read override follows the same pattern. It looks up the engine ID cached for the
     * address (null if none), prepares the engine ID and user, then delegates. On SnmpException it
     * cleans up caches and rethrows the original exception.
     */
    @Override
    public SnmpVarBind getVarBind() throws SnmpException {
        OctetString engineIdString = snmp.getEngineId(target.getAddress().toString());
        // Passing the possibly null cached ID lets discoverAndManageUsers decide whether discovery
        // is needed.
        discoverAndManageUsers(engineIdString);
        try {
            return super.getVarBind();
        } catch (SnmpException se) {
            // Cleanup must run before the rethrow so the next poll starts from reset caches.
            handleException(se, engineIdString);
            throw se;
        }
    }

    @Override
    public String getVarString() throws SnmpException {
        OctetString engineIdString = snmp.getEngineId(target.getAddress().toString());
        discoverAndManageUsers(engineIdString);
        try {
            return super.getVarString();
        } catch (SnmpException se) {
            handleException(se, engineIdString);
            throw se;
        }
    }

    @Override
    public List<SnmpVarBind> getVarBinds() throws SnmpException {
        OctetString engineIdString = snmp.getEngineId(target.getAddress().toString());
        discoverAndManageUsers(engineIdString);
        try {
            return super.getVarBinds();
        } catch (SnmpException se) {
            handleException(se, engineIdString);
            throw se;
        }
    }

    @Override
    public SnmpVarBind getNextVarBind() throws SnmpException {
        OctetString engineIdString = snmp.getEngineId(target.getAddress().toString());
        discoverAndManageUsers(engineIdString);
        try {
            return super.getNextVarBind();
        } catch (SnmpException se) {
            handleException(se, engineIdString);
            throw se;
        }
    }

    /**
     * Bulk reads get the same preparation, so a failed bulk request also resets the caches.
     */
    @Override
    public List<SnmpVarBind> getBulkVarBinds() throws SnmpException {
        OctetString engineIdString = snmp.getEngineId(target.getAddress().toString());
        discoverAndManageUsers(engineIdString);
        try {
            return super.getBulkVarBinds();
        } catch (SnmpException se) {
            handleException(se, engineIdString);
            throw se;
        }
    }

    @Override
    public List<SnmpVarBind> getColumn() throws SnmpException {
        OctetString engineIdString = snmp.getEngineId(target.getAddress().toString());
        discoverAndManageUsers(engineIdString);
        try {
            return super.getColumn();
        } catch (SnmpException se) {
            handleException(se, engineIdString);
            throw se;
        }
    }

    /**
     * For traps this side is the authoritative engine, so the user is registered under the local
     * engine ID rather than the agent's. The hasUser check avoids adding it twice.
     */
    @Override
    public void sendVarBindsAsTrap(OID trapOid, List<VariableBinding> bindings) throws SnmpException {
        // A null trap OID or null bindings fail before any change to the USM.
        ValidationUtils.checkNull(trapOid);
        ValidationUtils.checkNull(bindings);

        USM usm = snmp.getUSM();
        OctetString localEngineId = new OctetString(snmp.getLocalEngineID());
        if (!usm.hasUser(localEngineId, userName)) {
            usm.addUser(userName, localEngineId, user);
        }

        super.sendVarBindsAsTrap(trapOid, bindings);
    }

    /**
     * Undoes the registration made by sendVarBindsAsTrap. Entries keyed by agents' engine IDs stay
     * in place.
     */
    public void clearLocalUsersFromUSM() {
        snmp.getUSM().removeAllUsers(userName, new OctetString(snmp.getLocalEngineID()));
    }

    @Override
    PDU validateResponse(ResponseEvent event, AbstractTarget target) throws SnmpException, SnmpTimeoutException, SnmpAuthorizationException {
        // Only a missing response (a null event or a null PDU) triggers the extra checks; a
        // present response goes straight to the superclass. The target parameter here shadows the
        // field.
        if ((event == null) || (event.getResponse() == null)) {
            OctetString engineIdString = snmp.getEngineId(target.getAddress().toString());

            if (engineIdString != null) {
                // Discovery itself throws with code 1410, and drops the cached ID, when the agent
                // gives no engine ID within 10 s.
                OctetString actualEngineIdString = discoverAuthoritativeEngineId();

                if (!engineIdString.equals(actualEngineIdString)) {
                    throw new SnmpAuthorizationException("Engine ID changed from " + engineIdString + " to " + actualEngineIdString,
                            1410);
                }

                // A cached engine time entry is checked only after the engine ID matched.
                UsmTimeEntry usmTimeEntry = snmp.getUSM().getTimeTable().getEntry(engineIdString);

                if (usmTimeEntry != null) {
                    // Takes the absolute value, so an offset in either direction is compared with
                    // VALID_TIME_WINDOW_MILLIS.
                    long timeDiffMillis = Math.abs(usmTimeEntry.getTimeDiff());

                    if (timeDiffMillis > VALID_TIME_WINDOW_MILLIS) {
                        throw new SnmpAuthorizationException("Not in time window on " + target.getAddress().toString(),
                                1411);
                    }
                }
            }
        }

        // Also reached when a null response passed both checks, so the superclass still handles
        // that case.
        return super.validateResponse(event, target);
    }

    /**
     * Code 1411 with a known engine ID drops only the USM engine time and keeps the cached ID and
     * user. Because this test comes first, a 1411 SnmpAuthorizationException takes this branch.
     * Any other authorization failure clears the engine ID, user and time. Exceptions that are
     * neither leave the caches untouched.
     */
    private void handleException(SnmpException se, OctetString engineIdString) {
        ValidationUtils.checkNull(se);

        if (engineIdString != null && se.getErrorCode() == 1411) {
            // Out of the time window: remove the engine's cached time, forcing a time sync.
            snmp.getUSM().removeEngineTime(engineIdString);
        } else if (se instanceof SnmpAuthorizationException) {
            // The engine ID may be null here, e.g. when discovery failed.
            cleanUpCachedData(engineIdString);
        }
    }

    /**
     * Removal by address happens even when engineIdString is null, so a failed discovery still
     * forces a fresh lookup next time.
     */
    private void cleanUpCachedData(OctetString engineIdString) {
        // Drop the engine ID cached for this target
        snmp.removeCachedEngineId(target.getAddress().toString());

        if (engineIdString != null) {
            // USM data is keyed by the authoritative engine
            snmp.getUSM().removeUser(engineIdString, userName);
            // also, remove the engine's cached time, forcing a time sync
            snmp.getUSM().removeEngineTime(engineIdString);
        }
    }

    /**
     * Waits up to 10000 ms for discovery. A null result removes any cached ID for the address and
     * throws with code 1410, so this never returns null.
     */
    private OctetString discoverAuthoritativeEngineId() throws SnmpException {
        byte[] authEngineId = snmp.discoverAuthoritativeEngineID(target.getAddress(), 10000L);

        if (authEngineId == null) {
            String ipAddressString = target.getAddress().toString();
            snmp.removeCachedEngineId(ipAddressString);
            throw new SnmpAuthorizationException("Authorization engine ID for " + ipAddressString + " could not be discovered",
                    1410);
        }

        return OctetString.fromByteArray(authEngineId);
    }

    /**
     * Called before every read with the cached engine ID, or null. When null, it discovers the ID.
     * It rejects the ID with SnmpAuthorizationException if the first address already mapped to it
     * is a different one; if no address is mapped, it caches the ID for this target. It then sets
     * the PDU context engine ID and registers the USM user under it.
     */
    private void discoverAndManageUsers(OctetString engineIdString) throws SnmpException {
        boolean missingEngineIdString = (engineIdString == null);

        if (missingEngineIdString) {
            engineIdString = discoverAuthoritativeEngineId();

            POLLING_LOGGER.info("SnmpV3 discover: " + target.getAddress() + " : " + engineIdString);

            List<String> list = snmp.getAddressesWithEngineID(engineIdString);
            // Reuses the flag: after discovery it stays true only when no address had this engine
            // ID, which later forces addUser.
            missingEngineIdString = list.isEmpty();
            if (!missingEngineIdString) {
                String ipAddressString = target.getAddress().toString();
                // Only the first listed address is compared. For example, the list [B] for target
                // A is rejected as an engine ID clash.
                if (!ipAddressString.equals(list.get(0))) {
                    String errorMessage = "Engine ID: " + engineIdString + " is already in use by another device " + list + " " + ipAddressString;
                    POLLING_LOGGER.error(errorMessage);

                    throw new SnmpAuthorizationException(errorMessage);
                } else {
                    POLLING_LOGGER.info("Engine ID: " + engineIdString + " has already been added for " + ipAddressString);
                }
            } else {
                snmp.addEngineId(target.getAddress().toString(), engineIdString);
            }
        }

        // Make sure we have the correct engine ID set in the context
        if (!((ScopedPDU) pdu).getContextEngineID().equals(engineIdString)) {
            ((ScopedPDU) pdu).setContextEngineID(engineIdString);
        }

        // Put the user on access control, if necessary
        UsmUserEntry userEntry = snmp.getUSM().getUser(engineIdString, userName);

        UsmUser usmUser = (userEntry != null) ? userEntry.getUsmUser() : null;

        // A newly cached engine ID, or a missing entry, adds the user directly. An existing entry
        // is replaced only when it differs from the configured user, so repeated polls with
        // unchanged credentials make no USM writes.
        if (missingEngineIdString || usmUser == null) {
            snmp.getUSM().addUser(userName, engineIdString, user);
        } else {
            // already a user. check credentials
            if (!user.equals(usmUser)) {
                // different credentials: replace the cached user with the configured one
                snmp.getUSM().removeUser(engineIdString, userName);
                snmp.getUSM().addUser(userName, engineIdString, user);
            }
        }
    }

    /**
     * Sets the context name on the shared ScopedPDU, so it applies to every later request from
     * this target until changed. Null is rejected.
     */
    @Override
    public void setContext(String contextName) {
        ValidationUtils.checkNull(contextName);
        ((ScopedPDU) pdu).setContextName(new OctetString(contextName));
    }

    /**
     * For v3, appending replaces: the context name is overwritten, not combined.
     */
    @Override
    public void appendContext(String contextName) {
        setContext(contextName);
    }
}
