/*
 * Static helpers that resolve sharing configs to email addresses, check configs against the known
 * users and groups, and split configs by whether they ask for attachments. Email configs
 * contribute their address directly; active directory configs are resolved by exact name match
 * against users and groups combined, then expanded to every email address of each match. Results
 * are sets, so an address reached through several configs appears once.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.userid.UserIdInfo;
import com.melritix.lanet.server.core.userid.UserIdManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SharingConfigUtils {
    private static final Logger LOGGER = LogManager.getLogger();

    public static Set<String> resolveSharingConfigToEmailAddress(Collection<SharingConfig> sharingConfigs, Collection<UserIdInfo> users, Collection<UserIdInfo> groups) throws IllegalArgumentException {
        ValidationUtils.checkNull(sharingConfigs);
        ValidationUtils.checkNull(users);
        ValidationUtils.checkNull(groups);

        // Users and groups are searched together, so a name shared by a user and a group
        // contributes the addresses of both.
        Collection<UserIdInfo> allADEntities = new ArrayList<>();
        allADEntities.addAll(users);
        allADEntities.addAll(groups);

        Set<String> totalEmailAddresses = new HashSet<>();

        for (SharingConfig sharingConfig : sharingConfigs) {
            SharingType type = sharingConfig.getType();
            switch (type) {
                case EMAIL:
                    // The cast assumes each config's type matches its subclass, as
                    // SharingConfigFactory builds them; a mismatched pair throws
                    // ClassCastException.
                    String emailAddress = ((EmailConfig)sharingConfig).getAddress();
                    totalEmailAddresses.add(emailAddress);
                    break;
                case ACTIVE_DIRECTORY:
                    String username = ((ActiveDirectoryConfig)sharingConfig).getEntityName();

                    List<UserIdInfo> filteredUsers = SharingConfigUtils.filterUserIdInfoOnName(allADEntities, username);
                    Set<String> userEmails = extractEmailsFromUserIdInfo(filteredUsers);
                    // An entity with no match or no addresses is only logged; resolution
                    // continues, so the result can be empty without an error.
                    if(userEmails.isEmpty()){
                        LOGGER.info("There is no emails associated with LDAP entity: " + username);
                    }
                    totalEmailAddresses.addAll(userEmails);

                    break;
                default:
                    throw new IllegalArgumentException("SharingType is not supported: " + type.getStringValue());
            }
        }

        return totalEmailAddresses;
    }

    public static boolean isValidConfig(SharingConfig sharingConfig, UserIdManager userIdManager) {
        ValidationUtils.checkNull(sharingConfig);
        ValidationUtils.checkNull(userIdManager);

        SharingType type = sharingConfig.getType();
        switch (type) {
            case EMAIL:
                EmailConfig emailConfig = (EmailConfig) sharingConfig;
                // Email configs are accepted without any check here.
                return true;
            case ACTIVE_DIRECTORY:
                ActiveDirectoryConfig userConfig = (ActiveDirectoryConfig) sharingConfig;
                Collection<UserIdInfo> allADEntities = new ArrayList<>();
                // The combined user and group collection is rebuilt from userIdManager on every
                // call, so validity reflects the maps at that moment.
                allADEntities.addAll(userIdManager.getUserMap().values());
                allADEntities.addAll(userIdManager.getGroupMap().values());
                return userConfig.isValid(allADEntities);
            default:
                return false;
        }
    }

    public static Set<String> extractEmailsFromUserIdInfo(Collection<UserIdInfo> userIdInfos) {
        ValidationUtils.checkNull(userIdInfos);
        Set<String> emails = new HashSet<>();
        for (UserIdInfo userIdInfo : userIdInfos) {
            emails.addAll(userIdInfo.getEmailAddresses());
        }
        return emails;
    }

    /**
     * Results are appended to the two caller-supplied collections, which are not cleared; each
     * config lands in exactly one of them.
     */
    public static void separateAttachmentConfigs(Collection<SharingConfig> sharingConfigs, Collection<SharingConfig> attachmentConfigs, Collection<SharingConfig> nonAttachmentConfigs) {
        ValidationUtils.checkNull(sharingConfigs);
        ValidationUtils.checkNull(attachmentConfigs);
        ValidationUtils.checkNull(nonAttachmentConfigs);

        sharingConfigs.forEach(sharingConfig -> {
            // A config with attachPdf true and attachCsv null goes to attachmentConfigs; both null
            // or false sends it to nonAttachmentConfigs, since Boolean.TRUE.equals treats null as
            // false.
            if (Boolean.TRUE.equals(sharingConfig.getAttachPdf()) || Boolean.TRUE.equals(sharingConfig.getAttachCsv())) {
                attachmentConfigs.add(sharingConfig);
            } else {
                nonAttachmentConfigs.add(sharingConfig);
            }
        });
    }

    private static List<UserIdInfo> filterUserIdInfoOnName(Collection<UserIdInfo> userIds, String name) {
        ValidationUtils.checkNull(userIds);
        // Name matching uses String.equals, so it is exact and case-sensitive: "Sales" does not
        // match "sales".
        return userIds.stream().filter(u -> u.getName().equals(name)).collect(Collectors.toList());
    }
}
