/*
 * Lists the license actions that can be requested; LicenseOperationException and its subtypes
 * carry one to say which action failed.
 */
package com.melritix.lanet.commons.core.license.jprotection;

public enum LicenseOperation {
    GET_LICENSE_STATUS,
    GET_OFFLINE_ACTIVATION_INFO,
    GET_OFFLINE_DEACTIVATION_INFO,
    INSTALL,
    INSTALL_BUNDLED_TRIAL,
    DELETE,
    APPLY,
    ONLINE_ACTIVATE,
    OFFLINE_ACTIVATE,
    ONLINE_DEACTIVATE,
    OFFLINE_DEACTIVATE,
    SWITCH_MODE,
    GET_CONTACT_INFO,
    SAVE_CONTACT_INFO
}
