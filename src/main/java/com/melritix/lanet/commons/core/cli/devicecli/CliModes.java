/*
 * Common supertype for mode constants; it adds nothing to Labeled.
 */
package com.melritix.lanet.commons.core.cli.devicecli;

import com.melritix.commons.util.Labeled;

public interface CliModes extends Labeled {
   
}
