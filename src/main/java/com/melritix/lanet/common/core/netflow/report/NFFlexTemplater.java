/*
 * Empty marker type that the report templater classes implement.
 */
package com.melritix.lanet.common.core.netflow.report;

public abstract interface NFFlexTemplater
{
}
