/*
 * Carries one NbarEasyQosSystemMapping as a command result that can also be handed back as a node
 * result; the constructor runs ValidationUtils.checkNull on it before storing it.
 */
package com.melritix.lanet.remote.netflow.result;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.server.core.tech.netflow.task.NbarEasyQosSystemMapping;

public class NFNbarEasyQosQueryResult implements CommandResult, NodeResult
{
    /**
     * Set once in the constructor and never replaced, and the getter returns this same reference
     * without copying it.
     */
    private final NbarEasyQosSystemMapping nbarEasyQosSystemMapping;

    public NFNbarEasyQosQueryResult(NbarEasyQosSystemMapping nbarEasyQosSystemMapping)
    {
        ValidationUtils.checkNull(nbarEasyQosSystemMapping);

        this.nbarEasyQosSystemMapping = nbarEasyQosSystemMapping;
    }

    public NbarEasyQosSystemMapping getNbarEasyQosSystemMapping()
    {
        return this.nbarEasyQosSystemMapping;
    }
}
