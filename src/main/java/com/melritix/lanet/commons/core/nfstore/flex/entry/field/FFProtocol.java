/*
 * Decodes an IP protocol number from bytes and maps it to a StandardIpProtocol, caching both the
 * number and the result of the lookup. The int and single-byte constructors both pass their value
 * on as bytes to the byte-array constructor. An unknown number gives a null protocol, which sorts
 * after known protocols and makes toString return null.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

public class FFProtocol extends AbstractFlexFlowFieldValue<StandardIpProtocol, Integer> implements
                FlexFlowFieldValue<StandardIpProtocol, Integer>, Comparable<FFProtocol> {

        public FFProtocol(byte[] value) {
                super(value);
        }

        public FFProtocol(int value) {
                this(FFDataHelper.intToByteArray(value));
        }

        public FFProtocol(byte value) {
                this(new byte[] { value });
        }

        @Override
        public FFProtocol newInstance(byte[] value) {
                return new FFProtocol(value);
        }

        /**
         * Cache of the decoded number; it stays null for empty bytes, so that case is checked
         * again on each call.
         */
        private Integer rawValue;
        /**
         * Once this is non-null, getObjectValue skips the lookup and returns it.
         */
        protected StandardIpProtocol protocol;
        /**
         * Records that the lookup has run, so an unknown number is not looked up again just
         * because the protocol is still null.
         */
        private boolean hasLookedUpProptocol;

        @Override
        public StandardIpProtocol getObjectValue() {
                // Empty bytes give a null raw value, so no lookup runs and the flag stays false.
                if (this.protocol == null && !hasLookedUpProptocol && getRawValue() != null) {
                        this.protocol = StandardIpProtocol.getEnumOrNullForValue(getRawValue());
                        hasLookedUpProptocol = true;
                }
                return this.protocol;
        }

        @Override
        public Integer getRawValue() {
                if (rawValue != null) {
                        return rawValue;
                }

                byte[] bytes = getByteValue();
                if ((rawValue == null) && (bytes.length != 0)) {
                        rawValue = FFDataHelper.byteArrayToInt(bytes);
                }

                return rawValue;
        }

        @Override
        public int compareTo(FFProtocol o) {
                StandardIpProtocol thisIpProtocol = getObjectValue();
                StandardIpProtocol otherIpProtocol = o.getObjectValue();

                // Equal enum constants, or both null, give 0. Otherwise null sorts after a known
                // protocol, and known protocols follow their enum declaration order.
                if (thisIpProtocol == otherIpProtocol) {
                        return 0;
                }
                if (thisIpProtocol == null && otherIpProtocol != null) {
                        return 1;
                }
                if (thisIpProtocol != null && otherIpProtocol == null) {
                        return -1;
                }

                return thisIpProtocol.compareTo(otherIpProtocol);
        }

        @Override
        public String toString() {
                StandardIpProtocol ipProtocol = getObjectValue();
                // An unknown or missing protocol makes this return null rather than a string.
                return ipProtocol == null ? null : ipProtocol.getDisplayName();
        }
}
