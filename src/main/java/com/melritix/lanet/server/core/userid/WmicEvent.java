/*
 * Immutable value holding one logon or logout event: the security id, access-event code, logon id
 * bytes, client IPv4 address and generation time. The constructor rejects an empty security id and
 * a null logon id or address, and stores the logon id as an immutable buffer. The generation time
 * is not checked.
 */
package com.melritix.lanet.server.core.userid;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;

import net.jcip.annotations.Immutable;

@Immutable
public class WmicEvent {
    private final String securityId;
    private final byte accessEvent;
    private final ImmutableByteBuffer logonId;
    private final Ipv4Address ipAddr;
    private final long timeGenerated;              // milliseconds since Epoch, January 1, 1970

    /**
     * Access-event codes. The constructor does not check accessEvent against them, so any byte is
     * accepted.
     */
    public static final byte WMIC_LOGIN_EVENT = 0x0;
    public static final byte WMIC_LOGOUT_EVENT = 0x1;


    public WmicEvent(String securityId,
                     byte accessEvent,
                     ByteBuffer logonId,
                     Ipv4Address ipAddr,
                     long timeGenerated) {

        ValidationUtils.checkEmptyString(securityId);
        ValidationUtils.checkNull(logonId);
        ValidationUtils.checkNull(ipAddr);

        this.securityId = securityId;
        this.accessEvent = accessEvent;
        this.logonId = logonId.toImmutableByteBuffer();
        this.ipAddr = ipAddr;
        this.timeGenerated = timeGenerated;
    }

    String getSecurityId() {
        return securityId;
    }

    byte getAccessEvent() {
        return accessEvent;
    }

    ImmutableByteBuffer getLogonId() {
        return logonId;
    }

    Ipv4Address getIpAddr() {
        return ipAddr;
    }

    public long getTimeGenerated() {
        return timeGenerated;
    }
}
