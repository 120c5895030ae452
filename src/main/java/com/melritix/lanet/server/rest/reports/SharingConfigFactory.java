/*
 * Turns a SharingConfigResponse into the matching concrete SharingConfig, choosing the subclass
 * from the response's type string and passing its value and attachment settings unchanged.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.SharingConfigResponse;

import javax.mail.internet.AddressException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SharingConfigFactory {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final SharingTypeStringer SHARING_TYPE_CONVERTER = new SharingTypeStringer();

    public static SharingConfig getSharingConfig(SharingConfigResponse pojoConfig) throws AddressException, ConversionException {
        ValidationUtils.checkNull(pojoConfig);

        SharingType sharingType = null;

        // Matching is case-insensitive, so "EMAIL" and "email" both select EMAIL; an unknown or
        // null type string throws ConversionException from the stringer before the switch.
        sharingType = SHARING_TYPE_CONVERTER.fromString(pojoConfig.getType());
        switch (sharingType) {
            case EMAIL:
                return new EmailConfig(pojoConfig.getValue(), pojoConfig.getAttachPdf(), pojoConfig.getPdfLimit(), pojoConfig.getAttachCsv());
            case ACTIVE_DIRECTORY:
                return new ActiveDirectoryConfig(pojoConfig.getValue(), pojoConfig.getAttachPdf(), pojoConfig.getPdfLimit(), pojoConfig.getAttachCsv());
            // Reached only by a SharingType constant with no case above, so adding a constant
            // without a case here makes conversion fail.
            default:
                throw new ConversionException(sharingType.getStringValue() + " is not supported.");
        }
    }
}
