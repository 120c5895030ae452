/*
 * Combines DnsSettingsManager with OobReplicable, both type arguments Boolean, in one interface.
 */
package com.melritix.lanet.commons.core.dns;

import com.melritix.lanet.commons.core.replication.OobReplicable;

public interface OobReplicableDnsSettingsManager extends DnsSettingsManager, OobReplicable<Boolean, Boolean> {

}
