/*
 * Recipient that carries sharing configs and a results URL, handed unchanged to
 * UnresolvedSharingRecipient, which EmailMessageTranslator resolves into addresses.
 */
package com.melritix.lanet.server.core.notifications;

import com.melritix.lanet.server.rest.reports.SharingConfig;

import java.util.Collection;

import net.jcip.annotations.Immutable;

@Immutable
public final class AttachmentRecipient extends UnresolvedSharingRecipient {

    public AttachmentRecipient(Collection<SharingConfig> sharingConfigs, String resultsUrl) {
        super(sharingConfigs, resultsUrl);
    }

}
