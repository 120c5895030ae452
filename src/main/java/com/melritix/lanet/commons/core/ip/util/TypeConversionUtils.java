/*
 * Packs short strings, port/protocol pairs, country codes and type-of-service values into
 * primitive integers and unpacks them, treating each byte as one character read from the most
 * significant end. The IntDecoder implementations turn stored int values into display text: a
 * dotted IPv4 address, a numeric TOS string, or a port/protocol label that PortProtocolDecoder
 * builds through ProtocolUtils using its PortAssignmentsManager.
 */
package com.melritix.lanet.commons.core.ip.util;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TypeConversionUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    // Decode an 8 char string
    public static String decodeString(long v) {
        // The mask starts on the top byte and moves right 8 bits per pass, so characters come out
        // high byte first; zero bytes are kept as NUL characters, e.g. 0x4142 gives six NULs then
        // "AB".
        long mask = 0xff00000000000000L;
        StringBuilder str = new StringBuilder();

        for (int i = 0; i < 8; ++i) {
            long maskval = v & mask;

            str.append((char) (maskval >>> (8 * (7 - i))));
            mask = mask >>> 8;
        }

        return str.toString();
    }

    // Decode an 4 char string
    public static String decodeString(int v) {
        long mask = 0xff000000L;
        StringBuilder str = new StringBuilder();

        for (int i = 0; i < 4; ++i) {
            // Widening sign-extends v, but the mask keeps only bits 24 down to 0, so each shifted
            // byte lands in 0..255.
            long maskval = (long) v & mask;

            str.append((char) ((maskval >>> (8 * (3 - i)))));
            mask = mask >>> 8;
        }

        return str.toString();
    }

    // Decode a 2 char string
    public static String decodeString(short v) {
        long mask = 0xff00L;
        StringBuilder str = new StringBuilder();

        for (int i = 0; i < 2; ++i) {
            long maskval = (long) v & mask;

            str.append((char) ((maskval >>> (8 * (1 - i)))));
            mask = mask >>> 8;
        }

        return str.toString();
    }

    // Decode a 1 char string
    public static String decodeString(byte v) {
        StringBuilder str = new StringBuilder();

        // getUnsignedByte keeps the value in 0..255, so byte -1 becomes char 255 rather than a
        // sign-extended code.
        str.append((char) (getUnsignedByte(v)));

        return str.toString();
    }

    // Encode a string
    public static long encodeString(String str) {
        // Max 8 characters
        if (str.length() > 8)
            throw new IllegalArgumentException("string length must be shorter than 8");


        // Cast shorter string to fit with 0 padding
        long v = 0;

        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            // Each character shifts the earlier ones up 8 bits and contributes only its low byte,
            // so "AB" gives 0x4142 and shorter strings leave the upper bytes zero.
            v <<= 8;
            v |= (chars[i] & 0xFF);
        }

        return v;
    }

    public static String decodeIPAddress(int ipAddr) {
        return new StringBuilder().append((ipAddr & 0xff000000L) >>> 24).append('.').append((ipAddr & 0x00ff0000L) >>> 16).append('.').append((ipAddr & 0x0000ff00L) >>> 8).append('.').append(ipAddr & 0x000000ffL).toString();
    }

    public static String charDecodeTos(String tos) {
        // tos is a one char encoded string, turn it into a numeral string
        return String.valueOf((int) tos.charAt(0));
    }

    public static String charEncodeTos(String tos) {
        // tos is a numeral string, turn it into a one char encoded string
        String str = Character.toString((char) Integer.parseInt(tos));

        if (str.length() == 0)
            throw new RuntimeException("zero length string detected");
        return str;
    }

    public static long getUnsignedInt(int val) {
        // Masking into a long removes sign extension, so -1 becomes 4294967295.
        return val & 0x00000000ffffffffL;
    }

    public static short getUnsignedByte(byte val) {
        return (short) (val & 0x00ff);
    }

    public static int getUnsignedShort(short val) {
        return val & 0x0000ffff;
    }


    public interface IntDecoder {
        String decode(int value);
    }

    public static class IPDecoder implements IntDecoder {
        @Override
        public String decode(int value) {
            return decodeIPAddress(value);
        }
    }

    public static class TosDecoder implements IntDecoder {
        @Override
        public String decode(int value) {
            // Only the low byte of value is used; charDecodeTos turns it back into decimal, so
            // 0xB8 gives "184".
            return charDecodeTos(decodeString((byte) value));
        }

    }

    public static class PortProtocolDecoder implements IntDecoder {
        private final PortAssignmentsManager portAssignmentsManager;

        public PortProtocolDecoder(PortAssignmentsManager portAssignmentsManager) {
            ValidationUtils.checkNull(portAssignmentsManager);
            this.portAssignmentsManager = portAssignmentsManager;
        }

        @Override
        public String decode(int value) {
            final int port = decodePort(value);
            final int protocol = decodeProtocol(value);
            // Unknown protocol numbers yield null, which getProtocolStringHelper prints as the raw
            // protocol number.
            final StandardIpProtocol standardIpProtocol = StandardIpProtocol.getEnumOrNullForValue(protocol);

            return ProtocolUtils.getProtocolStringHelper(standardIpProtocol, protocol, port, portAssignmentsManager);
        }
    }

    public static int encodePortProtocol(byte protocolIndex, short portNumber) {
        // Port goes in bits 8 and up, protocol in bits 0-7; port 443 with protocol 6 gives
        // 0x01BB06. A negative short sign-extends into the top byte.
        int encodedValue = portNumber << 8;
        return encodedValue | (protocolIndex & 0xFF);
    }

    public static int decodePort(int encodedPortProtocol) {
        // The cast to short drops the sign-extended top bits; unsigned conversion then restores
        // ports above 32767.
        return TypeConversionUtils.getUnsignedShort((short) (encodedPortProtocol >>> 8));
    }

    public static int decodeProtocol(int encodedPortProtocol) {
        return encodedPortProtocol & 0x000000FF;
    }

    public static int encodeCountryCode(String countryCode) {
        // The first character goes in the high byte, the second in the low: "US" gives 0x5553.
        // Strings shorter than two characters throw.
        int value = countryCode.charAt(0);
        value = value << 8 | countryCode.charAt(1);
        return value;
    }

}
