/*
 * Holds one bar chart cell: the number, a one-pixel-wide bar image, and the column statistics that
 * it delegates to for the bar area width, text area width and maximum value. The constructor
 * derives the bar width in pixels from the value's share of the maximum, and compareTo orders
 * cells by the number alone.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.util.ValidationUtils;

import javax.swing.ImageIcon;

import net.jcip.annotations.Immutable;

/**
 * Value of a bar chart cell in a JTable, holding the value, the bar image and the computed bar width
 */
@Immutable
public class BarChartColumnValue<T extends Number & Comparable<T>> implements BarChartColumnStats<T>, Comparable<BarChartColumnValue<T>> {
   private final T value;
   private final ImageIcon barImage;
   private final BarChartColumnStats<T> barChartColumnStats;
   private final int barWidth;

   public BarChartColumnValue(T value, ImageIcon barImage, BarChartColumnStats<T> barChartColumnStats) {
      ValidationUtils.checkNull(value);
      ValidationUtils.checkNull(barImage);
      ValidationUtils.checkNull(barChartColumnStats);
      // The renderer draws this image once per pixel of bar width, so it must be exactly one pixel
      // wide.
      if (barImage.getIconWidth()!=1) {
         throw new IllegalArgumentException("barImage does not have a width of 1 pixel");
      }
      this.value = value;
      this.barImage = barImage;
      this.barChartColumnStats = barChartColumnStats;

      //
      // Compute barWidth
      //
      double doubleValue = value.doubleValue();
      // Values above the maximum are capped, so they fill the bar area instead of going past it.
      if (doubleValue > this.barChartColumnStats.getMaxValue().doubleValue()) {
         // limit the value to the max value
         doubleValue = this.barChartColumnStats.getMaxValue().doubleValue();
      }
      final double pct = doubleValue / this.barChartColumnStats.getMaxValue().doubleValue();
      final double barWidth = this.barChartColumnStats.getBarAreaWidth() * pct;
      // A nonzero bar narrower than one pixel is raised to 1, and any other width is truncated.
      // With an area of 200 and a maximum of 1000, a value of 3 gives 0.6 and so 1, and 505 gives
      // 101. A maximum of 0 with a value of 0 or more makes the ratio NaN, which casts to 0.
      this.barWidth = barWidth > 0 && barWidth < 1 ? 1 : (int) barWidth;
   }

   @Override
   public int getBarAreaWidth() {
      return barChartColumnStats.getBarAreaWidth();
   }

   public ImageIcon getBarImage() {
      return barImage;
   }

   public int getBarWidth() {
      return barWidth;
   }

   @Override
   public int getValueTextAreaWidth() {
      return barChartColumnStats.getValueTextAreaWidth();
   }

   @Override
   public T getMaxValue() {
      return barChartColumnStats.getMaxValue();
   }

   public T getValue() {
      return value;
   }

   @Override
   public int compareTo(BarChartColumnValue<T> o) {
      // A null argument sorts before every value.
      if (o == null) {
         return 1;
      }
      if (getValue().doubleValue() > o.getValue().doubleValue()) {
         return 1;
      } else if (getValue().doubleValue() < o.getValue().doubleValue()) {
         return -1;
      } else {
         return 0;
      }
   }
}
