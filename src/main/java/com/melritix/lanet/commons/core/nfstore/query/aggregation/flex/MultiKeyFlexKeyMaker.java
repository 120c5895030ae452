package com.melritix.lanet.commons.core.nfstore.query.aggregation.flex;

import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;

import java.util.List;

import net.jcip.annotations.NotThreadSafe;

/**
 * This interface allows us to use a single {@link FlexKeyMaker} to extract
 * multiple keys in a single pass.
 */
public interface MultiKeyFlexKeyMaker extends FlexKeyMaker {
    /**
     * This returns the underlying {@link FlexKeyMaker}s used to create this
     * {@link MultiKeyFlexKeyMaker}.
     *
     * @return A {@link List} of {@link FlexKeyMaker}s used to extract multiple keys in a single pass.
     */
    List<FlexKeyMaker> getKeyMakers();

    /**
     * This method returns a mechanism for the extraction of keys from a given
     * {@link FlexDataRecord}.
     *
     * @return A {@link MultiKeyExtractor} which can be used to extract keys from a given {@link FlexDataRecord}.
     */
    MultiKeyExtractor getMultiKeyExtractor();

    /**
     * Extracts several keys from a single {@link FlexDataRecord}, where a
     * {@link KeyExtractor} extracts only one.
     */
    @NotThreadSafe
    interface MultiKeyExtractor {

        /**
         * This method should work almost exactly like
         * {@link KeyExtractor#getKey}, except that it uses the underlying
         * {@link #getKeyMakers} to extract keys on-demand.
         *
         * @param dataRecord The {@link FlexDataRecord} used to extract keys from.
         *
         * @return A {@link List} of {@link ImmutableByteBuffer}s containing
         *         a key from all of the underlying {@link FlexKeyMaker}s.
         */
        List<ImmutableByteBuffer> getKeys(FlexDataRecord dataRecord);
    }

    @Override
    default FlexKeyMaker.KeyExtractor getKeyExtractor() {
        // One MultiKeyExtractor is fetched per call and captured by the lambda. Because it is not
        // thread-safe, neither is the returned KeyExtractor.
        final MultiKeyExtractor multiKeyExtractor = getMultiKeyExtractor();

        return dataRecord -> {
            // A null or empty key list gives a null key rather than an exception.
            List<ImmutableByteBuffer> keys = multiKeyExtractor.getKeys(dataRecord);
            // Only the first key is returned.
            return ((keys != null) && !keys.isEmpty()) ? keys.get(0) : null;
        };
    }

}
