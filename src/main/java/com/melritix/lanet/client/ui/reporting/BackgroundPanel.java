package com.melritix.lanet.client.ui.reporting;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * A panel that paints an image behind its children, such as the report header banner. Without an
 * image it paints like a plain panel.
 */
public class BackgroundPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /** The image is stretched to the panel's size. */
    public static final int SCALED = 0;
    /** The image is repeated across the panel from its top left corner. */
    public static final int TILED = 1;
    /** The image is drawn once at its own size at the top left corner. */
    public static final int ACTUAL = 2;

    private final Image image;
    private final int style;

    public BackgroundPanel(Image image) {
        this(image, SCALED);
    }

    public BackgroundPanel(Image image, int style) {
        if (style < SCALED || style > ACTUAL) {
            throw new IllegalArgumentException("unknown style: " + style);
        }
        this.image = image;
        this.style = style;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (image == null) {
            return;
        }
        switch (style) {
            case SCALED:
                g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
                break;
            case TILED:
                final int imageWidth = image.getWidth(this);
                final int imageHeight = image.getHeight(this);
                if (imageWidth <= 0 || imageHeight <= 0) {
                    return;
                }
                for (int x = 0; x < getWidth(); x += imageWidth) {
                    for (int y = 0; y < getHeight(); y += imageHeight) {
                        g.drawImage(image, x, y, this);
                    }
                }
                break;
            default:
                g.drawImage(image, 0, 0, this);
                break;
        }
    }
}
