/*
 * Ranks advisories as INFO, WARNING or ERROR with levels 0, 1 and 2, maps a level back to its
 * constant, and supplies the matching Swing option-pane icon. On macOS the icon lookup briefly
 * switches the global UIManager look and feel to the cross-platform one, reads the icon, and puts
 * the previous look and feel back in a finally block, so the icon is taken from the cross-platform
 * set.
 */
package com.melritix.lanet.commons.core.advisory;

import com.jidesoft.utils.SystemInfo;

import javax.swing.Icon;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum Severity {
    INFO(0),
    WARNING(1),
    ERROR(2);

    private int level;
    private static final Logger LOGGER = LogManager.getLogger();

    Severity(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Scans the three constants in order; any level other than 0, 1 or 2, for example 3, ends in
     * IllegalArgumentException rather than a null result.
     */
    public static Severity getSeverityByLevel(int level) {
        for (Severity severity : Severity.values()) {
            if (severity.getLevel() == level) {
                return severity;
            }
        }
        throw new IllegalArgumentException("No Severity with level: " + level);
    }

    public Icon getIcon() {
        return getIcon(this);
    }

    public static Icon getIcon(Severity severity) {
        Icon icon = null;
        LookAndFeel lookAndFeel = null;

        boolean isMac = SystemInfo.isMacOSX();

        try {
            if (isMac) {
                // Captured before the switch so the finally block can restore it.
                lookAndFeel = UIManager.getLookAndFeel();
                try {
                    // If switching fails the error is only logged, and the icon is then read from
                    // the current look and feel.
                    UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
                } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
                    LOGGER.error("", e);
                }
            }
            switch (severity) {
                case INFO:
                    icon = UIManager.getIcon("OptionPane.informationIcon");
                    break;
                case WARNING:
                    icon = UIManager.getIcon("OptionPane.warningIcon");
                    break;
                case ERROR:
                    icon = UIManager.getIcon("OptionPane.errorIcon");
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported severity: " + severity);
            }
        } finally {
            if (isMac) {
                try {
                    // Runs even when the switch throws, so the look and feel captured before the
                    // lookup is restored; a failure here is logged, not passed on.
                    UIManager.setLookAndFeel(lookAndFeel);
                } catch (UnsupportedLookAndFeelException e) {
                    LOGGER.error("", e);
                }
            }
        }
        return icon;
    }
}
