/*
 * Path-resolution key maker built on the transfer base, which maps keys from an existing template
 * to a transfer-to template. It adds a NetFlow v9 copy of the required id set, so isSupported can
 * check records of either flow version. Instances are never changed after construction: makeNew
 * and the application-name toggles create new ones from the same constructor arguments.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.HashSet;
import java.util.Set;

public class PathResolutionFlexKeyMakerTransferImpl extends FlexKeyMakerTransferImpl implements PathResolutionFlexKeyMaker {

    private final ImmutableSet<InfoElementId> v9RequiredIds;

    public PathResolutionFlexKeyMakerTransferImpl(Template existingKeyTemplate, Template transferToKeyTemplate,
                                                  Pair<InfoElementId, InfoElementId> swapExistingToTransfer,
                                                  boolean readExporterIdFromField, boolean needsToAddApplicationName) {
        super(existingKeyTemplate, transferToKeyTemplate, swapExistingToTransfer, needsToAddApplicationName);
        // This inherited field is set after super(...) because it is not one of the base
        // constructor's arguments.
        this.readExporterIdFromField = readExporterIdFromField;
        // Read after super(...) has set up the base's required ids. Each one is mapped to its
        // NetFlow v9 id once here instead of on every record.
        final Set<InfoElementId> requiredIds = getRequiredIds();
        // NetFlow v9 equivalents of the IPFIX required ids
        final Set<InfoElementId> v9RequiredIds = new HashSet<>();
        for (InfoElementId ipfixId : requiredIds) {
            v9RequiredIds.add(SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, ipfixId));
        }
        this.v9RequiredIds = CollectionUtils.toImmutableSet(v9RequiredIds);
    }

    @Override
    public boolean isSupported(final FlexDataRecord flexDataRecord) {
        // IPFIX records are checked against the base required ids; records of any other version
        // are checked against the v9 set.
        return flexDataRecord.hasInfoElementIds(flexDataRecord.getTemplate().getFlowVersion().equals(FlowVersion.IPFIX) ?
                getRequiredIds() : v9RequiredIds);
    }

    @Override
    public PathResolutionFlexKeyMakerTransferImpl makeNew() {
        return new PathResolutionFlexKeyMakerTransferImpl(existingKeyTemplate, transferToKeyTemplate,
                swapExistingToTransfer, readExporterIdFromField, needsToAddApplicationName);
    }

    @Override
    public PathResolutionFlexKeyMakerTransferImpl withApplicationName() {
        // Returns this when the name is already added, so repeated calls create no new objects.
        if (needsToAddApplicationName)
            return this;
        return new PathResolutionFlexKeyMakerTransferImpl(existingKeyTemplate, transferToKeyTemplate, swapExistingToTransfer,
                                                          readExporterIdFromField, true);
    }

    public PathResolutionFlexKeyMakerTransferImpl withoutApplicationName() {
        // Mirrors withApplicationName: returns this when no name is added, and otherwise returns a
        // copy with the flag cleared.
        if (!needsToAddApplicationName)
            return this;
        return new PathResolutionFlexKeyMakerTransferImpl(existingKeyTemplate, transferToKeyTemplate, swapExistingToTransfer,
                                                          readExporterIdFromField, false);
    }
}
