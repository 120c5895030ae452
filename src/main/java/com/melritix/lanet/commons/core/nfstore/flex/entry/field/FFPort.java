/*
 * Holds a port number decoded from bytes and caches the decoded int on first use. The object value
 * is the raw value itself. An empty byte array leaves the port null, and compareTo places a null
 * port after any real port number. The int constructor first encodes the number into bytes, then
 * decodes it again on first use.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

public class FFPort extends AbstractFlexFlowFieldValue<Integer, Integer> implements
                FlexFlowFieldDerivedValue<Integer, Integer>, Comparable<FFPort> {

        /**
         * Cache for the decoded port; it stays null for empty bytes, so that case is checked again
         * on each call.
         */
        private Integer port;
        private FlexDataEntry entry;

        public FFPort(byte[] value) {
                super(value);
        }

        public FFPort(int value) {
                this(FFDataHelper.intToByteArray(value));
        }

        @Override
        public FFPort newInstance(byte[] value) {
                return new FFPort(value);
        }

        @Override
        public Integer getObjectValue() {
                Integer port = getRawValue();
                return port;
        }

        @Override
        public Integer getRawValue() {
                if (port != null) {
                        return port;
                }
                byte[] bytes = getByteValue();
                // Zero-length input gives null rather than a number, so callers of getObjectValue
                // must expect null.
                if ((port == null) && (bytes.length != 0)) {
                        port = FFDataHelper.byteArrayToInt(bytes);
                }

                return port;
        }

        @Override
        public void setFlexDataEntry(FlexDataEntry entry) {
                this.entry = entry;
        }

        @Override
        public void setInfoElementId(InfoElementId infoElementId) {
                // There is no InfoElementId for derived values to support
        }

        @Override
        public int compareTo(FFPort o) {
                Integer thisPort = getObjectValue();
                Integer otherPort = o.getObjectValue();

                // The same reference, including both being null, counts as equal. Otherwise a null
                // port sorts last: null against 80 returns 1.
                if (thisPort == otherPort) {
                        return 0;
                }
                if (thisPort == null && otherPort != null) {
                        return 1;
                }
                if (thisPort != null && otherPort == null) {
                        return -1;
                }

                // Both values are non-null here, so this is plain numeric order.
                return thisPort.compareTo(otherPort);
        }

}
