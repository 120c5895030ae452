/*
 * Renders a numeric table cell as a horizontal bar followed by its formatted value, building a new
 * panel on every call. getTableCellRendererComponent takes the bar image, the widths and the
 * number from a BarChartColumnValue. It tints the bar when the row is selected, stretches it to
 * the value's bar width, and right-aligns the text from parse within the column's value text area.
 * parse unwraps the value and hands the number to the ToStringParser given at construction. Any
 * other cell value, or a parse failure, gives a panel showing only "-".
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.ValidationUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.awt.image.ByteLookupTable;
import java.awt.image.LookupOp;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BarChartColumnTableCellRenderer<T extends Number & Comparable<T>> extends DefaultTableCellRenderer implements ToStringParserTableCellRenderer {

   private final static Logger LOGGER = LogManager.getLogger();

   private final static LookupOp COLOR_LOOKUP_OP;
   /**
    * Never added to a panel; it only supplies font metrics, so getStringWidth measures text in
    * this label's font.
    */
   private final JLabel renderLabel = new JLabel();
   /**
    * Bar width floor, added to the value text area width and 16 pixels of padding to give each
    * panel's minimum and preferred width.
    */
   private final int minBarChartWidth;
   private final ImageIcon barImage;
   private final ToStringParser<T> toStringParser;

   static {
      byte[] lookupArray = new byte[256];
      for (int i = 0; i<200;  i++) {
         lookupArray[i] = (byte) (256 - i);
      }
      final ByteLookupTable lookupTable = new ByteLookupTable(0, lookupArray);
      COLOR_LOOKUP_OP = new LookupOp(lookupTable, null);
   }

   public BarChartColumnTableCellRenderer(int minBarChartWidth, ImageIcon barImage, ToStringParser<T> toStringParser) {
      ValidationUtils.checkNull(toStringParser);
      ValidationUtils.checkNull(barImage);
      this.minBarChartWidth = minBarChartWidth;
      this.barImage = barImage;
      this.toStringParser = toStringParser;
   }

   /**
    * Used to work out how much left padding puts the value text flush with the right edge of the
    * text area.
    */
   public int getStringWidth(String string) {
      return renderLabel.getFontMetrics(renderLabel.getFont()).stringWidth(string);
   }

   @Override
   public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      // New components on each call mean no panel carries colors, icons or text over from a
      // previous cell.
      final JPanel panel = new JPanel(new GridBagLayout());
      final JLabel barLabel = new JLabel();
      final JLabel textLabel = new JLabel();

      // Set the colors
      if (isSelected) {
         panel.setForeground(table.getSelectionForeground());
         panel.setBackground(table.getSelectionBackground());
         barLabel.setForeground(table.getSelectionForeground());
         barLabel.setBackground(table.getSelectionBackground());
         textLabel.setForeground(table.getSelectionForeground());
         textLabel.setBackground(table.getSelectionBackground());
      } else {
         panel.setForeground(table.getForeground());
         panel.setBackground(table.getBackground());
         barLabel.setForeground(table.getForeground());
         barLabel.setBackground(table.getBackground());
         textLabel.setForeground(table.getForeground());
         textLabel.setBackground(table.getBackground());
      }

      //
      // Get the value to format
      //
      if (value!=null && value instanceof BarChartColumnValue) {
         BarChartColumnValue<T> barChartValue = (BarChartColumnValue) value;

         //
         // Convert ImageIcon to BufferedImage
         //
         final ImageIcon imageIcon = barChartValue.getBarImage();
         // Copies the icon into an ARGB buffer so its pixels can be read and rewritten without
         // touching the icon's own image.
         BufferedImage barChartImage = new BufferedImage(imageIcon.getIconWidth(), imageIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
         Graphics graphics = barChartImage.getGraphics();
         try {
            graphics.drawImage(imageIcon.getImage(), 0, 0, null);
         } finally {
            graphics.dispose();
         }

         //
         // Fancy colors when the row is selected
         //
         if (isSelected) {
            for(int x=0; x<imageIcon.getIconWidth(); x++) {
               for(int y=0; y<imageIcon.getIconHeight(); y++) {
                  int rgb = barChartImage.getRGB(x, y);
                  // Each channel, alpha included, becomes the pixel's value plus the selection
                  // background's value, and the & 0xff below keeps only the low 8 bits, so sums
                  // over 255 wrap: red 200 plus 100 gives 300, stored as 44.
                  int alpha = ((rgb >> 24) & 0xff) + table.getSelectionBackground().getAlpha();
                  int red = ((rgb >> 16) & 0xff) + table.getSelectionBackground().getRed();
                  int green = ((rgb >> 8) & 0xff) + table.getSelectionBackground().getGreen();
                  int blue = ((rgb) & 0xff) + table.getSelectionBackground().getBlue();
                  rgb = ((alpha & 0xff) << 24) |
                        ((red & 0xff) << 16) |
                        ((green & 0xff) << 8) |
                        ((blue & 0xff) << 0);
                  barChartImage.setRGB(x, y, rgb);
               }
            }
         }

         //
         // Output the bar chart
         //
         BufferedImage image = new BufferedImage(barChartValue.getBarAreaWidth(), imageIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
         graphics = image.getGraphics();
         try {
            // Draws the one-pixel-wide bar image at x = 0 up to barWidth - 1, giving a solid bar
            // barWidth pixels wide inside an image as wide as the whole bar area. The columns to
            // its right stay transparent, so bars for different values all start at the left.
            // Color.WHITE fills any transparent pixels of the bar image.
            for (int x = 0; x < barChartValue.getBarWidth(); x++) {
               graphics.drawImage(barChartImage, x, 0, Color.WHITE, barChartValue.getBarImage().getImageObserver());
            }
         } finally {
            graphics.dispose();
         }

         //
         // Set the icon
         //
         barLabel.setIcon(new ImageIcon(image));

         try {
            //
            // Set the text
            //
            final String text = parse(barChartValue.getValue());
            // Free space in the value text area. An area of 60 and a text of 40 give 20, which is
            // added to the text's base left inset of 8 so that the text ends at the area's right
            // edge. A text wider than the area makes this negative and shrinks that inset.
            final int textWidthDiff = barChartValue.getValueTextAreaWidth() - getStringWidth(text);
            textLabel.setText(text);
            final GridBagConstraints barLabelConstraints = new GridBagConstraints(
                  0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, table.getIntercellSpacing().width, 0, 0), 0, 0
            );
            panel.add(barLabel, barLabelConstraints);

            final GridBagConstraints textLabelConstraints = new GridBagConstraints(
                  1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 8 + textWidthDiff, 0, table.getIntercellSpacing().width), 0, 0
            );
            panel.add(textLabel, textLabelConstraints);

            // Set minimum and preferred size
            final Dimension size = panel.getPreferredSize();
            // A minimum bar width of 100 and a text area of 60 give 100 + 60 + 16 = 176; the
            // height stays the layout's preferred height.
            final int minWidth = minBarChartWidth + barChartValue.getValueTextAreaWidth() + 8 * 2;
            size.setSize(minWidth, size.getHeight());
            panel.setMinimumSize(size);
            panel.setPreferredSize(size);

            return panel;
         } catch (Exception e) {
            LOGGER.error("Unable to parse \"" + value + "\"", e);
         }
      }

      // Reached for null, for values that are not a BarChartColumnValue, and after a failed parse.
      textLabel.setText("-");
      panel.add(textLabel);
      return panel;
   }

   public int getMinBarChartWidth() {
      return minBarChartWidth;
   }

   public ImageIcon getBarImage() {
      return barImage;
   }

   public ToStringParser<T> getToStringParser() {
      return toStringParser;
   }

   @Override
   public String getNullValueString() {
      return toStringParser.getNullValueString();
   }

   /**
    * Accepts either a BarChartColumnValue, which is unwrapped to its number, or the bare value,
    * and passes it on with an unchecked cast to T.
    */
   @Override
   public String parse(Object value) throws Exception {
      if (value instanceof BarChartColumnValue) {
         BarChartColumnValue<T> barChartValue = (BarChartColumnValue) value;
         value = barChartValue.getValue();
      }
      return toStringParser.parse((T) value);
   }
}
