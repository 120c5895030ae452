/*
 * Contract for keeping business hours per site. Implementations load and save the stored set,
 * close on shutdown, and look up a resource by its id, its site's id or its site's name. Lookup
 * failures are reported with a checked exception whose ErrorType tells the caller which rule
 * failed.
 */
package com.melritix.lanet.server.core.businesshours;

import java.util.List;

public interface BusinessHoursManager {

    void load();

    void save();

    void close();

    List<BusinessHoursResource> getAllResources();

    BusinessHoursResource getResource(String id) throws BusinessHoursInvalidOperationException;

    BusinessHoursResource getResourceBySiteId(String siteId) throws BusinessHoursInvalidOperationException;

    BusinessHoursResource getResourceBySiteName(String siteName) throws BusinessHoursInvalidOperationException;

    public static class BusinessHoursInvalidOperationException extends Exception {

        public static enum ErrorType {
            RESOURCE_NOT_FOUND,
            INVALID_TIME_SETTINGS,
            SITE_NOT_DEFINED,
            DUPLICATE_SITE_FOUND,
            NOT_SUPPORTED_ON_DEFAULT,
            RESOURCE_CANNOT_BE_CONVERTED,
        }

        private final ErrorType errorType;

        /**
         * Without a message, the enum constant's name becomes the exception message, for example
         * "RESOURCE_NOT_FOUND".
         */
        public BusinessHoursInvalidOperationException(ErrorType errorType) {
            super(errorType.toString());
            this.errorType = errorType;
        }

        public BusinessHoursInvalidOperationException(ErrorType errorType, String message) {
            super(message);
            this.errorType = errorType;
        }

        public ErrorType getErrorType() {
            return errorType;
        }
    }
}
