/*
 * Turns one numbered route map entry into a tree-table row that shows its packet and byte
 * counters, or a "(refresh)" placeholder when it has no statistics.
 */
package com.melritix.lanet.client.ui.routing.pbr.visualization;

import com.melritix.lanet.client.ui.acl.BaseExpandableRow;
import com.melritix.lanet.commons.remote.dto.routing.routemap.RouteMapEntryStatistic;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class RouteMapEntryExpandableRow extends BaseExpandableRow {
	private RouteMapEntryStatistic statistic;
	private Integer sequenceNumber;
	private ImageIcon decorator;

	/**
	 * The sequence number is both the display text and the id, so it must not be null.
	 */
	public RouteMapEntryExpandableRow(Integer sequenceNumber, RouteMapEntryStatistic statistic) {
		super(sequenceNumber.toString());
		decorator = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/class.png");
		this.statistic = statistic;
		this.sequenceNumber = sequenceNumber;
	}

	@Override
	public String getId() {
		return sequenceNumber.toString();
	}

	@Override
	public Object getValueAt(int columnIndex) {
		switch (columnIndex) {
			case 0:
				return this;
			case RouteMapTreeTableModel.PACKETS_COLUMN_INDEX:
				// Both counter columns show "(refresh)" when the statistic is null, which makeRows
				// passes when no statistics exist for this map or sequence number.
				return statistic != null ? statistic.getPackets() : "(refresh)";
			case RouteMapTreeTableModel.BYTES_COLUMN_INDEX:
				return statistic != null ? statistic.getBytes() : "(refresh)";
			default:
				return "";
		}
	}

	@Override
	public Icon getIcon() {
		return decorator;
	}
}
