/*
 * Defines a pxGrid session store that both receives session notifications and connection events
 * and answers lookups over the stored sessions. Lookups cover the session id, audit session id,
 * user name, IP address, time range, account name and endpoint request. The interface also
 * declares writes (addSession, updateSession), cache clearing, enable and connection status and
 * shutdown. The time-filtered queries take either Instant bounds or long bounds, depending on the
 * method.
 */
package com.melritix.lanet.server.core.pxgrid.connection;

import com.cisco.pxgrid.GridConnection;
import com.cisco.pxgrid.stub.identity.SessionDirectoryNotification;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.lanet.common.domain.ip.Ipv4Address;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementations must also supply the callback methods of both SessionDirectoryNotification and
 * GridConnection.Listener. One object therefore serves as the notification target, the connection
 * listener and the query interface.
 */
public interface PxGridSessionStorageManager  extends SessionDirectoryNotification, GridConnection.Listener {
    PxGridSessionInfoDto getSessionById(String id);

    List<PxGridSessionInfoDto> getSessionByUserName(String userName);

    List<PxGridSessionInfoDto> getSessionByIpAddressAndTime(String ipAddress, Instant startTime, Instant endTime);

    List<PxGridSessionInfoDto> getSessionByTime(Instant startTime, Instant endTime, String ipAddress, String userName, boolean terminated);

    List<PxGridSessionInfoDto> getSessionByStartTime();

    void addSession(PxGridSessionInfoDto sessionInfo);

    PxGridSessionInfoDto updateSession(PxGridSessionInfoDto sessionInfo, String auditSessionId);

    PxGridSessionInfoDto getSessionByAuditSessionId(String auditSessionId);

    void close();

    boolean isPxGridEnabled();

    boolean isPxGridConnected();

    void updatePxGridStatus(boolean enable);

    Map<Ipv4Address, PxGridSessionInfoDto> queryLastLogonUsersByIpAddresses(Set<Ipv4Address> ipAddresses, long tsSinceMin, long tsUntilMax);

    Set<ImmutableTriple<Ipv4Address, Long, Long>> queryAddressesByAccountName(String accountName, long tsSinceMin, long tsUntilMax);

    Set<PxGridSessionInfoDto> queryLastLogonUsersByIpAddress(Ipv4Address ipAddress, long tsSinceMin, long tsUntilMax);

    List<PxGridSessionInfoDto> queryEndpointDevicesInfo(String request, long tsSinceMin, long tsUntilMax);

    void clearUserCache(PxGridUserCacheKey pxgridUserCacheKey);
}
