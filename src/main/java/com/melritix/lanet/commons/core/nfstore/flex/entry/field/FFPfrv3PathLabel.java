/*
 * Wraps an int-encoded path identifier and turns it into a display label through
 * Pfrv3Utils.createPathLabel. The label is cached after the first request. The int is decoded from
 * the constructor's bytes again on every getRawValue call. Sorting compares the labels as strings.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.type.pfr.Pfrv3Utils;

public class FFPfrv3PathLabel extends AbstractFlexFlowFieldValue<String, Integer> implements
                Comparable<FFPfrv3PathLabel> {

        public FFPfrv3PathLabel(byte[] value) {
                super(value);
        }

        @Override
        public FFPfrv3PathLabel newInstance(byte[] value) {
                return new FFPfrv3PathLabel(value);
        }

        /**
         * Filled lazily by getObjectValue; if createPathLabel returns null, the next call repeats
         * the lookup.
         */
        private String objectValue;

        @Override
        public String getObjectValue() {
                if (objectValue != null) {
                        return objectValue;
                }
                objectValue = Pfrv3Utils.createPathLabel(getRawValue());
                return objectValue;
        }

        @Override
        public Integer getRawValue() {
                return FFDataHelper.byteArrayToInt(getByteValue());
        }

        @Override
        public int compareTo(FFPfrv3PathLabel o) {
                // Uses string order of the labels, not numeric order of the identifiers.
                return getObjectValue().compareTo(o.getObjectValue());
        }

}
