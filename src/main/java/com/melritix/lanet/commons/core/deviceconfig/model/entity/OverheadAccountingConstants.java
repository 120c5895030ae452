/*
 * Holds the permitted range for a user-defined overhead accounting offset, -127 to 127, and one
 * shared RangeValidator built from those bounds; the private constructor blocks instantiation.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.validator.RangeValidator;

public class OverheadAccountingConstants {

    public static final int MIN_USER_DEFINED_OFFSET = -127;
    public static final int MAX_USER_DEFINED_OFFSET = 127;

    private OverheadAccountingConstants() {}

    public static final RangeValidator<Integer> USER_DEFINED_OFFSET_VALIDATOR = new RangeValidator<>(MIN_USER_DEFINED_OFFSET, MAX_USER_DEFINED_OFFSET);

}
