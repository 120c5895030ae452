/*
 * Static helper that turns Base64 text into a parsed IPFIX packet. The string is decoded to bytes,
 * wrapped in an ImmutableByteBuffer and handed with the error handler to IpfixPacket.interpret,
 * whose InvalidDataException propagates to the caller. The private constructor prevents
 * instantiation.
 */
package com.melritix.lanet.common.core.netflow.report;

import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.data.ipfix.IpfixPacket;

public final class CustomReportUtils {

    private CustomReportUtils() {
    }

    public static IpfixPacket getIpfixPacket(String base64String, PacketErrorHandler errorHandler) throws InvalidDataException {
        ValidationUtils.checkNull(base64String);
        ValidationUtils.checkNull(errorHandler);
        final ImmutableByteBuffer buffer = ByteBufferUtils.toImmutableByteBuffer(StringUtils.decodeBase64(base64String));
        return IpfixPacket.interpret(buffer, errorHandler);
    }

}
