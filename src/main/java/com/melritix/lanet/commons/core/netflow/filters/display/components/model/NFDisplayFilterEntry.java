package com.melritix.lanet.commons.core.netflow.filters.display.components.model;

import java.io.Serializable;

/**
 * A display filter entry.
 */
public abstract class NFDisplayFilterEntry implements Serializable {

  /**
   * The index of the color mapping to use for this filter entry. A value of zero corresponds to the
   * first color mapping, 1 corresponds to the second color mapping, and so forth.
   */
  private byte colorMappingId = 0;

  /**
   * Get whether the filter entry is editable or read-only.
   * 
   * @return TRUE if the filter entry is editable or FALSE if it is read-only
   */
  public abstract boolean isEditable();

  /**
   * Get the index of the color mapping to use for this filter entry. A value of zero corresponds to
   * the first color mapping, 1 corresponds to the second color mapping, and so forth.
   * 
   * @return the index of the color mapping to use for this filter entry
   * @see ColorMappingDefinition
   */
  public byte getColorMappingId() {
    // The default of 0 selects the first color mapping.
    return colorMappingId;
  }

  /**
   * Set the index of the color mapping to use for this filter entry. A value of zero corresponds to
   * the first color mapping, 1 corresponds to the second color mapping, and so forth.
   * 
   * @param colorMappingId the color mapping index to set
   * @see ColorMappingDefinition
   */
  public void setColorMappingId(byte colorMappingId) {
    // There is no range check here. The index is not compared with the size of any mapping list,
    // and a byte allows at most 127 as a positive index.
    this.colorMappingId = colorMappingId;
  }

}
