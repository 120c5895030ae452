/*
 * Holds a default-config rank of -1, the same value as
 * AlertIdentifierConfig.DEFAULT_INSTANCE_RANK.
 */
package com.melritix.lanet.server.core.alerts2;

public class AlertIdentifierConfigUtils
{
    private AlertIdentifierConfigUtils()
    {
    }

    public static int DEFAULT_ALERT_CONFIG_RANK = -1;
}
