/*
 * Narrows the flexible template set contract so that an IPFIX template set hands out
 * IPFIX-specific template records, which callers can read without casting.
 */
package com.melritix.lanet.server.core.tech.flow.data.ipfix;

import com.melritix.lanet.commons.core.tech.flow.data.ipfix.IpfixTemplateRecord;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.data.flexible.FlexibleTemplateSet;

import java.util.Collection;

public interface IpfixTemplateSet extends FlexibleTemplateSet {

    @Override
    Collection<? extends IpfixTemplateRecord> getTemplateRecords(PacketErrorHandler errorHandler);

}
