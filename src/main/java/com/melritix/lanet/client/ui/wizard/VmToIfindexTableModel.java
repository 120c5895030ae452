/*
 * Table model for the rows of an interface table, each row one IfNodeForVirtualDeviceDto with five
 * columns: ifIndex, name, description, IP address and subnet mask. Rows are kept in one list in
 * insertion order; bulk adds sort their input first, and every add or remove fires a full
 * structure change. Reads and writes go from a column index through ColId to a getter or setter on
 * the row's DTO. Writes to the IP and mask columns check the text first and store null when the
 * check fails.
 */
package com.melritix.lanet.client.ui.wizard;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.domain.device.IfNodeForVirtualDeviceDto;
import com.melritix.lanet.commons.domain.ip.Ipv4SubnetAddress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

class VmToIfindexTableModel extends AbstractTableModel
{

	/**
	 * Declaration order sets each column's index; NUM_COLUMNS is a sentinel whose ordinal (5) is
	 * the column count, so new columns must go before it.
	 */
	public enum ColId
	{
		IF_IDX,
		IF_NAME,
		
		IF_DESCR,
		IF_IP_ADDR,
		IF_SUBNET,
		
		NUM_COLUMNS;
	}
	/**
	 * No bounds check: index 5 returns NUM_COLUMNS, which the switches below treat as their
	 * default case, and a larger index throws.
	 */
	public ColId getColId(final int i)
	{
		return ColId.values()[i];
	}
	private List<IfNodeForVirtualDeviceDto> ifDtos = new ArrayList<IfNodeForVirtualDeviceDto>();

	public VmToIfindexTableModel()
	{
	}
	/**
	 * Sorts a copy by the DTO's natural order, so the caller's collection is left untouched, then
	 * appends each element; a structure change fires once per element.
	 */
	public void addInterfaceToIfindexMappings(final Collection<IfNodeForVirtualDeviceDto> ifDtos)
	{
		final List<IfNodeForVirtualDeviceDto> sorted = new ArrayList<IfNodeForVirtualDeviceDto>(ifDtos);
		Collections.sort(sorted);
		for(final IfNodeForVirtualDeviceDto dto: sorted)
		{
			addInterfaceToIfindexMapping(dto);
		}
	}
	public void addInterfaceToIfindexMapping(final IfNodeForVirtualDeviceDto ifDto)
	{
		// A null argument becomes a new empty DTO, so no row ever holds null.
		this.ifDtos.add((ifDto != null) ? ifDto : new IfNodeForVirtualDeviceDto());
		fireTableStructureChanged();
	}
	public void addEmptyVmToIfindexMapping()
	{
		addInterfaceToIfindexMapping(null);
	}
	
	/**
	 * The list must not be empty, or the removal throws.
	 */
	public void removeLastRow()
	{
		ifDtos.remove(ifDtos.size() - 1);
		fireTableStructureChanged();
	}
	public void removeRow(final int row)
	{
		if(row < ifDtos.size())
		{
			ifDtos.remove(row);
			fireTableStructureChanged();
		}
	}
	/**
	 * Sorts the caller's array in place, then removes from the highest index down so that each
	 * removal leaves the lower indices still pointing at the same rows; e.g. rows {1,3} removes 3
	 * and then 1.
	 */
	public void removeRows(final int[] rows)
	{
		Arrays.sort(rows);
		for(int i = rows.length - 1; i >= 0; i--)
		{
			final int row = rows[i];
			ifDtos.remove(row);
		}
		fireTableStructureChanged();
	}
	
	@Override
	public int getRowCount()
	{
		return ifDtos.size();
	}
	@Override
	public int getColumnCount()
	{
		return ColId.NUM_COLUMNS.ordinal();
	}
	@Override
	public String getColumnName(int col)
	{
		switch (getColId(col)) {
		case IF_IDX:    return "*IfIndex";
		case IF_NAME:   return "*Interface";
		
		case IF_IP_ADDR: return "IP Address";
		case IF_DESCR:   return "Description";
		case IF_SUBNET:  return "Subnet Mask";
			
		default:
			return null;
		}
	}
	@Override
	public Class getColumnClass(int col)
	{
		switch (getColId(col)) {
		case IF_IDX:     return Integer.class;
		case IF_NAME:    return String.class;
		case IF_IP_ADDR: return String.class;
		case IF_DESCR:   return String.class;
		case IF_SUBNET:  return String.class;

			
		default:
			return null;
		}
	}
	@Override
	public void setValueAt(Object value, int row, int col)
	{
		setValueAtColumn(value, row, getColId(col));
		fireTableCellUpdated(row, col);
	}
	@Override
	public Object getValueAt(int row, int col)
	{
		return getValueAtColumn(getDtoAtRow(row), getColId(col));
	}
	public IfNodeForVirtualDeviceDto getDtoAtRow(int row)
	{
		// Rows past the end give null, which getValueAtColumn and setValueAtColumn treat as
		// nothing to read or write.
		return (row < ifDtos.size()) ? ifDtos.get(row) : null;
	}
	public Object getValueAtColumn(final IfNodeForVirtualDeviceDto dto, final ColId colId)
	{
		if(dto == null)
		{
			return null;
		}
		final Object value;
		switch (colId)
		{
		case IF_IDX:     value=dto.getIfIndex(); break;
		case IF_NAME:    value=dto.getName(); break;
		
		case IF_IP_ADDR: value=dto.getIpAddress(); break;
		case IF_DESCR:   value=dto.getDescription(); break;
		case IF_SUBNET:  value=dto.getSubnetMask(); break;
		
		default:
			value=null;
			break;
		}
		return value;
	}
	public void setValueAtColumn(Object value, final int row, final ColId colId)
	{
		final IfNodeForVirtualDeviceDto dto = getDtoAtRow(row);
		if(dto == null)
		{
			return;
		}
		switch (colId)
		{
		// Each setter's return value is stored back into the row, so the list holds whatever DTO
		// the setter returns.
		case IF_IDX:     ifDtos.set(row, dto.setIfIndex((Integer) value));         break;
		case IF_NAME:    ifDtos.set(row, dto.setName((String) value));             break;
		
		case IF_IP_ADDR:
			// Text that is not formatted as an IPv4 address is stored as null.
			if(!Ipv4Address.checkIsFormatted((String) value))
			{
				value=null;
			}
			ifDtos.set(row, dto.setIpAddress((String) value));
			break;
		case IF_DESCR:   ifDtos.set(row, dto.setDescription((String) value));      break;
		case IF_SUBNET:
			// The mask must both parse as an IPv4 address and be a valid subnet mask; otherwise
			// null is stored.
			if(!Ipv4Address.checkIsFormatted((String) value) ||
					!Ipv4SubnetAddress.isValidSubnetMask(new Ipv4Address((String) value)))
			{
				value=null;
			}
			ifDtos.set(row, dto.setSubnetMask((String) value));
			break;
		
		default:
			break;
		}
	}
	@Override
	public boolean isCellEditable(int row, int col)
	{
		// Every column falls to the default case, so all cells are editable.
		switch (getColId(col))
		{
		
		default: return true;
		}
	}
	
	

}
