package com.melritix.lanet.server.core.security.saml;

/**
 * This exception is thrown when the requested SamlSettings object is not found.
 */
public class SamlSettingsNotFoundException extends Exception {
}
