/*
 * Converts ServiceNow global courier settings between the storage form and the in-memory
 * ServiceNowGlobalCourierConfiguration, in both directions. Reading from storage drops each option
 * whose name or value is null and reports it to one of two batching WARN loggers configured with a
 * one-minute interval. Writing to storage copies every option one for one with no filtering. The
 * methods are static and share no state beyond the two loggers.
 */
package com.melritix.lanet.server.servicenow;

import com.melritix.commons.log.BatchingItemLogger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.servicenow.ServiceNowGlobalCourierStorageConfiguration;
import com.melritix.lanet.server.core.alerts2.servicenow.ServiceNowGlobalStorageFieldOption;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceNowGlobalCourierStorageConverter {

    private static final Logger CONFIG_LOGGER = LogManager.getLogger();
    /**
     * Items added here are batched and logged at WARN with the message pattern shown, using an
     * interval of 60000 ms. The value-missing logger below works the same way.
     */
    private static final BatchingItemLogger NO_FIELD_PROVIDED_LOGGER = new BatchingItemLogger(new BatchingItemLogger.BatchingItemLoggerConfigBuilder(
        ServiceNowGlobalCourierStorageConverter.CONFIG_LOGGER, Level.WARN, "=[No fieldName was provided: {}]",
        Duration.ofMinutes(1L).toMillis()).build());
    private static final BatchingItemLogger NO_VALUE_PROVIDED_LOGGER = new BatchingItemLogger(new BatchingItemLogger.BatchingItemLoggerConfigBuilder(
        ServiceNowGlobalCourierStorageConverter.CONFIG_LOGGER, Level.WARN, "=[No value was provided: {}]",
        Duration.ofMinutes(1L).toMillis()).build());


        /**
         * Builds a configuration from stored options in their stored order. For example, three
         * stored options where the second has a null value yield a configuration with two options
         * and one warning item.
         */
        public static ServiceNowGlobalCourierConfiguration convertStorageToFieldOptions(ServiceNowGlobalCourierStorageConfiguration globalCourierStorageConfiguration) {
            ValidationUtils.checkNull(globalCourierStorageConfiguration);
    
            List<ServiceNowGlobalFieldOption> fieldOptions = new ArrayList<>();
            for (ServiceNowGlobalStorageFieldOption storageFieldOption : globalCourierStorageConfiguration.getFieldOptions()) {
                ServiceNowGlobalFieldOption globalFieldOption = convertStorageToFieldOption(storageFieldOption);
                // A null result means the option lacked a name or value and was already logged, so
                // it is skipped rather than added.
                if (globalFieldOption != null) {
                    fieldOptions.add(globalFieldOption);
                }
            }
    
            return new ServiceNowGlobalCourierConfiguration(fieldOptions);
        }
    
    
        /**
         * Returns null instead of failing when a name or value is missing. The name is checked
         * first, so an option lacking both is reported only to the field-name logger.
         */
        private static ServiceNowGlobalFieldOption convertStorageToFieldOption(ServiceNowGlobalStorageFieldOption storageFieldOption) {
            ValidationUtils.checkNull(storageFieldOption);
    
            String fieldName = storageFieldOption.getFieldName();
            if (fieldName == null) {
                ServiceNowGlobalCourierStorageConverter.NO_FIELD_PROVIDED_LOGGER.addItem(storageFieldOption.toString());
                return null;
            }
    
            String value = storageFieldOption.getValue();
            if (value == null) {
                ServiceNowGlobalCourierStorageConverter.NO_VALUE_PROVIDED_LOGGER.addItem(storageFieldOption.toString());
                return null;
            }
    
            return new ServiceNowGlobalFieldOption(fieldName, value);
        }
    
    
        /**
         * Builds a fresh storage configuration. Unlike the read path it does no null filtering, so
         * names and values are written exactly as the options hold them.
         */
        public static ServiceNowGlobalCourierStorageConfiguration convertFieldOptionsToStorage(ServiceNowGlobalCourierConfiguration globalCourierConfigsToWrite) {
            ValidationUtils.checkNull(globalCourierConfigsToWrite);
    
            ServiceNowGlobalCourierStorageConfiguration globalCourierStorageConfiguration = new ServiceNowGlobalCourierStorageConfiguration();
    
            List<ServiceNowGlobalStorageFieldOption> globalStorageFieldOptions = new ArrayList<>();
            for (ServiceNowGlobalFieldOption globalFieldOption : globalCourierConfigsToWrite.getFieldOptions()) {
                ServiceNowGlobalStorageFieldOption storageFieldOption = convertFieldOptionToStorage(globalFieldOption);
                globalStorageFieldOptions.add(storageFieldOption);
            }
            globalCourierStorageConfiguration.setFieldOptions(globalStorageFieldOptions);
    
            return globalCourierStorageConfiguration;
        }
    
        private static ServiceNowGlobalStorageFieldOption convertFieldOptionToStorage(ServiceNowGlobalFieldOption globalFieldOption) {
            ValidationUtils.checkNull(globalFieldOption);
    
            return new ServiceNowGlobalStorageFieldOption(globalFieldOption.getFieldName(), globalFieldOption.getValue());
        }

}
