/*
 * Serializable pairing of one CoS value with its DSCP values, given both as a list and as text.
 */
package com.melritix.lanet.commons.core.lan;

import java.io.Serializable;
import java.util.List;

public interface CosToDscpMapping extends Serializable {

    int getCosValue();

    List<Integer> getDscpValues();

    String getDscpStringValue();
}
