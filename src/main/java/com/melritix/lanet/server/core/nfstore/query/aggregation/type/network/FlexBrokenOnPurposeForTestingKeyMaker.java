/*
 * Key maker whose extractor and setServicesThrowsNullPointer method both dereference a null
 * reference, so each call ends in a NullPointerException. The one-field key template and the empty
 * required-id set let callers register and query it like any other key maker.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.network;

import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A Key Maker than throws a NullPointerException to see what happens !
 */
@Immutable
public final class FlexBrokenOnPurposeForTestingKeyMaker implements FlexKeyMaker {

    /**
     * Single-field layout reported by getKeyTemplate; no key is ever built from it.
     */
    private final Template keyTemplate =
            new Template.Builder(FlowVersion.IPFIX, 1)
                    .addFieldWithMaxLength(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)
                    .build();

    @Override
    public FlexBrokenOnPurposeForTestingKeyMaker makeNew() {
        return this;
    }

    public void setServicesThrowsNullPointer(final UserDefinedEntityProperties userDefinedEntityProperties) {
    	String nullString = null;
    	// Calling toString on the null local throws NullPointerException, so the method never
    	// returns normally.
    	nullString.toString();
    }

    @Override
    public Template getKeyTemplate() {
        return keyTemplate;
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        return dataRecord -> {
        	String nullString = null;
        	// Throws on each invocation, so the return below is never reached.
        	nullString.toString();
    		return null;
        };
    }

    @Override
	public boolean isSupported(FlexDataRecord flexDataRecord) {
    	// Accepts every record, so each record reaches the throwing extractor.
    	return true;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        // A new mutable empty set is returned on each call.
        return new HashSet<>();
    }
}
