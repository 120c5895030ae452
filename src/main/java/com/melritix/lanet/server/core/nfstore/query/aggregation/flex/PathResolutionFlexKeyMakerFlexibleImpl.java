/*
 * Path-resolution key maker built on the flexible key-making base and configured by a key template
 * and a list of optional element ids. makeNew rebuilds one with the same template and optional
 * ids.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

public class PathResolutionFlexKeyMakerFlexibleImpl extends FlexKeyMakerFlexibleImpl implements PathResolutionFlexKeyMaker {

    // Direction is treated as an optional field by default
    public PathResolutionFlexKeyMakerFlexibleImpl(Template keyTemplate) {
        super(keyTemplate, new InfoElementId[]{ SnmpInfoElements.DIRECTION.getId() },
                CollectionUtils.<InfoElementId>emptyImmutableSet(), true, false);
    }

    public PathResolutionFlexKeyMakerFlexibleImpl(Template keyTemplate, InfoElementId... optionalInfoElemendIds) {
        // Ids passed here replace the default instead of adding to it, so direction is optional
        // only if it is included in the list.
        super(keyTemplate, optionalInfoElemendIds, CollectionUtils.<InfoElementId>emptyImmutableSet(), true, false);
    }

    @Override
    public PathResolutionFlexKeyMakerFlexibleImpl makeNew() {
        // The optional ids are copied into an array sized to the set so they can be passed back
        // through the varargs constructor.
        InfoElementId[] optionalInfoElementIdsArray = new InfoElementId[getOptionalInfoElementIds().size()];
        getOptionalInfoElementIds().toArray(optionalInfoElementIdsArray);
        return new PathResolutionFlexKeyMakerFlexibleImpl(getKeyTemplate(), optionalInfoElementIdsArray);
    }
}
