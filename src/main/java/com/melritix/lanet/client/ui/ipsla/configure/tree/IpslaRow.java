package com.melritix.lanet.client.ui.ipsla.configure.tree;

import com.jidesoft.grid.AbstractRow;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.ipsla.configure.IpSlaConfigure;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;

/**
 * Tree row wrapping one IpSla. The schedule is looked up live on each render, not cached.
 */
public class IpslaRow extends AbstractRow {

	private IpSla ipsla;
	private final IpSlaConfigure ipslaConfigure;

	public IpslaRow(IpSla ipsla, IpSlaConfigure ipslaConfigure) {
		ValidationUtils.checkNull(ipsla);
		ValidationUtils.checkNull(ipslaConfigure);

		this.ipsla = ipsla;
		this.ipslaConfigure = ipslaConfigure;
	}

	@Override
	public Object getValueAt(int columnIndex) {
		switch (columnIndex) {
		// The id must be a decimal integer string, or rendering throws NumberFormatException.
		case 0: return Integer.valueOf(ipsla.getId());
		case 1:
			String ipslaId = ipsla.getId();
			// Start time if scheduled, otherwise falls through to the type
			if (ipslaConfigure.hasIpSlaSchedule(ipslaId)) {
				return ipslaConfigure.getIpSlaSchedule(ipslaId).getStartTime();
			}
		case 2: return ipsla.getType();
		default: return "";
		}
	}

	public String getIpslaId() {
		return ipsla.getId();
	}

	public void setIpsla(IpSla ipsla) {
		ValidationUtils.checkNull(ipsla);
		this.ipsla = ipsla;
	}

	public IpSla getIpsla() {
		return ipsla;
	}

}
