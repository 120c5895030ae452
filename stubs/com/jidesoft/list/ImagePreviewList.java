// Stand-in for JIDE's com.jidesoft.list.ImagePreviewList (commercial JIDE Grids, not served by Maven
// Central): a list of DefaultPreviewImageIcons drawn as images scaled into a fixed cell size, with
// the title under each image (show details 0) or the title and the image's size (other values).
package com.jidesoft.list;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.util.Map;
import java.util.WeakHashMap;

public class ImagePreviewList extends JList<Object> {

    private Dimension cellDimension = new Dimension(100, 100);
    private int showDetails;
    private final Map<DefaultPreviewImageIcon, ImageIcon> scaled = new WeakHashMap<>();

    public ImagePreviewList() {
        setLayoutOrientation(VERTICAL);
        setCellRenderer(new PreviewRenderer());
    }

    public void setCellDimension(Dimension cellDimension) {
        this.cellDimension = cellDimension;
        scaled.clear();
        setFixedCellWidth(cellDimension.width);
        setFixedCellHeight(cellDimension.height);
        repaint();
    }

    public void setShowDetails(int showDetails) {
        this.showDetails = showDetails;
        repaint();
    }

    private class PreviewRenderer extends DefaultListCellRenderer {
        PreviewRenderer() {
            setHorizontalAlignment(CENTER);
            setHorizontalTextPosition(CENTER);
            setVerticalTextPosition(BOTTOM);
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof DefaultPreviewImageIcon) {
                DefaultPreviewImageIcon preview = (DefaultPreviewImageIcon) value;
                ImageIcon icon = preview.getImageIcon();
                String title = preview.getTitle() == null ? "" : preview.getTitle();
                label.setText(showDetails == 0 ? title : title + " (" + icon.getIconWidth() + "x" + icon.getIconHeight() + ")");
                label.setIcon(scaled.computeIfAbsent(preview, p -> fit(icon, label.getFontMetrics(label.getFont()).getHeight())));
            }
            return label;
        }

        /** The icon shrunk, keeping its proportions, to leave room for a text line in the cell. */
        private ImageIcon fit(ImageIcon icon, int textHeight) {
            int room = Math.max(1, cellDimension.height - textHeight - 6);
            double scale = Math.min(1.0, Math.min((double) (cellDimension.width - 6) / Math.max(1, icon.getIconWidth()),
                    (double) room / Math.max(1, icon.getIconHeight())));
            return scale >= 1.0 || icon.getImage() == null ? icon : new ImageIcon(icon.getImage().getScaledInstance(
                    Math.max(1, (int) (icon.getIconWidth() * scale)), Math.max(1, (int) (icon.getIconHeight() * scale)), Image.SCALE_SMOOTH));
        }
    }
}
