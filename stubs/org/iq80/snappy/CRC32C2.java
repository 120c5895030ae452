// Stand-in for org.iq80.snappy.CRC32C2, a class that no published org.iq80.snappy:snappy release
// holds (0.4 keeps its Crc32C package-private). Written from the block compressor streams, which
// checksum each compressed block with the masked CRC-32C of the Snappy framing format.
package org.iq80.snappy;

import java.util.zip.CRC32C;

public final class CRC32C2
{
    /** Added after the rotation so that a CRC of data holding embedded CRCs is not itself trivial. */
    private static final int MASK_DELTA = 0xa282ead8;

    private CRC32C2()
    {
    }

    public static int maskedCrc32c(byte[] data, int offset, int length)
    {
        CRC32C crc = new CRC32C();
        crc.update(data, offset, length);
        int value = (int) crc.getValue();
        return ((value >>> 15) | (value << 17)) + MASK_DELTA;
    }
}
