package com.melritix.lanet.server.core.tech.flow.templatemgt;

import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;

/**
 * Component to track the template ids
 */
public interface TemplateIdManager {

    /**
     * get next available template id
     * @return is the next template ID
     */
    int getNextTemplateId(BandPath<String, ExporterId> bandPath);
}
