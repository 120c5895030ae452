/*
 * Common supertype of Interface and Network, giving each a short display string.
 */
package com.melritix.lanet.commons.core.networktopology;

import java.io.Serializable;

public interface Node extends Serializable {

    public String getPrettyString();

}
