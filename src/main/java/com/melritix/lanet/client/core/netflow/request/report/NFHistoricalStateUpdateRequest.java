/*
 * Holds an NFHistoricalStateBean together with the source and command type kept by NFRequest. The
 * bean is passed to ValidationUtils.checkNull before it is stored.
 */
package com.melritix.lanet.client.core.netflow.request.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.event.NFHistoricalStateBean;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.remote.netflow.request.NFRequest;

public class NFHistoricalStateUpdateRequest extends NFRequest {
    private final NFHistoricalStateBean bean;


    public NFHistoricalStateUpdateRequest(Object source, NFCommands type, NFHistoricalStateBean bean) {
        super(source, type);
        // The bean is checked only after super(...) because a Java constructor must call super
        // first.
        ValidationUtils.checkNull(bean);
        this.bean = bean;
    }

    public NFHistoricalStateBean getBean() {
        return bean;
    }
}
