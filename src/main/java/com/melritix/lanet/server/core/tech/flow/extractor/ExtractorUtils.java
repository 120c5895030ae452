package com.melritix.lanet.server.core.tech.flow.extractor;

import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helpers for wrapping extractors.
 */
public final class ExtractorUtils {
    private static final Logger LOGGER = LogManager.getLogger();
    private ExtractorUtils() {
    }

    /**
     * Logs a value while extracting.
     * This method may be used for debug purpose.
     *
     * @param label The label to be displayed on extraction.
     * @param extractor The extractor.
     * @param <S> The input type.
     * @param <V> The output type.
     * @return An extractor logging every extraction.
     */
    public static <S, V> Extractor<S, V> log(String label, Extractor<S, V> extractor) {
        // The extracted value is returned unchanged. Every call logs at info, including null
        // results, and the message is formatted even when info logging is off.
        return Extractor.forFunction(s -> {
            V value = extractor.extract(s);
            if (value != null) {
                LOGGER.info(String.format("%s: %s", label, value));
            } else {
                LOGGER.info(String.format("%s extracted null", label));
            }
            return value;
        });
    }
}
