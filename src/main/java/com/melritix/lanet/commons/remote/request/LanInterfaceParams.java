/*
 * Parameters for a LAN job naming a list of interface index ids.
 */
package com.melritix.lanet.commons.remote.request;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.device.InterfaceIndexId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public class LanInterfaceParams implements LanRequestParams {

    //
    // fields
    // --------------------------------------------------------------------------------------------

    private final List<InterfaceIndexId> interfaceIndexIds;

    //
    // ctor
    // --------------------------------------------------------------------------------------------

    public LanInterfaceParams(List<InterfaceIndexId> interfaceIndexIds) {
        ValidationUtils.checkNull(interfaceIndexIds);
        // Copying into a new ArrayList before wrapping detaches the list from the caller, so later
        // changes to the argument don't show here, and the unmodifiable wrapper makes add or
        // remove through getInterfaceIndexIds throw UnsupportedOperationException.
        this.interfaceIndexIds = Collections.unmodifiableList(new ArrayList<>(interfaceIndexIds));
    }

    //
    // getters
    // --------------------------------------------------------------------------------------------

    public List<InterfaceIndexId> getInterfaceIndexIds() {
        return interfaceIndexIds;
    }

}
