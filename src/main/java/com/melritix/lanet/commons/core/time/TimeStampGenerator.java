/*
 * Single-method source of the current time as a long millisecond value.
 */
package com.melritix.lanet.commons.core.time;

public interface TimeStampGenerator
{
    public long getCurrentTime();

}
