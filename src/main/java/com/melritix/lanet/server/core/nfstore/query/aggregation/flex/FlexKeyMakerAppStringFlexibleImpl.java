/*
 * Makes aggregation keys by routing each record to one of two extractors: records that carry the
 * protocol element use the inherited application-string key logic, and all others use the wrapped
 * flexible key maker. Support checks are delegated to the wrapped maker, and no ids are reported
 * as required.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexApplicationStringKeyMaker;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexKeyMakerAppStringFlexibleImpl extends FlexApplicationStringKeyMaker implements FlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Wrapped maker that supplies the fallback extractor and decides which records are supported.
     */
    private final FlexKeyMakerFlexibleImpl dynamicKeyMaker;

    public FlexKeyMakerAppStringFlexibleImpl(final FlexKeyMakerFlexibleImpl dynamicKeyMaker) {
        ValidationUtils.checkNull(dynamicKeyMaker);
        this.dynamicKeyMaker = dynamicKeyMaker;
    }

    @Override
    public FlexKeyMakerAppStringFlexibleImpl makeNew() {
        // The copy wraps the same flexible maker instance rather than a new one, so both copies
        // share its state.
        return new FlexKeyMakerAppStringFlexibleImpl(dynamicKeyMaker);
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        final KeyExtractor superKeyExtractor = super.getKeyExtractor();
        final KeyExtractor dynamicKeyExtractor = dynamicKeyMaker.getKeyExtractor();

        // Both extractors are created once, outside the lambda, and reused for every record this
        // extractor sees.
        return dataRecord -> {
            if (dataRecord.hasInfoElementId(SnmpInfoElements.PROTOCOL.getId())) {
                return superKeyExtractor.getKey(dataRecord);
            }
            return dynamicKeyExtractor.getKey(dataRecord);
        };
    }

    @Override
    public boolean isSupported(final FlexDataRecord flexDataRecord) {
        // Support is decided only by the wrapped maker, so the inherited logic adds no further
        // check.
        return dynamicKeyMaker.isSupported(flexDataRecord);
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        // An empty set means callers see no required ids for this maker, even though the wrapped
        // maker may have some.
        return CollectionUtils.emptyImmutableSet();
    }

}
