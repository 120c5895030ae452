// Stand-in for JIDE Grids' RowStripeCellStyleProvider (commercial, not served by Maven Central):
// the row-stripe style given to CellStyleTable.setCellStyleProvider.
package com.jidesoft.grid;

public class RowStripeCellStyleProvider extends RowStripeTableStyleProvider {
}
