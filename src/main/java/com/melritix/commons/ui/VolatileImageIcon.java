package com.melritix.commons.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.VolatileImage;

import javax.swing.Icon;

/**
 * Caches the wrapped icon in a VolatileImage at the device scale of the graphics it is drawn into.
 * The logical size is fixed at construction.
 */
public final class VolatileImageIcon implements Icon {
	
	private final Icon icon;	
	private final int width;
	private final int height;	
	private VolatileImage image;
	
	public VolatileImageIcon(Icon icon) {
		if(icon == null) {
			throw new IllegalArgumentException("icon is null");
		}
		
		this.icon = icon;
		this.width = icon.getIconWidth();
		this.height = icon.getIconHeight();
	}
	
	 /**
     * <p>
     * Paints the icon.
     * </p>
     * <p>
     * The top-left corner of the icon is drawn at the point (x, y) in the
     * coordinate space of the graphics context <code>g</code>. The
     * {@code c} component is passed on to the wrapped icon.
     * </p>
     * <p>
     * The buffer follows the scale of the graphics transform to preserve
     * image quality.
     * </p>
     * 
     * @param c the component passed on to the wrapped icon
     * @param g the graphics context
     * @param x the X coordinate of the icon's top-left corner
     * @param y the Y coordinate of the icon's top-left corner
     */
	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		
		//
		// Get transform information
		//
		Graphics2D graphics = (Graphics2D)g;
		AffineTransform transform = graphics.getTransform();
		double scaleX = transform.getScaleX();
		double scaleY = transform.getScaleY();
		// The buffer size follows the current scale and is truncated. For example, a 15-pixel-wide
		// icon at scale 1.25 gives an 18-pixel buffer.
		int imageWidth = (int) (scaleX * width);
		int imageHeight = (int) (scaleY * height);
		
		//
		// Check if the image is the wrong size
		//
		if(image != null) {
			// When the scale changes, the old buffer is released and rebuilt at the new size.
			if(image.getWidth() != imageWidth || image.getHeight() != imageHeight) {
				// Scale change, NULL image to create new one below
                image.flush();
                image = null;
			}
		}
			
		// A VolatileImage can lose its contents at any time, so the draw repeats until it sticks.
		do {
			// Get graphics configuration
			GraphicsConfiguration gc = c.getGraphicsConfiguration();

			if(image == null) {
				// Create the buffer
				image = c.getGraphicsConfiguration().createCompatibleVolatileImage(imageWidth, imageHeight,
						Transparency.TRANSLUCENT);
				// 1 is the highest acceleration priority on the 0-to-1 scale.
				image.setAccelerationPriority(1);
				image.validate(gc);
				// The graphics configuration comes from c, so c must not be null here.
				paintIcon(c, image, scaleX, scaleY);
			} 
			else {
				// Check contents
				int valCode = image.validate(gc);

				// They lost it, fill buffer
				if (valCode != VolatileImage.IMAGE_OK) {
					paintIcon(c, image, scaleX, scaleY);
				}
			}

			// Draw image
			graphics.drawImage(image, x, y, x + width, y + height, 0, 0, imageWidth, imageHeight, null);

			// Check if we really made it to the screen
		} while (image.contentsLost()); // contentsLost() must always be checked after drawing
	}

	 /**
     * <p>
     * Paints the icon into the specified image.
     * </p>
     * <p>
     * Use a loop with {@link #image}.{@link VolatileImage#validate(GraphicsConfiguration) validate(gc)}, 
     * to make sure the contents were entirely copied to local memory.
     * </p>
     *
     * @param c the component passed on to the wrapped icon
     * @param image Image into which to draw.
     * @param scaleX X scale which should be applied to the icon.
     * @param scaleY Y scale which should be applied to the icon.
     */
    private void paintIcon(Component c, VolatileImage image, double scaleX, double scaleY) {
        
    	// Get a graphics to paint into the buffer
        Graphics2D imageGraphics = (Graphics2D) image.getGraphics();
        
        // Clear buffer to be transparent
        imageGraphics.setComposite(AlphaComposite.Src);
        // With Src, the fully transparent color replaces the old pixels rather than blending over
        // them, which clears the buffer.
        imageGraphics.setColor(new Color(0, 0, 0, 0));
        imageGraphics.fillRect(0, 0, image.getWidth(), image.getHeight());

        // This restores normal blending so the icon's own alpha is respected.
        imageGraphics.setComposite(AlphaComposite.SrcOver);

        // Apply the parent's scale
        imageGraphics.scale(scaleX, scaleY);

        // Need to paint the icon to the buffer
        icon.paintIcon(c, imageGraphics, 0, 0);

        // Free resources
        imageGraphics.dispose();
    }
    
    /**
     * <p>
     * Gets the width of this icon.
     * </p>
     * 
     * @return the width of the icon
     */
    @Override
    public int getIconWidth() {
    	// This is the logical size, not the scaled buffer size.
    	return width;
    }

    /**
     * <p>
     * Gets the height of this icon.
     * </p>
     * 
     * @return the height of the icon
     */
    @Override
    public int getIconHeight() {
    	return height;
    }
}
