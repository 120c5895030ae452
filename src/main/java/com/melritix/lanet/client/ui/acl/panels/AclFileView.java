/*
 * Gives a file chooser a custom icon and the type label "ACL File" for files whose extension, as
 * returned by AclUtility.getExtension, equals "acl". For every other file, and for every name,
 * description and traversal query, it returns null so the chooser falls back to its default view.
 */
package com.melritix.lanet.client.ui.acl.panels;

import com.melritix.lanet.client.core.acl.util.AclUtility;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.filechooser.FileView;

public class AclFileView extends FileView {

    /**
     * Loaded once when the view is constructed and shared by every matching file that getIcon is
     * asked about.
     */
    ImageIcon sdfIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png");

    public String getName(File f) {
        return null; //let file chooser determine name
    }

    public String getDescription(File f) {
        return null; //let file chooser determine description
    }

    public Boolean isTraversable(File f) {
        return null; //let file chooser determine whether to traverse
    }

    public String getTypeDescription(File f) {
        // The test is an exact, case-sensitive equals, so a file only gets the custom label when
        // getExtension returns exactly "acl".
        String extension = AclUtility.getExtension(f);
        String type = null;

        if (extension != null) {
            if (extension.equals("acl")) {
                type = "ACL File";
            }
        }
        return type;
    }

    public Icon getIcon(File f) {
        String extension = AclUtility.getExtension(f);
        Icon icon = null;

        if (extension != null) {
            if (extension.equals("acl")) {
                icon = sdfIcon;
            }
        }
        // A null result makes the chooser draw its normal icon for that file.
        return icon;
    }
}
