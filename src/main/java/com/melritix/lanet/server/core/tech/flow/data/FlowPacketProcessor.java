/*
 * Processor that, beyond data records, also receives template records and templates, covering each
 * kind of structure a packet yields.
 */
package com.melritix.lanet.server.core.tech.flow.data;

import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.data.flexible.TemplateRecord;

public interface FlowPacketProcessor extends DataRecordProcessor {

    void processTemplateRecord(TemplateRecord templateRecord);

    void processTemplate(Template template);

}
