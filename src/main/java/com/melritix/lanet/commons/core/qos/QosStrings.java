/*
 * Holds shared display text for policy states; the private constructor blocks instances.
 */
package com.melritix.lanet.commons.core.qos;

public class QosStrings
{
    public static String NO_POLICY = "No Policy";
    public static String MULTIPLE_POLICIES = "Multiple Policies";

    private QosStrings()
    {

    }
}
