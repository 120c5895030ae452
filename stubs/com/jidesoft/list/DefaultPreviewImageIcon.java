// Stand-in for JIDE's com.jidesoft.list.DefaultPreviewImageIcon (commercial JIDE Grids, not served by
// Maven Central): an image with a title, as shown by ImagePreviewList.
package com.jidesoft.list;

import javax.swing.ImageIcon;

public class DefaultPreviewImageIcon {

    private final ImageIcon imageIcon;
    private String title;

    public DefaultPreviewImageIcon(ImageIcon imageIcon) {
        this.imageIcon = imageIcon;
    }

    public ImageIcon getImageIcon() {
        return imageIcon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return title;
    }
}
