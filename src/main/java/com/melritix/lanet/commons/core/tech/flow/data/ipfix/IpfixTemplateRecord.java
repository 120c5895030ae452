/*
 * Marker type for IPFIX template records; it adds nothing to TemplateRecord.
 */
package com.melritix.lanet.commons.core.tech.flow.data.ipfix;

import com.melritix.lanet.commons.core.tech.flow.data.flexible.TemplateRecord;

public interface IpfixTemplateRecord extends TemplateRecord {

}
