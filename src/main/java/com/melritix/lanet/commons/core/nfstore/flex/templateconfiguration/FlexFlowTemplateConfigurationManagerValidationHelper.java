/*
 * Declares an empty class with no fields or methods.
 */
package com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration;

public class FlexFlowTemplateConfigurationManagerValidationHelper {
}
