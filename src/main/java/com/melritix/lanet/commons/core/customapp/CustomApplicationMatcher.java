/*
 * Visitor callbacks that CustomApplication.match invokes with whichever URL or classic definition
 * the application holds.
 */
package com.melritix.lanet.commons.core.customapp;

public interface CustomApplicationMatcher {

    boolean matchCustomApplicationUrlDefinition(CustomApplicationUrlDefinition urlDefinition);

    boolean matchCustomApplicationClassicDefinition(CustomApplicationClassicDefinition classicDefinition);
}
