package com.melritix.lanet.client.ui.qos.interfce;

public class QosLegendRow extends QosBaseLegendRow<QosLegend>
{
	public QosLegendRow(QosLegend legend) {
		super(legend);
	}

	/**
	 * Returns the value for the specified column.
	 * 
	 * @param columnIndex the index of the column
	 * @return the value for the specified column
	 */
	@Override
	public Object getValueAt(int columnIndex) {
		// Columns 3 and 4 hold the 5-minute and 1-hour averages. All other columns come from the
		// base row.
		switch (columnIndex) {
			case 3: {
				return legend.getAvg5m();
			}
			case 4: {
				return legend.getAvg1h();
			}
		}
		return super.getValueAt(columnIndex);
	}
}
