/*
 * Adapts a FlexFilterEntityMatcher into a Predicate over arbitrary items. Two extractors pull a
 * serial and an interface name out of each item, and the matcher is asked whether that pair
 * exists.
 */
package com.melritix.lanet.commons.core.flexsearch.filter.resolved;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;

import java.util.function.Predicate;

import net.jcip.annotations.ThreadSafe;

import static com.melritix.commons.util.ValidationUtils.checkAllNull;

@ThreadSafe
public class ResolvedFlexFilterEntityPredicate<T> implements Predicate<T> {

    private final Extractor<T, DeviceSerial> serialExtractor;

    private final Extractor<T, String> interfaceNameExtractor;

    /**
     * Can be a fixed or an updating matcher; this class only calls its two interface methods.
     */
    private final FlexFilterEntityMatcher flexFilterEntityMatcher;

    public ResolvedFlexFilterEntityPredicate(
            Extractor<T, DeviceSerial> serialExtractor,
            Extractor<T, String> interfaceNameExtractor,
            FlexFilterEntityMatcher flexFilterEntityMatcher) {
        checkAllNull(serialExtractor, interfaceNameExtractor, flexFilterEntityMatcher);

        this.serialExtractor = serialExtractor;
        this.interfaceNameExtractor = interfaceNameExtractor;
        this.flexFilterEntityMatcher = flexFilterEntityMatcher;
    }

    public String getFlexString() {
        return flexFilterEntityMatcher.getFlexString();
    }

    @Override
    public boolean test(T t) {
        // A null item yields false without calling the extractors; extracted values, null
        // included, are passed to the matcher as they are.
        if (t != null) {
            DeviceSerial serial = serialExtractor.extract(t);
            String interfaceName = interfaceNameExtractor.extract(t);

            return flexFilterEntityMatcher.entityExists(serial, interfaceName);
        }
        return false;
    }
}
