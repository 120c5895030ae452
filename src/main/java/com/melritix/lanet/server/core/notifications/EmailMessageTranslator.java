/*
 * Base for email translators. It turns a recipient into a list of addresses and leaves building
 * the MessageContent body to subclasses. Addresses are resolved from the recipient's sharing
 * configs against the users and groups that UserIdManager holds at the time of the call.
 */
package com.melritix.lanet.server.core.notifications;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.email.Address;
import com.melritix.lanet.commons.email.MessageContent;
import com.melritix.lanet.server.core.userid.UserIdManager;
import com.melritix.lanet.server.rest.reports.SharingConfig;
import com.melritix.lanet.server.rest.reports.SharingConfigUtils;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class EmailMessageTranslator extends MessageTranslator<List<Address>, MessageContent> {

    private final UserIdManager userIdManager;

    public EmailMessageTranslator(NotificationKeyType notificationKeyType, UserIdManager userIdManager) {
        super(notificationKeyType, DeliveryKeyType.EMAIL);
        ValidationUtils.checkNull(userIdManager);
        this.userIdManager = userIdManager;
    }

    @Override
    public List<Address> parseTargetFromRecipient(Recipient recipient)  {
        // Only UnresolvedSharingRecipient subtypes such as AttachmentRecipient are resolved. Any
        // other recipient, or null, yields null, which EmailNotifier rejects as having no valid
        // addresses. The user and group maps are read anew on every call.
        if (recipient != null && recipient instanceof UnresolvedSharingRecipient) {
            Collection<SharingConfig> sharingConfigs = ((UnresolvedSharingRecipient) recipient).getSharingConfigs();
            Set<String> emailAddress = SharingConfigUtils.resolveSharingConfigToEmailAddress(
                    sharingConfigs, userIdManager.getUserMap().values(), userIdManager.getGroupMap().values());
            // Each resolved string becomes one Address; since the source is a Set, no address
            // appears twice.
            return emailAddress.stream().map(Address::new).collect(Collectors.toList());
        }

        return null;
    }
}
