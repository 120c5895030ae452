/*
 * Two license modes, normal and upgrade, with no data attached.
 */
package com.melritix.lanet.commons.core.license.jprotection;

public enum LicenseUpgradeMode {
    NORMAL(), UPGRADE();
}
