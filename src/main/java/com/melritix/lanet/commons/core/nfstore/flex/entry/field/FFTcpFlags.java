package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.netflow.TcpFlagsValue;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;

/**
 * TCP Flags. The bits set in the tcpFlags field of a
 * FLOW are the logical OR of all the TCP header flag bits from all the flow’s associated
 * packets. A bit is set to 1 if any observed packet of the flow has the corresponding TCP
 * header flag bit set. Conversely, a bit is set to 0 if the corresponding TCP header flag
 * bit is inactive on all the flow’s observed packets.
 * <p>
 * <pre>{@code
 *        0 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15
 *        | | | | | | | | | |  |  |  |  |  |  |
 *        | | | | | | | | | |  |  |  |  |  |  ---FIN Finish flag
 *        | | | | | | | | | |  |  |  |  |  ------SYN Synchronize flag
 *        | | | | | | | | | |  |  |  |  ---------RST Reset flag
 *        | | | | | | | | | |  |  |  ------------PSH Push flag
 *        | | | | | | | | | |  |  ---------------ACK Acknowledgement flag
 *        | | | | | | | | | |  ------------------URG Urgent Flag
 *        | | | | | | | | | ---------------------ECE-ECN Echo flag
 *        | | | | | | | | ------------------------CWR-ECN Reduced flag
 *        | | | | | | | ---------------------------NONCE ECN-nonce concealment protection
 *        | | | | | | ------------------------------RES Reserved
 *        | | | | | ---------------------------------RES Reserved
 *        | | | | ------------------------------------RES Reserved
 *        | | | -----------------------------------------RES Reserved
 *        | | ---------------------------------------------RES Reserved
 *        | ------------------------------------------------RES Reserved
 *        ----------------------------------------------------RES Reserved
 * }</pre>
 */
public class FFTcpFlags extends AbstractFlexFlowFieldValue<TcpFlagsValue, Short> implements FlexFlowFieldValue<TcpFlagsValue, Short>, Comparable<FFTcpFlags> {

    /**
     * Built lazily from the raw short and then cached.
     */
    private TcpFlagsValue tcpFlagsValue;

    /**
     * @see #newInstance(byte[])
     */
    public FFTcpFlags(byte[] value) {
        super(value);
    }

    public FFTcpFlags(short value) {
        super(FFDataHelper.shortToByteArray(value));
    }

    @Override
    public FFTcpFlags newInstance(final byte[] value) {
        return new FFTcpFlags(value);
    }

    @Override
    public TcpFlagsValue getObjectValue() {
        if (tcpFlagsValue == null) {
            // getRawValue is decoded again here. Only the resulting TcpFlagsValue is kept.
            tcpFlagsValue = new TcpFlagsValue(getRawValue().shortValue());
        }
        return tcpFlagsValue;
    }

    @Override
    public Short getRawValue() {
        // Decoded from the bytes on every call.
        return FFDataHelper.byteArrayToShort(getByteValue());
    }

    /**
     * Orders by the rendered flag text, not by the numeric bit pattern. Two sets of flags
     * therefore sort alphabetically by their strings.
     */
    @Override
    public int compareTo(final FFTcpFlags o) {
        final String thisTcpFlagsString = NFResources.getTcpFlagsString(getObjectValue());
        final String otherTcpFlagsString = NFResources.getTcpFlagsString(o.getObjectValue());
        return thisTcpFlagsString.compareTo(otherTcpFlagsString);
    }


}
