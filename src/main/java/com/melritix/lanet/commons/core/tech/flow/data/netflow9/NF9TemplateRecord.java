/*
 * Common NetFlow v9 type for both template record kinds; declares no members.
 */
package com.melritix.lanet.commons.core.tech.flow.data.netflow9;

import com.melritix.lanet.commons.core.tech.flow.data.flexible.TemplateRecord;

public interface NF9TemplateRecord extends TemplateRecord {
}
