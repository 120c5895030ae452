/*
 * Renders bit-rate flow fields as right-aligned, formatted rates. Depending on the field type it
 * uses NFResources.formatBPS or formatBPSChart, and it converts medianet byte rates to kbps first.
 * Invalid or unsupported values show "-" or "N/A".
 */
package com.melritix.lanet.commons.ui.netflow.renderer;

import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFAvcPerfRate;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFBitRate;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultLongValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFIngressBitRate;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMedianetBitRateValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMedianetLongValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPeakBitRate;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FFBitRateCellRenderer extends DefaultTableCellRenderer {
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Alignment is set once here and persists for every cell this reused component renders.
   */
  public FFBitRateCellRenderer() {

    // Right justify
    setHorizontalAlignment(SwingConstants.RIGHT);
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    if (isSelected) {
      setForeground(table.getSelectionForeground());
      super.setBackground(table.getSelectionBackground());
    } else {
      setForeground(table.getForeground());
      setBackground(table.getBackground());
    }

    // The Double from getObjectValue is unboxed, so these fields must carry a non-null rate.
    if (null != value && value instanceof FFBitRate) {
      FFBitRate ffBitRate = (FFBitRate) value;
      Double bitRate = ffBitRate.getObjectValue();
      setText(NFResources.formatBPS(bitRate.floatValue()));
      return this;
    } else if (null != value && value instanceof FFPeakBitRate) {
      FFPeakBitRate ffPeakBitRate = (FFPeakBitRate) value;
      Double peakBitRate = ffPeakBitRate.getObjectValue();
      // A peak rate flagged invalid shows "-"; a valid one uses the chart-style formatter instead
      // of formatBPS.
      if (ffPeakBitRate.isInvalid()) {
        setText("-");
      } else {
        setText(NFResources.formatBPSChart(peakBitRate.floatValue()));
      }
      return this;
    } else if (null != value && value instanceof FFIngressBitRate) {
      FFIngressBitRate ffBitRate = (FFIngressBitRate) value;
      Double bitRate = ffBitRate.getObjectValue();
      setText(NFResources.formatBPS(bitRate.floatValue()));
      return this;
    } else if (null != value && value instanceof FFAvcPerfRate) {
      FFAvcPerfRate ffBitRate = (FFAvcPerfRate) value;
      Double bitRate = ffBitRate.getObjectValue();
      setText(NFResources.formatBPS(bitRate.floatValue()));
      return this;
    } else if (value instanceof FFDefaultLongValue) {
      FFDefaultLongValue ffValue = (FFDefaultLongValue) value;
      // Uses the raw long rather than an object value and formats it directly as bits per second.
      Long rawValue = ffValue.getRawValue();
      setText(NFResources.formatBPS(rawValue.floatValue()));
      return this;
    } else if (value instanceof FFMedianetBitRateValue) {
      FFMedianetBitRateValue ffValue = (FFMedianetBitRateValue) value;
      Long rawValue = ffValue.getRawValue();
      // Invalid medianet values show "N/A"; a valid byte rate is passed through
      // NFUtils.convertBytesRateToKbps before formatting.
      if (ffValue.isInvalid()) {
        setText("N/A");
      } else {
        setText(NFResources.formatBPS((float) NFUtils.convertBytesRateToKbps(rawValue)));
      }
      return this;
    } else if (value instanceof FFMedianetLongValue) {
      FFMedianetLongValue ffValue = (FFMedianetLongValue) value;
      Long rawValue = ffValue.getRawValue();
      // Same invalid handling as above, but the raw long is formatted without any unit conversion.
      if (ffValue.isInvalid()) {
        setText("N/A");
      } else {
        setText(NFResources.formatBPS(rawValue.floatValue()));
      }
      return this;
    } else {
      setText("-");
    }

    return this;
  }
}
