/*
 * Enumerates the states a test can show, pairing each with a display label and a Swing icon that
 * the UI can render directly. Icons other than PENDING's are loaded from the UI image resources
 * through SDFIconsFactory when the enum is first initialised.
 */
package com.melritix.lanet.commons.core.tests;

import com.melritix.commons.ui.RectIcon;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import javax.swing.Icon;

public enum TestStatus
{
    /**
     * PENDING has an empty label and a 16 by 16 RectIcon in place of an image, so it has no
     * resource to load.
     */
    PENDING("", new RectIcon(16, 16)),
    TESTING("Testing", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/hourglass.png")),
    SUCCEEDED("Succeeded", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_success.png")),
    WARNING("Warning", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_warning.png")),
    /**
     * UNSUPPORTED and SKIPPED use the same status_skipped image and differ only in their labels.
     */
    UNSUPPORTED("Not supported", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_skipped.png")),
    FAILED("Failed", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_failure.png")),
    SKIPPED("Skipped", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_skipped.png"));

    private final String displayName;
    private final Icon icon;

    TestStatus(String displayName, Icon icon)
    {
        // These checks run once per constant during enum initialisation, so if getImageIcon yields
        // null for any image, the IllegalArgumentException makes the whole TestStatus class fail
        // to initialise.
        if (displayName == null)
        {
            throw new IllegalArgumentException("displayName is null");
        }
        if (icon == null)
        {
            throw new IllegalArgumentException("icon is null");
        }
        this.displayName = displayName;
        this.icon = icon;
    }

    public Icon getIcon()
    {
        return icon;
    }

    public String getDisplayName()
    {
        return displayName;
    }
}
