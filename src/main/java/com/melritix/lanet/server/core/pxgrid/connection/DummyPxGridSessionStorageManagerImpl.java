/*
 * Implements PxGridSessionStorageManager with no behaviour: every lookup and query returns null,
 * both status checks return false, and every mutator and connection callback does nothing.
 */
package com.melritix.lanet.server.core.pxgrid.connection;

import com.cisco.pxgrid.model.net.Session;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.lanet.common.domain.ip.Ipv4Address;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DummyPxGridSessionStorageManagerImpl implements PxGridSessionStorageManager
{

    @Override
    public PxGridSessionInfoDto getSessionById(String id) {
        // Returns null, not an empty result, so a caller that dereferences it gets a
        // NullPointerException.
        return null;
    }

    @Override
    public void close()
    {

    }

    @Override
    public List<PxGridSessionInfoDto> getSessionByUserName(String userName) {
        // List-returning queries return null rather than an empty list, so iterating the result
        // without a null check throws NullPointerException.
        return null;
    }

    @Override
    public List<PxGridSessionInfoDto> getSessionByIpAddressAndTime(String ipAddress, Instant startTime, Instant endTime) {
        return null;
    }

    @Override
    public PxGridSessionInfoDto getSessionByAuditSessionId(String auditSessionId) {
        return null;
    }

    @Override
    public List<PxGridSessionInfoDto> getSessionByTime(Instant startTime, Instant endTime, String ipAddress, String accountName, boolean usePxGridUserCache) {
        return null;
    }

    @Override
    public List<PxGridSessionInfoDto> getSessionByStartTime() {
        return null;
    }

    /**
     * The session is discarded, so a later getSessionById or getSessionByAuditSessionId for it
     * still returns null.
     */
    @Override
    public void addSession(PxGridSessionInfoDto pxGridSessionInfoDto) {

    }

    @Override
    public PxGridSessionInfoDto updateSession(PxGridSessionInfoDto newPxGridSessionInfoDto, String auditSessionId) {
        // Nothing is stored to update; returns null whatever auditSessionId is given.
        return null;
    }

    @Override
    public void onChange(Session session) {

    }

    @Override
    public Map<Ipv4Address, PxGridSessionInfoDto> queryLastLogonUsersByIpAddresses(Set<Ipv4Address> ipAddrs, long startTimeMillis, long endTimeMillis) {
        return null;
    }

    @Override
    public Set<ImmutableTriple<Ipv4Address, Long, Long>> queryAddressesByAccountName(String securityId, long startTimeMillis, long endTimeMillis) {
        return null;
    }

    @Override
    public Set<PxGridSessionInfoDto> queryLastLogonUsersByIpAddress(Ipv4Address ipAddr, long startTimeMillis, long endTimeMillis) {
        return null;
    }

    @Override
    public List<PxGridSessionInfoDto> queryEndpointDevicesInfo(String accountName, long startTimeMillis, long endTimeMillis){
        return null;
    }

    @Override
    public boolean isPxGridEnabled() {
        // Always reports pxGrid disabled, and updatePxGridStatus below does not change that.
        return false;
    }

    @Override
    public boolean isPxGridConnected() {
        // Reports not connected regardless of the connection callbacks, which are all no-ops.
        return false;
    }

    /**
     * The flag is ignored, so isPxGridEnabled stays false after updatePxGridStatus(true).
     */
    @Override
    public void updatePxGridStatus(boolean isEnabled) {

    }

    @Override
    public void beforeConnect() {
        // do nothing
    }

    @Override
    public void onConnected() {
        // do nothing
    }

    @Override
    public void onDisconnected() {
        // do nothing
    }

    @Override
    public void onDeleted() {
        // do nothing
    }

    @Override
    public void onDisabled() {
        // do nothing
    }

    @Override
    public void onEnabled() {
        // do nothing
    }

    @Override
    public void onAuthorizationChanged() {
        // do nothing
    }

    /**
     * No cache exists here, so clearing for any key has no effect.
     */
    @Override
    public void clearUserCache(PxGridUserCacheKey pxGridUserCacheKey)
    {

    }
}
